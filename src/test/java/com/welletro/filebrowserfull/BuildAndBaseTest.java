/*
 * Two Robolectric tests of shared plumbing. One stores an encrypted password under a key-value
 * setting, checks that the stored text is not the plain text and decrypts back to it, then changes
 * one character and expects the read to come back absent. The other starts WebViewActivity with a
 * URL extra and checks its header text and the URL its WebView last loaded.
 */
package com.welletro.filebrowserfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.secure.Crypto;

@RunWith(RobolectricTestRunner.class)
public class BuildAndBaseTest {

    @Test
    public void credentialWrittenEncryptedReadsBackAndTamperedReadsAsAbsent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Called before the CommonDb reads and writes; its return value is not kept.
        DatabaseManager.getInstance(context);
        CommonDb.setKeyValueString(context, CommonDb.GOOGLE_PASSWORD, Crypto.encrypt("s3cret"));

        String stored = CommonDb.getKeyValueString(context, CommonDb.GOOGLE_PASSWORD);
        assertNotEquals("s3cret", stored);
        assertEquals("s3cret", Crypto.decrypt(stored));

        char[] tampered = stored.toCharArray();
        // The character at index 4 is swapped between 'A' and 'B' and anything else becomes 'A',
        // so the stored text always differs from what was encrypted.
        tampered[4] = tampered[4] == 'A' ? 'B' : 'A';
        CommonDb.setKeyValueString(context, CommonDb.GOOGLE_PASSWORD, new String(tampered));
        String read;
        // A decrypt that throws and one that returns null both count as absent, so either outcome
        // passes assertNull.
        try {
            read = Crypto.decrypt(CommonDb.getKeyValueString(context, CommonDb.GOOGLE_PASSWORD));
        } catch (Exception e) {
            read = null;
        }
        assertNull(read);
    }

    @Test
    public void webViewActivityStartsThroughTheSupportLayer() {
        // The action is the activity's class name, the way the app starts its screens, and the
        // page to load travels in the url extra.
        Intent intent = new Intent(WebViewActivity.class.getName())
                .putExtra("com.welletro.filebrowserfull.url", "http://support.vendor.example/forums");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        TextView header = (TextView) activity.findViewById(R.id.webview_header);
        assertEquals(activity.getString(R.string.support_center), header.getText().toString());
        WebView webView = (WebView) activity.findViewById(R.id.wyse_webview);
        assertEquals("http://support.vendor.example/forums", shadowOf(webView).getLastLoadedUrl());
    }
}
