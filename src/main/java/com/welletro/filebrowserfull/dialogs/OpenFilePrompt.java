/*
 * Prompts the user to open the file a finished download produced, taken from the given observer.
 * The constructor derives a MIME type from the file's extension and builds a view intent for it.
 * When no type is known, it flags the prompt to use an app chooser with a wildcard type instead.
 * onClick starts the typed intent on Open, falls back to the chooser when flagged or when no app
 * handles the type, and dismisses on Close.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.cloud.SharedFileObserver;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.StringUtils;

import java.io.File;

/**
 * Dialog prompting the user to open a file on device.
 */
public class OpenFilePrompt extends AlertDialog implements DialogInterface.OnClickListener {
    private Intent intent;
    private String mimeType;
    private final SharedFileObserver callback;
    /**
     * Set when no MIME type was found, so Open skips the typed intent and goes straight to the app
     * chooser.
     */
    private boolean chooser = false;

    /**
     * Create a dialog for notifying the user that a file is finished downloading.
     *
     * @param context
     *            The activity context.
     * @param fileObserver
     *            The file observer that observed a finished download.
     */
    public OpenFilePrompt(Context context, SharedFileObserver fileObserver) {
        super(context);
        callback = fileObserver;
        setIcon(AppUtils.getIcon());
        setMessage(getContext().getResources().getString(R.string.download_complete));
        String open = getContext().getString(R.string.open);

        File file = fileObserver.getDownloadedFile();
        String fileName = file.getName();
        // Everything after the last dot counts as the extension; with no dot, lastIndexOf gives -1
        // and the whole name is used, so "README" yields "README", and a name ending in a dot
        // yields an empty extension.
        int mid = file.getName().lastIndexOf(".");
        String ext = fileName.substring(mid + 1, fileName.length());

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);

        LogWrapper.i("File name: " + file.getName());
        LogWrapper.i("File extension: " + ext);
        LogWrapper.i("File mimeType: " + mimeType);

        String close = getContext().getResources().getString(R.string.close);

        // MimeTypeMap returns null for an extension it does not know, which lands in this branch.
        if (StringUtils.isEmptyOrNull(mimeType)) {
            chooser = true;
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "*/*");
            open = getContext().getResources().getString(R.string.all_applications);
        } else {
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), mimeType);
        }
        String open2 = getContext().getResources().getString(R.string.open);

        setButton(DialogInterface.BUTTON_POSITIVE, open2, this);
        setButton(DialogInterface.BUTTON_NEGATIVE, close, this);
    }

    public void onClick(DialogInterface dialog, int which) {
        String all = getContext().getResources().getString(R.string.choose_app);
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            try {
                // A typed intent with no matching app throws ActivityNotFoundException, which is
                // logged and then falls through to the chooser below, just as the chooser case
                // does.
                if (!chooser) {
                    getContext().startActivity(intent);
                    break;
                }
            } catch (ActivityNotFoundException e) {
                LogWrapper.w("There was no activity to support mime type " + mimeType, e);
            }
            try {
                // The chooser builds a fresh view intent from the observer's file with a wildcard
                // type and wraps it in the system app picker; any failure there shows an
                // unsupported-file-type toast.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(callback.getDownloadedFile()), "*/*");
                getContext().startActivity(Intent.createChooser(intent, all));
                break;
            } catch (Exception e) {
                LogWrapper.w("Activity not supported?", e);
                Toast.makeText(getContext(), R.string.unsupported_file_type, Toast.LENGTH_LONG).show();
                break;
            }
        default:
            dialog.dismiss();
            break;
        }
    }
}
