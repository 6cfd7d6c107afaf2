package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.utils.AppUtils;

/**
 * Tells the user that the Google server cannot be reached.
 */
public class NoGoogleServerDialog extends AlertDialog {

    public NoGoogleServerDialog(Context context) {
        super(context);
        setIcon(AppUtils.getIcon());
        setTitle(R.string.connection_problem);
        setMessage(context.getResources().getString(R.string.no_google_server));
        setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getText(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }
}
