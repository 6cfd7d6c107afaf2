/*
 * Spinner dialog shown while a file is prepared for sharing; its message is the share template
 * with the file name filled in by prepare.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;

import java.util.IllegalFormatException;

public class NfcPreparingTransferDialog extends ProgressDialog {
    public NfcPreparingTransferDialog(Context context, DialogInterface.OnCancelListener callback) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setOnCancelListener(callback);
        // Calling prepare with an empty name gives the dialog a message before any file name is
        // known.
        prepare("");
    }

    public void prepare(String filename) {
        String message = getContext().getResources().getString(R.string.nfc_prepare_share);
        try {
            // If formatting throws, the unformatted template is kept and still shown.
            message = String.format(message, filename);
        } catch (NullPointerException e) {
            LogWrapper.e("Format was null!", e);
        } catch (IllegalFormatException e) {
            LogWrapper.e("Unable to format message!", e);
        }
        setMessage(message);
    }
}
