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
 * Builder for the enterprise update notice: the download button opens the link of the newer
 * version that the update check stored (AppUtils.getEnterpriseUpdateUri).
 */
public class UpgradeEnterpriseAppDialog extends AlertDialog.Builder {

    public UpgradeEnterpriseAppDialog(final Context context) {
        super(context);
        setTitle(R.string.update_required);
        setMessage(context.getResources().getString(R.string.new_version_found));
        setIcon(AppUtils.getIcon());
        setCancelable(true);
        setPositiveButton(context.getResources().getText(R.string.download),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String link = AppUtils.getEnterpriseUpdateUri();
                        LogWrapper.i("Opening enterprise update " + link);
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    }
                });
        setNegativeButton(context.getResources().getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
    }
}
