/*
 * Shows a spinning progress dialog while a file announced by an incoming JSON payload is prepared
 * for download. The constructor sets a generic preparing message. prepare then does one of three
 * things: it cancels through the supplied cancel listener when there is no payload, fills the
 * payload's file name into that message, or switches to an error state whose OK button calls the
 * close listener.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.nfc.NfcUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that will spin and allow buttons to be enabled or disabled.
 */
public class NfcPreparingDownloadDialog extends ProgressDialog {
    /**
     * Called directly by prepare when the payload is null; it is never registered as the dialog's
     * own cancel listener.
     */
    private final DialogInterface.OnCancelListener callback;
    private final DialogInterface.OnClickListener errorCallback;

    public NfcPreparingDownloadDialog(Context context, DialogInterface.OnClickListener closeListener,
            DialogInterface.OnCancelListener cancelCallback) {
        super(context);

        callback = cancelCallback;
        errorCallback = closeListener;
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        String message = getContext().getResources().getString(R.string.nfc_prepare_download);
        setMessage(message);
    }

    /**
     * Prepare dialog with necessary information and allow showing of dialog.
     *
     * @param payload
     *            JSON object received prior to calling this.
     */
    public void prepare(JSONObject payload) {
        // A missing payload ends the dialog through the cancel callback instead of showing any
        // message.
        if (payload == null) {
            callback.onCancel(this);
            return;
        }
        String message = getContext().getResources().getString(R.string.nfc_prepare_download);
        try {
            message = String.format(message, payload.getString(NfcUtils.NfcKeys.FILE_NAME.getName()));
        } catch (JSONException e) {
            LogWrapper.e("Failed to get file name from payload.", e);
            message = getContext().getResources().getString(R.string.nfc_corrupt);
            // When the payload has no file name, the spinner is hidden so only the corrupt-data
            // message and the OK button remain.
            findViewById(android.R.id.progress).setVisibility(View.GONE);

            String close = getContext().getResources().getString(R.string.ok);
            setButton(DialogInterface.BUTTON_POSITIVE, close, errorCallback);
        }
        setMessage(message);
    }
}
