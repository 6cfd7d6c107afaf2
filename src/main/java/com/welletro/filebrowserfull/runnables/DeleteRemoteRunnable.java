package com.welletro.filebrowserfull.runnables;

import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.xmpp.XmppMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a delete request for a single remote file to the given URI.
 */
public class DeleteRemoteRunnable extends SerializableRunnable{

    private static final long serialVersionUID = 813530007046042722L;
    String filePath;
    String uri;
    BrowserInterface mBrowserInterface;
    
    /**
     * Creates the remote delete runnable.
     * @param browserInterface The browser interface to use.
     * @param fileToDelete The file to delete.
     * @param uri The uri the delete request is sent to.
     */
    public DeleteRemoteRunnable(BrowserInterface browserInterface, String fileToDelete, String uri) {
        super(browserInterface);
        this.filePath = fileToDelete;
        this.mBrowserInterface = browserInterface;
        this.uri = uri;
        
        LogWrapper.e("Delete will be sent to : " + uri + " fileToDelete: " + fileToDelete);
    }
    
    @Override
    public void run() {
        LogWrapper.i("Deleting file: " + filePath);
        // sendFileDelete takes a list, so the one path is wrapped in a list.
        List<String> files = new ArrayList<String>();
        files.add(filePath);
        XmppMessages.sendFileDelete(uri, files);
    }

}
