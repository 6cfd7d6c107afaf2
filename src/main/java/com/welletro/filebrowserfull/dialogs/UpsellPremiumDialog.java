package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.filebrowser.phone.FileBrowserSettingsActivity;
import com.welletro.filebrowserfull.utils.AppUtils;

/**
 * Builder for the premium upsell of the file browser, with the caller's title and message. The
 * premium button opens the settings screen on its premium page (extra "premium").
 */
public class UpsellPremiumDialog extends AlertDialog.Builder {

    public UpsellPremiumDialog(final Context context, int resTitle, int resMsg) {
        super(context);
        setTitle(resTitle);
        setMessage(context.getResources().getString(resMsg));
        setIcon(AppUtils.getIcon());
        setCancelable(true);
        setPositiveButton(context.getResources().getText(R.string.go_premium),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(FileBrowserSettingsActivity.class.getName());
                        intent.putExtra("premium", true);
                        context.startActivity(intent);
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
