/*
 * Builds an alert saying the free connection limit is reached. It has an OK button that only
 * dismisses and, depending on a build type value, an upgrade button that opens a store page
 * through an ACTION_VIEW intent. The two click listeners are fields that read mContext only when
 * pressed, so they work once the constructor has stored it.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.AppUtils;

public class ConnectionLimitDialog extends AlertDialog.Builder
{
    /**
     * Positive-button handler for build type 1: views a fixed custom-scheme URI through mContext.
     */
    private DialogInterface.OnClickListener vcastLauncher =  new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int whichButton)
        {
            LogWrapper.i("Launching VCAST Market.");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("vzw://ky/PocketCloudProRemoteDesktop"));
            mContext.startActivity(intent);
        }
    };
    private DialogInterface.OnClickListener androidLauncher = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int whichButton)
        {
            LogWrapper.i("Launching Android Market.");
            String marketLink = AppUtils.getFullRemoteDesktopMarketLink();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));
            // Clears the store activity from this task when the task is next reset, so returning
            // to the app from the launcher does not land on the store page.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            mContext.startActivity(intent);
        }
    };

    private final Context mContext;

    public ConnectionLimitDialog(Context parentContext)
    {
        super(parentContext);
        mContext = parentContext;
        setIcon(AppUtils.getIcon());
        // Fixed at 0, so the switch takes the default branch: the message stays the limit text
        // alone and the upgrade button uses androidLauncher.
        int appType = 0;
        StringBuilder message = new StringBuilder();
        message.append(parentContext.getResources().getString(R.string.free_connection_limit));
        switch (appType)
        {
            case 1:
                message.append("\n");
                message.append(parentContext.getResources().getString(R.string.vcast_upgrade));
                this.setPositiveButton(parentContext.getResources().getText(R.string.free_upgrade_now), vcastLauncher);
                break;
            case 2:
                LogWrapper.w("There is no market launcher for generic build.");
                break;
            case 3:
                LogWrapper.e("Error: CISCO market does not offer free builds!");
                break;
            default:
                this.setPositiveButton(parentContext.getResources().getText(R.string.free_upgrade_now), androidLauncher);
                break;
        }
        setMessage(message.toString());
        setCancelable(true);
        // Dismiss only; setCancelable(true) also lets the back key close the dialog.
        setNegativeButton(parentContext.getResources().getText(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });
    }
}
