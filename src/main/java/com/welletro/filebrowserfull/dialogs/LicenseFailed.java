/*
 * Builds an alert that reports a failed license verification and cannot be cancelled;
 * AppUtils.isFree picks whether the free or full app name is the title. Its only button clears the
 * three stored license entries in CommonDb and finishes the activity that was passed in.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.utils.AppUtils;

public class LicenseFailed extends AlertDialog.Builder {
    private Activity mAct;

    public LicenseFailed(Activity act) {
        super(act);
        mAct = act;

        setMessage(mAct.getResources().getString(R.string.license_varification_failed));

        if (AppUtils.isFree()) {
            setTitle(R.string.app_name_free);
        } else {
            setTitle(R.string.app_name);
        }

        setIcon(AppUtils.getIcon());
        // Because the dialog is not cancelable, back cannot close it, so the neutral button is the
        // only way out.
        setCancelable(false);
        setNeutralButton(mAct.getResources().getText(R.string.close_pocketcloud),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int option) {
                        // Sets each of the three license keys to null before finishing the
                        // activity.
                        CommonDb.setKeyValueString(mAct, "License", null);
                        CommonDb.setKeyValueString(mAct, "License Token", null);
                        CommonDb.setKeyValueString(mAct, "License Email", null);
                        mAct.finish();
                    }
                });
    }
}
