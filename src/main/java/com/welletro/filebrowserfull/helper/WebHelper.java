package com.welletro.filebrowserfull.helper;

import android.app.Activity;
import android.content.Intent;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.WebViewActivity;

/**
 * Opens a page in the app's own web view.
 */
public final class WebHelper {

    private WebHelper() {
    }

    /**
     * Starts WebViewActivity (by its class-name action) with the URL in the Conf.URL extra.
     */
    public static void openWebView(Activity activity, String url) {
        Intent intent = new Intent(WebViewActivity.class.getName());
        intent.putExtra(Conf.URL, url);
        activity.startActivity(intent);
    }
}
