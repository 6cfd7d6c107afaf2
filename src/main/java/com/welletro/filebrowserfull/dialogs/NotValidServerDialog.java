/*
 * Error dialog telling the user that a server address failed; its Cancel button closes both the
 * dialog and the activity that opened it.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Window;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.utils.AppUtils;

/**
 * Dialog shown when a server is not valid.
 */
public class NotValidServerDialog extends AlertDialog {

    /**
     * Kept so the Cancel handler can finish the activity after dismissing the dialog.
     */
    Activity mAct;

    /**
     * Creates a not valid server dialog.
     *
     * @param act
     *            The activity.
     * @param url
     *            The server address.
     */
    public NotValidServerDialog(Activity act, String url) {
        super(act);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        mAct = act;
        setTitle(R.string.connection_problem);
        setIcon(AppUtils.getIcon());
        // With a null address only the failure text is shown; otherwise the address sits on its
        // own line above it.
        if (url != null) {
            setMessage(url + "\n" + mAct.getResources().getString(R.string.address_fail));
        } else {
            setMessage(mAct.getResources().getString(R.string.address_fail));
        }

        setButton(mAct.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mAct.finish();
            }
        });
    }
}
