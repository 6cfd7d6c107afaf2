package com.welletro.filebrowserfull.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.AppUtils;

/**
 * Android market licence check of the remote-desktop product (stand-in: the market's licensing
 * service is not part of this build). No licence is ever reported, so onLicensed never runs; the
 * user gets the unlicensed dialog, which leads to the market or out of the application.
 */
public class AndroidLicenseChecker extends AsyncTask<Void, Integer, Void> {

    private final Activity activity;
    private final Handler handler;

    public AndroidLicenseChecker(Activity activity, Handler handler, Runnable onLicensed) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // There is no licensing service to ask, so the answer is always "not licensed".
        LogWrapper.w("No market licensing service; the application is not licensed.");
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
                        .setTitle(R.string.lv_unlicensed_dialog_title)
                        .setMessage(R.string.lv_unlicensed_dialog_body)
                        .setCancelable(false)
                        .setPositiveButton(R.string.lv_buy_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String marketLink = AppUtils.getMarketLink(activity);
                                if (marketLink != null) {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink)));
                                }
                                activity.finish();
                            }
                        })
                        .setNegativeButton(R.string.lv_quit_button, new DialogInterface.OnClickListener() {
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
