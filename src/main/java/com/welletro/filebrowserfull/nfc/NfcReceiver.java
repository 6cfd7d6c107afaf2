package com.welletro.filebrowserfull.nfc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welletro.filebrowserfull.filebrowser.phone.FileBrowserListActivity;
import com.welletro.filebrowserfull.helper.LogWrapper;

/**
 * Receives a beam while the application is already running: the payload goes to the file
 * browser, which handles NFC_PAYLOAD as it does when the application starts from a beam.
 */
public class NfcReceiver extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String payload = getIntent().getStringExtra("NFC_PAYLOAD");
        if (payload != null) {
            LogWrapper.i("Passing the NFC payload to the file browser.");
            Intent browser = new Intent(FileBrowserListActivity.class.getName());
            browser.putExtra("NFC_PAYLOAD", payload);
            browser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(browser);
        }
        finish();
    }
}
