package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.utils.AppUtils;

import java.util.ArrayList;

/**
 * Lists the connection problems collected so far, one string resource a line.
 */
public class ConnectionIssuesDialog extends AlertDialog {

    public ConnectionIssuesDialog(Context context, ArrayList<Integer> notificationResIds) {
        super(context);
        setIcon(AppUtils.getIcon());
        setTitle(R.string.connection_problem);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getText(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        prepare(notificationResIds);
    }

    /**
     * Rewrites the message from the current list; a managed dialog is reused, so this runs on
     * every show.
     */
    public void prepare(ArrayList<Integer> notificationResIds) {
        StringBuilder message = new StringBuilder();
        for (Integer res : notificationResIds) {
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(getContext().getResources().getString(res));
        }
        setMessage(message.toString());
    }
}
