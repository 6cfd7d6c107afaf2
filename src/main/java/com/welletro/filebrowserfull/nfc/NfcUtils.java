package com.welletro.filebrowserfull.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.welletro.filebrowserfull.helper.LogWrapper;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The beam of a shared file: a JSON object keyed by NfcKeys names, carried as one NDEF record of
 * MIME_TYPE.
 */
public final class NfcUtils {

    /** MIME type of the record that carries the payload; SplashActivity's NDEF filter names it. */
    public static final String MIME_TYPE = "application/com.welletro.filebrowserfull";

    public enum NfcKeys {
        JID("jid"),
        EMAIL("email"),
        FULL_PATH("fullPath"),
        FILE_NAME("fileName"),
        FILE_SIZE("fileSize"),
        MAC_ADDRESS("mac");

        private final String name;

        NfcKeys(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private NfcUtils() {
    }

    /**
     * Returns the payload of an NDEF_DISCOVERED intent that carries this application's record, or
     * null. The NDEF messages are removed from the intent, so each beam is handled once.
     */
    public static JSONObject processNdefIntent(Intent intent) {
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            return null;
        }
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        intent.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null) {
            return null;
        }
        byte[] type = MIME_TYPE.getBytes(Charset.forName("US-ASCII"));
        for (Parcelable message : messages) {
            for (NdefRecord record : ((NdefMessage) message).getRecords()) {
                if (record.getTnf() == NdefRecord.TNF_MIME_MEDIA && Arrays.equals(type, record.getType())) {
                    try {
                        return new JSONObject(new String(record.getPayload(), Charset.forName("UTF-8")));
                    } catch (JSONException e) {
                        LogWrapper.e("Malformed NFC payload.", e);
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The message a beam sends: the payload record, then the record that opens this application.
     */
    public static NdefMessage createNdefMessage(String packageName, JSONObject payload) {
        return new NdefMessage(new NdefRecord[] {
                NdefRecord.createMime(MIME_TYPE, payload.toString().getBytes(Charset.forName("UTF-8"))),
                NdefRecord.createApplicationRecord(packageName) });
    }
}
