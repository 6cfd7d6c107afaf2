/*
 * Sends a one-time install ping to an ad tracking endpoint on a background thread. The constructor
 * decides once, from market and partner checks plus a stored flag, whether the ping is needed.
 * doInBackground then calls doPost, which builds a GET query carrying an MD5 hex of the device's
 * Android ID and the package name. Only an HTTP 200 response clears the stored flag, so a failed
 * or non-200 attempt leaves it set and a later instance will try again.
 */
package com.welletro.filebrowserfull.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AndroidAdMobValidator extends AsyncTask<Void, Void, Void> {
  /**
   * Key for the stored value which indicates if the validation needs to run.
   */
  private static final String ADMOB_RUN_VALIDATION_KEY =
      "run_admob_validation";

  private final Context mContext;
  /**
   * Fixed at construction; it is false outside market builds and for partner builds, so
   * doInBackground makes no request there.
   */
  private final boolean needsToRun;

  /**
   * Constructs the validation to run only if required.
   * @param aContext the {@link Context} used to get the application's package
   * name.
   */
  public AndroidAdMobValidator(Context aContext) {
    mContext = aContext;

    if (AppUtils.isAndroidMarket() && !AppUtils.isPartner()) {
      // Defaults to true when nothing is stored yet, so the first run on a fresh install sends the
      // request.
      needsToRun = CommonDb.getKeyValueBool(
          mContext, ADMOB_RUN_VALIDATION_KEY, true);
    } else {
      needsToRun = false;
    }
  }

  @Override
  protected Void doInBackground(Void... params) {
    if (needsToRun) {
      LogWrapper.i("Admob tracker validation is running.");
      doPost();
    } else if (AppUtils.isAndroidMarket()) {
      LogWrapper.v("Admob tracking is already validated.");
    }
    return null;
  }

  private void doPost() {
    HttpClient httpclient = new DefaultHttpClient();
    String url = "http://a.admob.com/f0?";

    try {
      String pkgName = mContext.getPackageName();
      String DUID = getMD5uid(mContext);
      List<NameValuePair> nvp = new ArrayList<NameValuePair>();

      nvp.add(new BasicNameValuePair("isu", DUID));
      nvp.add(new BasicNameValuePair("md5", "1"));
      nvp.add(new BasicNameValuePair("app_id", pkgName));
      // Encodes the three pairs as a query string such as isu=<hash>&md5=1&app_id=<package>, which
      // is appended after the '?' already in url.
      String params = URLEncodedUtils.format(nvp, "UTF-8");
      url += params;

      HttpGet request = new HttpGet(url);

      LogWrapper.i("Posting admobUrl: " + url);
      HttpResponse response = httpclient.execute(request);
      int code = response.getStatusLine().getStatusCode();
      if (code == HttpStatus.SC_OK) {
        LogWrapper.i("Successfully posted admob tracking code.");
        // Clearing the flag here is what stops later instances from sending the request again.
        CommonDb.setKeyValueBool(mContext, ADMOB_RUN_VALIDATION_KEY, false);
      } else {
        LogWrapper.w("Bad response from admob tracker: HTTP_RESPONSE ("
            + code + ").");
      }
    } catch (Exception e) {
      LogWrapper.e("Failed to construct admob url.", e);
    } finally {
      // Runs after success, a bad status or an exception, so the client's connections are released
      // each time.
      httpclient.getConnectionManager().shutdown();
    }
  }

  /**
   * Returns 32 lowercase hex characters when hashing succeeds; if either caught exception occurs,
   * the unhashed ID is returned instead.
   */
  private String getMD5uid(Context aContext) {
    String ANDROID_ID = Settings.Secure.getString(
        aContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    if (StringUtils.isEmptyOrNull(ANDROID_ID)) {
      // With no Android ID, a fresh random UUID is hashed instead, so the result then differs on
      // every call.
      ANDROID_ID = UUID.randomUUID().toString();
    }

    String mD5 = ANDROID_ID;

    try {
      MessageDigest mD5Digest = MessageDigest.getInstance("MD5");
      mD5Digest.update(mD5.getBytes("UTF-8"));
      mD5 = new String(Hex.encodeHex(mD5Digest.digest()));
    } catch (NoSuchAlgorithmException e) {
      LogWrapper.e("Unable to generate md5 hash.", e);
    } catch (UnsupportedEncodingException e) {
      LogWrapper.e("Unable to use UTF-8 encoding for md5 hash.", e);
    }
    return mD5;
  }
}
