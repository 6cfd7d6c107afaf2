package com.welletro.filebrowserfull.accounts;

import android.os.Build;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.licensing.AuthorizedActivity;
import com.welletro.filebrowserfull.utils.AppUtils;

import java.io.IOException;
import java.util.Locale;

/**
 * Production and Development are built during static initialisation, so the main application
 * context must exist before this class is first used. Their base URL is fixed at that moment.
 */
public class DynamicHost {
    // Host selector
    final static public HttpUtil Production = new HttpUtil(baseUrl()
            + AuthorizedActivity.getMainApplicationContext().getString(R.string.dynhost_production_url));
    final static public HttpUtil Development = new HttpUtil(baseUrl()
            + AuthorizedActivity.getMainApplicationContext().getString(R.string.dynhost_development_url));

    // Returns host URL in JSON format, or the server error name if the request fails
    static public String getXacto() {
        // Returned unchanged when get throws, so callers receive the enum name rather than JSON.
        String json = XAErrorCodes.SERVER_ERROR.toString();
        try {
            json = AppUtils.isTest() ? Development.get() : Production.get();
        } catch (IOException e) {
            LogWrapper.exception(e);
        }
        return json;
    }

    static public String baseUrl() {
        // Uses the prc host only when the default country equals Locale.CHINA's country and the
        // SDK is above 7.
        return Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry()) && (Build.VERSION.SDK_INT > 7) ?
                AuthorizedActivity.getMainApplicationContext()
                        .getString(R.string.prc_scheme_host) : AuthorizedActivity.getMainApplicationContext()
                .getString(R.string.default_scheme_host);
    }
}
