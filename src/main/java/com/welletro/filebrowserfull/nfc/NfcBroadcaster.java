/*
 * Builds a JSON payload from this activity's intent extras, one entry per NfcKeys name, and
 * registers it as the NDEF push message tied to this activity. It then shows an NfcTransmit dialog
 * for the file named by the FILE_NAME extra. Cancelling the dialog or clicking one of its buttons
 * finishes the activity, which ends the offer. With no extras or no NFC adapter, the activity
 * finishes before anything is registered or shown.
 */
package com.welletro.filebrowserfull.nfc;

import android.app.Activity;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.welletro.filebrowserfull.dialogs.NfcTransmit;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beams a file offer to another device: the extras named by NfcKeys become the payload of the NDEF
 * message pushed while this activity is in front. Done or cancel ends the offer.
 */
public class NfcBroadcaster extends Activity implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        NfcAdapter nfc = DeviceUtils.getNfcAdapter(this);
        if (extras == null || nfc == null) {
            LogWrapper.e("Nothing to beam or no NFC adapter.");
            finish();
            return;
        }

        JSONObject payload = new JSONObject();
        try {
            // Every NfcKeys name is read from the extras under the same name. Because org.json
            // drops a key whose value is null, an absent extra leaves that key out of the payload.
            for (NfcUtils.NfcKeys key : NfcUtils.NfcKeys.values()) {
                payload.put(key.getName(), extras.get(key.getName()));
            }
        } catch (JSONException e) {
            LogWrapper.e("Unable to build the NFC payload.", e);
            finish();
            return;
        }
        // The message is tied to this activity, so it is pushed only while this activity is in the
        // foreground.
        nfc.setNdefPushMessage(NfcUtils.createNdefMessage(getPackageName(), payload), this);

        // This activity acts as both the cancel listener and the click listener of the dialog.
        NfcTransmit transmit = new NfcTransmit(this, this, this);
        transmit.prepare(extras.getString(NfcUtils.NfcKeys.FILE_NAME.getName()));
        transmit.show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }
}
