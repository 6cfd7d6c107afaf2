package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.utils.AppUtils;

/**
 * Tells the user that Google asks for a captcha before it accepts this sign-in. OK only closes the
 * dialog; the activity that shows it reacts to the dismissal.
 */
public class CaptchaDialog extends AlertDialog.Builder {

    public CaptchaDialog(Context context) {
        super(context);
        setIcon(AppUtils.getIcon());
        setTitle(R.string.captcha_required_t);
        setMessage(R.string.captcha_required);
        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
