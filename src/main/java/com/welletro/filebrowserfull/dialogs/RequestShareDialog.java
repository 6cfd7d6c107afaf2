package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.nfc.NfcUtils;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog asking the user to accept a shared file.
 */
public class RequestShareDialog extends AlertDialog {
    /**
     * Construct a share dialog that FileBrowser will prompt the user for acceptance.
     *
     * @param context
     *            Activity context.
     * @param callback
     *            Button listener for when buttons are clicked to cancel/accept.
     */
    public RequestShareDialog(Context context, DialogInterface.OnClickListener callback) {
        super(context);
        setIcon(AppUtils.getIcon());
        setTitle(R.string.share_file);
        String accept = getContext().getResources().getString(R.string.accept);
        String cancel = getContext().getResources().getString(R.string.cancel);
        setButton(DialogInterface.BUTTON_POSITIVE, accept, callback);
        setButton(DialogInterface.BUTTON_NEGATIVE, cancel, callback);
        // The corrupt-payload text is the default, so the dialog shows an error if prepare is
        // never called.
        String error = getContext().getResources().getString(R.string.nfc_corrupt);
        setMessage(error);
    }

    /**
     * Prepare message for dialog to be used to ask the user for acceptance.
     *
     * @param payload
     *            JSON object received prior to calling this.
     */
    public void prepare(JSONObject payload) {
        // The payload must be non-null, since only JSONException is handled.
        String message = "";
        try {
            String email = payload.getString(NfcUtils.NfcKeys.EMAIL.getName());
            String fileName = payload.getString(NfcUtils.NfcKeys.FILE_NAME.getName());
            // A missing or non-numeric size throws JSONException and leads to the error message.
            long fileSize = payload.getLong(NfcUtils.NfcKeys.FILE_SIZE.getName());
            // An empty or missing email or file name is treated like a malformed payload.
            if (StringUtils.isEmptyOrNull(email, fileName)) {
                throw new JSONException("Null or empty data passed.");
            }
            message = getContext().getResources().getString(R.string.nfc_request_received);
            // The format takes email, file name and size, in that order.
            message = String.format(message, email, fileName, fileSize);
        } catch (JSONException e) {
            // The whole payload is logged to show what was received.
            LogWrapper.e("Invalid payload '" + payload + "'", e);
            message = getContext().getResources().getString(R.string.nfc_corrupt);
        }
        setMessage(message);
    }
}
