package com.welletro.filebrowserfull.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.cloud.SharedFileObserver;
import com.welletro.filebrowserfull.helper.LogWrapper;

/**
 * The dialog to use while downloading a shared file. This informs the
 * observer when the user cancels the dialog ({@link SharedFileObserver}).
 * 
 * 
 */
public class SharedFileDownload extends ProgressDialog {

  private final SharedFileObserver callback;
  
  // The message displayed to the user
  private final String message;

  /**
   * Instantiates a new shared file download.
   * 
   * @param context
   *          The context of the dialog
   * @param callback
   *          The object to pass cancel events to
   */
  public SharedFileDownload(Context context, final SharedFileObserver callback) {
    super(context);
    this.callback = callback;

    // The message is kept as a format template, because the file name is only known once prepare()
    // runs.
    setProgressStyle(ProgressDialog.STYLE_SPINNER);
    this.message = getContext().getResources().getString(R.string.downloading_file);
    // Touches outside the dialog do not cancel it. The back key still cancels, and that cancel
    // reaches the observer.
    setCanceledOnTouchOutside(false);
    setOnCancelListener(new OnCancelListener() {
      @Override
      public void onCancel(DialogInterface arg0) {
        LogWrapper.e("The user has canceled the download.");
        // The callback must be non-null, since every cancel is forwarded to it.
        callback.onCancel();
      }
    });
  }

  /**
   * Prepares the dialog by setting the message for the selected file. This must be called before show()
   */
  public void prepare() {
    // Call again for each new file before show(). The observer's selected file must be non-null.
    setMessage(String.format(message, callback.getSelectedFile().getFileName()));
  }

}
