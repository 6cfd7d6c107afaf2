/*
 * Shows an indeterminate in-progress spinner that back can cancel but an outside touch cannot.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.autodiscovery.AutoDiscoveryCallback;
import com.welletro.filebrowserfull.jingle.JingleWrapper;

public class LoginProgressDialog extends ProgressDialog {

    public LoginProgressDialog(Context context, final AutoDiscoveryCallback callback) {
        super(context);

        setIndeterminate(true);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        // Cancelling dismisses the dialog, logs out of Jingle through JingleWrapper with this
        // dialog's context, and notifies the callback of a state change when one was given. A null
        // callback is allowed.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                JingleWrapper.getInstance().logoutJingle(getContext());

                if (callback != null) {
                    callback.notifyStateChange();
                }
            }
        });
        setMessage(context.getResources().getText(R.string.inprogress));
    }
}
