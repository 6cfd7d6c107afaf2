/*
 * Spinner-style progress dialogs that show the app icon. The three constructors differ only in
 * whether the title and message arrive as strings or resource ids. prepare lets one instance be
 * reused with a new title and message.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import com.welletro.filebrowserfull.utils.AppUtils;

public class SpinnerProgressDialog extends ProgressDialog {

  public SpinnerProgressDialog(Context context, String title, String message) {
    super(context);
    setTitle(title);
    setProgressStyle(ProgressDialog.STYLE_SPINNER);
    setIcon(AppUtils.getIcon());
    setMessage(message);
  }

  public SpinnerProgressDialog(Context context, int title, String message) {
    super(context);
    setTitle(title);
    setProgressStyle(ProgressDialog.STYLE_SPINNER);
    setIcon(AppUtils.getIcon());
    setMessage(message);
  }

  public SpinnerProgressDialog(Context context, int resTitle, int resMessage) {
    super(context);
    setTitle(resTitle);
    setProgressStyle(ProgressDialog.STYLE_SPINNER);
    setIcon(AppUtils.getIcon());
    // The message id is resolved to a string through the given context's resources, while the
    // title id is handed straight to setTitle.
    setMessage(context.getResources().getString(resMessage));
  }

  public void prepare(Context context, String title, String message) {
    setTitle(title);
    setMessage(message);
  }

}
