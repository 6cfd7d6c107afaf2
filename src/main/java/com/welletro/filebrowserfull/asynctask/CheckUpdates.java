/*
 * Checks a remote version service and sets the app-wide update-required flag and update link when
 * the server's version is newer than the installed one. doInBackground fetches the response as a
 * string, with the stored license token in the request path. onPostExecute, on the UI thread,
 * resets the flag, compares the two dotted versions and then calls service.sendMessage, whether or
 * not a response arrived. Versions must have exactly three integer parts to be compared.
 */
package com.welletro.filebrowserfull.asynctask;

import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.HttpHelper;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.JsonVersion;
import com.welletro.filebrowserfull.services.UpdateCheckerService;
import com.welletro.filebrowserfull.utils.AppUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;

/**
 * AsyncTask that checks for updates for the Enterprise app.
 */
public class CheckUpdates extends AsyncTask<Void, String, Void> {
  private UpdateCheckerService service;
  /**
   * Stays null when any of the caught exceptions is thrown, and onPostExecute then skips the
   * comparison.
   */
  private String jsonTimeRespond;

  /**
   * @param service UpdateCheckerService that is already created
   */
  public CheckUpdates(UpdateCheckerService service) {
    this.service = service;
  }

  protected Void doInBackground(Void ... arg0) {
        try {
            // The license token read from CommonDb is appended to the request path; each failure
            // type is only printed.
            jsonTimeRespond = HttpHelper.HttpResponseToString(HttpHelper.
                    makeJsonRequest("https://updates.example/version/check/1/"
                            + CommonDb.getKeyValueString(service.getApplicationContext(),
                                    "License Token", null), null, Conf.IS_SSL_ON));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void onPostExecute(Void v) {
      super.onPostExecute(v);
      int deviceVersion = 0;
      // resetting the flag for no update to be available
      AppUtils.setEnterpriseUpdatedRequired(false);
      if (jsonTimeRespond != null) {
        JsonVersion version = new JsonVersion(jsonTimeRespond);
        String versionNumber;

        try {
          versionNumber = service.getPackageManager()
              .getPackageInfo(service.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
          // "Unknown" fails isValidVersion, so no update is flagged when the package info cannot
          // be read.
          versionNumber = "Unknown";
          LogWrapper.e("Unable to get enterprise license version.", e);
        }
        if (!isValidVersion(versionNumber)) {
          LogWrapper.e("versionNumber was invalid probably a build script:"
              + versionNumber);
          LogWrapper.e("it is now valid:" + versionNumber);
        }
        try {
          // Both versions must pass isValidVersion and a link must exist before any parsing, so
          // the parseInt calls below only see integer parts.
          if (isValidVersion(versionNumber) && version.getVersion() != null
              && version.getLink() != null
              && isValidVersion(version.getVersion())) {
            String[] versionLong = versionNumber.split("\\.");
            int value_left_device = Integer.parseInt(versionLong[0]);
            int value_middle_device = Integer.parseInt(versionLong[1]);
            int value_right_device = Integer.parseInt(versionLong[2]);

            versionLong = version.getVersion().split("\\.");
            int value_left_web = Integer.parseInt(versionLong[0]);
            int value_middle_web = Integer.parseInt(versionLong[1]);
            int value_right_web = Integer.parseInt(versionLong[2]);

            // Compares major, then minor, then patch. For example, device 1.4.9 against server
            // 1.5.0 flags an update at the minor step, while device 2.0.0 against server 1.9.9
            // matches no branch and flags nothing.
            if ((value_left_device < value_left_web)) {
              AppUtils.setEnterpriseUpdatedRequired(true);
              AppUtils.setEnterpriseUpdateUri(version.getLink());
            } else if (value_left_device == value_left_web
                && value_middle_device < value_middle_web) {
              AppUtils.setEnterpriseUpdatedRequired(true);
              AppUtils.setEnterpriseUpdateUri(version.getLink());
            } else if (value_left_device == value_left_web
                && value_middle_device == value_middle_web
                && value_right_device < value_right_web) {
              AppUtils.setEnterpriseUpdatedRequired(true);
              AppUtils.setEnterpriseUpdateUri(version.getLink());
            }
          }
        } catch (Exception e) {
        }

        LogWrapper.e("deviceVersion =" + deviceVersion + " Version from server ="
            + version.getVersion());
      }
      // Called once the flag is settled, including when no response arrived.
      service.sendMessage();
  }

  public boolean isValidVersion(String version) {
    boolean res = true;
    String[] versionLong = version.split("\\.");
    if (versionLong == null || versionLong.length != 3) {
      res = false;
    } else if (!isParsableToInt(versionLong[0]) || !isParsableToInt(versionLong[1])
        || !isParsableToInt(versionLong[2])) {
      res = false;
    }

    return res;
  }

  /**
   * Accepts whatever Integer.parseInt accepts, including a leading sign, so "1.-2.3" counts as a
   * valid version.
   */
  public boolean isParsableToInt(String i) {
    boolean result = false;
    try {
      Integer.parseInt(i);
      result = true;
    } catch (NumberFormatException e) {
    }
    return result;
  }
}
