/*
 * Bound service that runs one license check when it is created and handles that check's response.
 * onCreate makes a Handler and starts the checker. The checker is given this service, and
 * handleLicenseResponse interprets the status, updates stored license values, broadcasts the
 * result and then stops the service.
 */
package com.welletro.filebrowserfull.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.license.JsonAuthToken;
import com.welletro.filebrowserfull.json.license.JsonErrorCode;
import com.welletro.filebrowserfull.json.license.JsonLicenseCommand;
import com.welletro.filebrowserfull.json.license.JsonStatus;
import com.welletro.filebrowserfull.json.license.LicenseCommands;
import com.welletro.filebrowserfull.licensing.WyseLicenseChecker;
import com.welletro.filebrowserfull.utils.AppUtils;

public class LicenseCheckerService extends Service {

    private final Binder binder = new LocalBinder();

    private Handler handler;

    /**
     * Created once per service instance in the constructor and reused for the broadcast. Its
     * action is this class's fully qualified name.
     */
    private Intent licenseBroadcast;

    public static final String RESPONSE_STATUS = LicenseCheckerService.class.getName() + ".response_status";

    public static final String RESPONSE_ERROR = LicenseCheckerService.class.getName() + ".response_error";

    public class LocalBinder extends Binder {

        public LicenseCheckerService getService() {
            return LicenseCheckerService.this;
        }
    }

    public LicenseCheckerService() {
        licenseBroadcast = new Intent(LicenseCheckerService.class.getName());
        handler = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate rather than in the constructor, which leaves it null until this
        // point; getHandler returns null before onCreate.
        handler = new Handler();

        new WyseLicenseChecker(this).start();
    }

    /**
     * Status 1 means success. A successful ADD_LICENSE stores the auth token and starts
     * UpdateCheckerService. Status 0 means failure: it sets the enterprise failure flag, attaches
     * the error and clears the "License", "License Token" and "License Email" values. Any other
     * status only broadcasts the status.
     */
    public void handleLicenseResponse(JsonLicenseCommand jslc) {

        if (jslc != null) {
            LogWrapper.v("Handling license response: " + jslc.toJsonString());
            JsonStatus js = new JsonStatus(jslc.getData());
            LogWrapper.v("JSON status: " + js.toJsonString());

            int command = jslc.getCommand();

            if (js.getStatus() == 1) {

                if (command == LicenseCommands.ADD_LICENSE) {

                    // The token comes from a JsonAuthToken built from the status payload. It is
                    // stored under "License Token", the same key that the failure branch clears.
                    JsonAuthToken jstoken = JsonAuthToken.JsonAuthTokenFromJson(js.getData());
                    String token = jstoken.getAuthToken();
                    CommonDb.setKeyValueString(getApplicationContext(), "License Token", token);

                    /* Starting update checker service */
                    Intent updateCheckerIntent = new Intent(this, UpdateCheckerService.class);
                    startService(updateCheckerIntent);

                } else if (command == LicenseCommands.CHECK_LICENSE) {

                }

            } else if (js.getStatus() == 0) {


                // On failure the payload is parsed as an error code instead of a token.
                JsonErrorCode code = new JsonErrorCode(js.getData());

                LogWrapper.e("License Check Failed");
                AppUtils.setEnterpriseLicenseCheckFailed(true);

                licenseBroadcast.putExtra(RESPONSE_ERROR, code.getError());

                CommonDb.setKeyValueString(this, "License", null);
                CommonDb.setKeyValueString(this, "License Token", null);
                CommonDb.setKeyValueString(this, "License Email", null);
            }

            // Sent for any non-null response, including statuses other than 0 and 1.
            licenseBroadcast.putExtra(RESPONSE_STATUS, js.getStatus());
            sendBroadcast(licenseBroadcast);

        }

        // Runs even for a null response, in which case nothing is broadcast before the service
        // stops.
        stopSelf();
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
  
}
