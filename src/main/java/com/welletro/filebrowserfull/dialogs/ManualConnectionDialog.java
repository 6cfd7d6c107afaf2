/*
 * Builds a single-choice prompt for a connection type, with no row preselected. The choice starts
 * an edit activity whose intent action is the activity's class name, and then the dialog is
 * dismissed. Free builds list connectionTypesFree and full builds list connectionTypes, both from
 * DialogConstants.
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

public class ManualConnectionDialog extends AlertDialog.Builder implements
        com.welletro.filebrowserfull.dialogs.DialogConstants {
    public ManualConnectionDialog(final Context context) {
        super(context);
        setTitle(context.getResources().getText(R.string.connection_type_prompt));

        if (AppUtils.isFree()) {
            // In the free list, index 1 starts RdpEditActivity and index 2 starts VncEditActivity.
            // Any other index, including 0, only dismisses.
            setSingleChoiceItems(connectionTypesFree, -1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 1:
                                    // The class name is passed as an action string, so the intent
                                    // resolves through an intent filter that declares that action
                                    // rather than by naming the component directly.
                                    context.startActivity(new Intent(RdpEditActivity.class
                                            .getName()));
                                    break;
                                case 2:
                                    context.startActivity(new Intent(VncEditActivity.class
                                            .getName()));
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
        } else {
            // In the full list, indexes 0 and 2 both start ViewEditActivity and index 1 starts
            // RdpEditActivity. An index with no case only dismisses.
            setSingleChoiceItems(connectionTypes, -1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    context.startActivity(new Intent(
                                            ViewEditActivity.class.getName()));
                                    break;
                                case 1:
                                    context.startActivity(new Intent(RdpEditActivity.class
                                            .getName()));
                                    break;
                                case 2:
                                    context.startActivity(new Intent(
                                            ViewEditActivity.class.getName()));
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
        }
    }
}
