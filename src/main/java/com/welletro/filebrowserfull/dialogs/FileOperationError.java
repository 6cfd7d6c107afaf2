/*
 * Builds an error dialog with a title taken from a resource id, the app icon, a message and one
 * negative close button. One constructor reads the message from a string resource. The other takes
 * the text directly and leaves the message unset when it is null, and updateMessage can replace it
 * later under the same null rule.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.utils.AppUtils;

public class FileOperationError extends AlertDialog {

    private final Context mContext;

    public FileOperationError(Context con, int resTitle, int resMessage) {
        super(con);
        mContext = con;
        String msg = mContext.getResources().getString(resMessage);
        String close = mContext.getResources().getString(R.string.close);

        setTitle(resTitle);
        setIcon(AppUtils.getIcon());
        setMessage(msg);
        setButton(BUTTON_NEGATIVE, close, clickListener);
    }

    public void updateMessage(String resMessage) {
        if (resMessage != null) {
            setMessage(resMessage);
        }
    }

    public FileOperationError(Context con, int resTitle, String resMessage) {
        super(con);
        mContext = con;
        String close = mContext.getResources().getString(R.string.close);

        setTitle(resTitle);
        setIcon(AppUtils.getIcon());

        if (resMessage != null) {
            setMessage(resMessage);
        }

        setButton(BUTTON_NEGATIVE, close, clickListener);
    }

    /**
     * Instance initializers run before each constructor body, so this listener is already assigned
     * when setButton receives it. The close button only dismisses the dialog.
     */
    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int button) {
            dialog.dismiss();
        }
    };
}
