/*
 * Shows a reconnecting notice for a session activity that lost its connection. A progress-style
 * layout with a fixed message is inflated into the dialog, and the only button exits. Pressing it
 * marks the activity as cancelled by the user and then finishes it.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.session.AbstractSessionActivity;
import com.welletro.filebrowserfull.utils.AppUtils;

public class SessionReconnectDialog extends AlertDialog.Builder {

  private final AbstractSessionActivity mActivity;

  public SessionReconnectDialog(AbstractSessionActivity activity) {
    super(activity);

    mActivity = activity;

    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The parent is looked up in the activity's current view tree; if layout_root is not there,
    // findViewById returns null and the layout is inflated without a parent.
    View layout = inflater.inflate(R.layout.styled_progress_dialog, (ViewGroup) mActivity.findViewById(R.id.layout_root));

    // Set dialog properties
    this.setIcon(AppUtils.getIcon());
    this.setTitle("Session Disconnected");

    // Set dialog message
    TextView text = (TextView) layout.findViewById(R.id.dialog_message);
    text.setText("Reconnecting...");

    // Setup dialog button
    this.setPositiveButton(mActivity.getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The user-cancelled flag is set before finish(), so it is already in place while the
        // activity is being torn down.
        mActivity.setUserCancelled(true);
        mActivity.finish();
      }
    });

    // Set the layout as the view for the dialog
    this.setView(layout);

  }
}
