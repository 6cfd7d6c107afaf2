package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.AppUtils;

/**
 * Builder for the upsell shown when a free build touches a feature of the full version: the
 * upgrade button opens the full version's store page, OK only dismisses.
 */
public class UpgradeAppDialog extends AlertDialog.Builder
{
    private final Context mContext;

    private DialogInterface.OnClickListener androidLauncher = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int whichButton)
        {
            LogWrapper.i("Launching Android Market.");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getFullRemoteDesktopMarketLink()));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            mContext.startActivity(intent);
        }
    };

    public UpgradeAppDialog(Context parentContext)
    {
        super(parentContext);
        mContext = parentContext;
        setIcon(AppUtils.getIcon());
        setTitle(R.string.free_upgrade);
        setMessage(parentContext.getResources().getString(R.string.free_upgrade_reasons));
        setCancelable(true);
        setPositiveButton(parentContext.getResources().getText(R.string.free_upgrade_now), androidLauncher);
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
