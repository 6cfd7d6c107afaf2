/*
 * Builds a connection-type prompt titled from a resource id. A choice starts an edit activity
 * through an action string equal to the activity's class name and then dismisses the dialog. Free
 * builds list connectionTypesFree and map indexes 0 and 1 to RdpEditActivity and VncEditActivity.
 * Full builds list connectionTypes and map 0, 1 and 2 to ViewEditActivity, RdpEditActivity and
 * VncEditActivity.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.RdpEditActivity;
import com.welletro.filebrowserfull.ViewEditActivity;
import com.welletro.filebrowserfull.VncEditActivity;
import com.welletro.filebrowserfull.utils.AppUtils;

public class ManualConnectionsPrompt extends AlertDialog.Builder implements DialogConstants {

    public ManualConnectionsPrompt(final Context context) {
        super(context);
        setTitle(R.string.connection_type_prompt);

        if (AppUtils.isFree()) {
            // Passing -1 leaves no row checked, so the first tap on any row calls onClick. An
            // index with no case only dismisses.
            setSingleChoiceItems(connectionTypesFree, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                    case 0:
                        context.startActivity(new Intent(RdpEditActivity.class.getName()));
                        break;
                    case 1:
                        context.startActivity(new Intent(VncEditActivity.class.getName()));
                        break;
                    }
                    dialog.dismiss();
                }
            });
        } else {
            setSingleChoiceItems(connectionTypes, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                    case 0:
                        context.startActivity(new Intent(ViewEditActivity.class.getName()));
                        break;
                    case 1:
                        context.startActivity(new Intent(RdpEditActivity.class.getName()));
                        break;
                    case 2:
                        context.startActivity(new Intent(VncEditActivity.class.getName()));
                        break;
                    }
                    dialog.dismiss();
                }
            });
        }
    }
}
