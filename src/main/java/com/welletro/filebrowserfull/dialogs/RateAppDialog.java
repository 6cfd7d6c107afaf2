/*
 * Builds a non-cancelable prompt asking the user to rate the app, with a message that depends on
 * which product build is running. Each of its three buttons records the user's answer under the
 * "Rate app" key in CommonDb, and Rate also opens the app's market link.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.utils.AppUtils;

/**
 * Dialog used for prompting about rating the app.
 */
public class RateAppDialog extends AlertDialog.Builder {
    /**
     * Create a dialog used for prompting about rating the app.
     *
     * @param context
     *            Context of the activity.
     */
    public RateAppDialog(final Context context) {
        super(context);
        // Only the message differs between the two branches; the title is the same.
        if (AppUtils.isFileBrowserProduct()) {
            setTitle(R.string.rate_app_t).setMessage(R.string.rate_app_filebrowser);
        } else {
            setTitle(R.string.rate_app_t).setMessage(R.string.rate_app);
        }
        setIcon(AppUtils.getIcon());
        // Back and outside taps cannot close the prompt, so it cannot be skipped without recording
        // an answer.
        setCancelable(false);
        setPositiveButton(context.getResources().getText(R.string.rate_app_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Rate and No both store 2 while Later stores 1, so Later is the only
                        // answer recorded differently.
                        CommonDb.setKeyValueInt(context, "Rate app", 2);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getMarketLink(context)));
                        // FLAG_ACTIVITY_NEW_DOCUMENT opens the market page as its own entry in
                        // recent tasks rather than inside this app's task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        context.startActivity(intent);
                    }
                });

        setNeutralButton(context.getResources().getText(R.string.rate_app_later),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        CommonDb.setKeyValueInt(context, "Rate app", 1);
                        dialog.dismiss();
                    }
                });
        setNegativeButton(context.getResources().getText(R.string.rate_app_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                CommonDb.setKeyValueInt(context, "Rate app", 2);
                dialog.dismiss();
            }
        });
    }
}
