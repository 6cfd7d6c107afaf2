/*
 * Spinner dialog titled for an NFC beam, with a Done button and a cancel listener supplied by the
 * caller. prepare fills the file name into the share message and can be called again to change it.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.AppUtils;

public class NfcTransmit extends ProgressDialog {
    public NfcTransmit(Context context, DialogInterface.OnCancelListener cancelCallback,
            DialogInterface.OnClickListener doneCallback) {
        super(context);
        setIcon(AppUtils.getIcon());
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setTitle(R.string.nfc_beam);
        String done = getContext().getResources().getString(R.string.done);
        setOnCancelListener(cancelCallback);
        setButton(DialogInterface.BUTTON_POSITIVE, done, doneCallback);
    }

    public void prepare(String filename) {
        String message = getContext().getResources().getString(R.string.nfc_share_file);
        try {
            // Either exception caught below leaves the raw template as the message, so the dialog
            // still shows text instead of failing.
            message = String.format(message, filename);
        } catch (NullPointerException e) {
            LogWrapper.e("The filename was null!", e);
        } catch (IllegalArgumentException e) {
            LogWrapper.e("The formatter was null!", e);
        }
        setMessage(message);
    }
}
