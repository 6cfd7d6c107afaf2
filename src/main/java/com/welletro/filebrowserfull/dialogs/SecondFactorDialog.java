package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.autodiscovery.AutoDiscoveryCallback;
import com.welletro.filebrowserfull.utils.AppUtils;

/**
 * Tells the user that the Google account uses 2-step verification, so the sign-in needs another
 * password. OK lets the callback refresh its sign-in state, then closes the dialog.
 */
public class SecondFactorDialog extends AlertDialog.Builder {

    public SecondFactorDialog(Context context, final AutoDiscoveryCallback callback) {
        super(context);
        setIcon(AppUtils.getIcon());
        setTitle(R.string.jingle_login_failed_t);
        setMessage(R.string.twofactor_required);
        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.notifyStateChange();
                dialog.dismiss();
            }
        });
    }
}
