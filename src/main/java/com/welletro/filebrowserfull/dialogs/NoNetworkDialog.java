/*
 * Non-cancelable progress dialog telling the user that no network connection was found. Its Cancel
 * button calls the shared QueueManager to clear all queues and delete the physical files in the
 * queue, then dismisses.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.fileoperations.queues.QueueManager;
import com.welletro.filebrowserfull.utils.AppUtils;

/**
 * Dialog displaying that there is no network connection detected.
 */
public class NoNetworkDialog extends ProgressDialog {
    /**
     * Construct no network dialog.
     *
     * @param context
     *            Activity context for dialog
     */
    public NoNetworkDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setTitle(R.string.connection_problem);
        setIcon(AppUtils.getIcon());
        // Back and outside taps do not close it, so the user can leave it only through the Cancel
        // button and its queue cleanup.
        setCancelable(false);
        setMessage(context.getResources().getString(R.string.no_network));

        setButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                QueueManager.getInstance().clearAll();
                QueueManager.getInstance().deletePhysicalFilesInQueue();
                dialog.dismiss();
            }
        });
    }
}
