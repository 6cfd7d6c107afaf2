/*
 * Opens a local file in another app with ACTION_VIEW and picks the MIME type from the file's
 * extension. When no app can handle it, a toast and the last-downloaded-file dialog are shown
 * instead. updatePath can move the target before run, and enableResumeAll makes run clear the
 * virtual URIs and resume all queued files at the end.
 */
package com.welletro.filebrowserfull.runnables;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.fileoperations.queues.QueueManager;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelWrapper;

import java.io.File;

public class FileOpenerRunnable extends SerializableRunnable {

    private static final long serialVersionUID = 813530007046042722L;
    private String filePath;
    private boolean resume = false;

    public FileOpenerRunnable(BrowserInterface browserInterface, String fileToAttach) {
        super(browserInterface);
        this.filePath = fileToAttach;
    }

    @Override
    public void updatePath(String newPath) {
        String oldPath = filePath;
        filePath = newPath;

        LogWrapper.i("Modified open path: " + oldPath + " -> " + filePath);
    }

    @Override
    public void run() {

        getInterface().hideDownloadForFileDialog();
        File localfile = new File(filePath);
        // lastIndexOf gives -1 when the name has no dot, so substring(0) makes the whole name the
        // extension: "report.pdf" gives "pdf", and "README" gives "README".
        int mid = localfile.getName().lastIndexOf(".");

        String ext = localfile.getName().substring(mid + 1, localfile.getName().length());

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);

        try {
            Intent i;
            if (StringUtils.isEmptyOrNull(mimeType)) {
                i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setDataAndType(Uri.fromFile(localfile), "*/*");
                getInterface().getActivity().startActivity(i);
            } else {
                i = new Intent(android.content.Intent.ACTION_VIEW);
                LogWrapper.i("Mime Type:" + mimeType);
                i.setDataAndType(Uri.fromFile(localfile), mimeType);

                LogWrapper.i("Opening " + Uri.fromFile(localfile).toString());
                
                getInterface().getActivity().startActivity(i);
                
            }

        } catch (ActivityNotFoundException e) {
            LogWrapper.e("Activity not found to handle mime type: " + mimeType, e);
            Toast.makeText(getInterface().getActivity(), getInvalidFileMessage(mimeType), Toast.LENGTH_LONG).show();
            // The catch neither returns nor rethrows, so the resume step below runs whether or not
            // an app opened the file.
            getInterface().showOpenLastDownloadedFileDialog(localfile);
        }
        
        if( resume ) {
            VirtualChannelWrapper.getInstance().clearInitilizedVirtualURI();
            QueueManager.getInstance().resumeAllFiles();
        }
    }
    
    /**
     * Must be called before run() to have any effect; nothing resets the flag afterwards.
     */
    public void enableResumeAll() {
        resume = true;
    }
    
    /**
     * Builds the toast text: "Unknown file type." for a null or empty type, otherwise the type in
     * parentheses, such as "Unsupported file type (application/x-foo)".
     */
    private String getInvalidFileMessage(String mimeType) {
        
        String message = "";
        
        if (StringUtils.isEmptyOrNull(mimeType)) {
            LogWrapper.w("Unknown mimetype, was null.");
            message = "Unknown file type.";
        } else {
            LogWrapper.w("Unable to handle mime type: " + mimeType);
            message = "Unsupported file type (" + mimeType + ")";
        }
        
        return message;
    }


}
