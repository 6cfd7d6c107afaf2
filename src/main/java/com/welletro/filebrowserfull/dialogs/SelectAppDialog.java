/*
 * Tells the user that no app was found for a file and offers to open it with any app. The positive
 * button sends an ACTION_VIEW intent for the file through a system chooser, and the negative
 * button only dismisses. Back cannot cancel the dialog, so one of the two buttons has to be
 * pressed.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.utils.AppUtils;

import java.io.File;

public class SelectAppDialog extends AlertDialog.Builder {

  File mAppToOpen;

  public SelectAppDialog(final Context context, File appToOpen) {
    super(context);
    mAppToOpen = appToOpen;
    setTitle(R.string.warning).setMessage(R.string.app_name_icon);
    setIcon(AppUtils.getIcon());
    setCancelable(false);
    setMessage(context.getResources().getText(R.string.no_app_found));

    setPositiveButton(context.getResources().getText(R.string.all_applications), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        // With a null file, pressing the button does nothing beyond the builder's default dismiss.
        if (mAppToOpen != null) {
          Intent i = new Intent(Intent.ACTION_VIEW);
          // The wildcard type lets apps that accept any content appear in the chooser, not only
          // apps matching the file's extension.
          i.setDataAndType(Uri.fromFile(mAppToOpen), "*/*");
          context.startActivity(Intent.createChooser(i, context.getResources().getText(R.string.choose_app)));
        }
      }
    });

    setNegativeButton(context.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    });
  }
}
