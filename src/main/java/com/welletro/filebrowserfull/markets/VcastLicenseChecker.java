package com.welletro.filebrowserfull.markets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.AppUtils;

/**
 * VCAST market licence check (stand-in: the VCAST licensing service is not part of this build).
 * No licence is ever found, so onLicensed never runs; the user is told and the application closes.
 */
public class VcastLicenseChecker extends AsyncTask<Void, Integer, Void> {

    private final Activity activity;
    private final Handler handler;

    public VcastLicenseChecker(Activity activity, Handler handler, Runnable onLicensed) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // There is no VCAST service to ask, so no licence is found.
        LogWrapper.w("No VCAST licensing service; the application is not licensed.");
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setIcon(AppUtils.getIcon())
                        .setTitle(R.string.vcast_license_verification)
                        .setMessage(R.string.vcast_license_not_found)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        })
                        .show();
            }
        });
    }
}
