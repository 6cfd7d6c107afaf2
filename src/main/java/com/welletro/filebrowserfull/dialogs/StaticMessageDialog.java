/*
 * One-button message dialogs whose OK button uses the dialog itself as its listener. The
 * constructors take title and message as resource ids or as strings, or take a BrowserInterface
 * whose activity becomes the context. onClick dismisses first and then runs the optional Runnable,
 * so the follow-up work starts after the dialog is gone.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.AppUtils;

/**
 * The Class StaticMessageDialog.
 * 
 * 
 */
public class StaticMessageDialog extends AlertDialog implements DialogInterface.OnClickListener {
  /**
   * Stays null unless the BrowserInterface constructor is used; when set, it runs on each OK
   * press.
   */
  private Runnable runner = null;
  
  
  /**
   * This form sets no icon and leaves cancelability at the dialog default.
   */
  public StaticMessageDialog(Context context, int resTitle, int resMsg) {
    super(context);
    setTitle(resTitle);
    final String message = getContext().getResources().getString(resMsg);
    setMessage(message);
    this.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getResources().getText(R.string.ok), this);    
  }
  
  public StaticMessageDialog(Context context, String title, String message) {
    super(context);
    LogWrapper.v("Creating static message dialog for invalid credentials.");
    
    setTitle(title);
    setMessage(message);
    setIcon(AppUtils.getIcon());
    setCancelable(true);
    this.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getResources().getText(R.string.ok), this);
  }
  
  public StaticMessageDialog(BrowserInterface binterface, int resTitle, String resMessage, boolean cancel, Runnable runnable) {
    super(binterface.getActivity());
    runner = runnable;
    
    setTitle(resTitle);
    setMessage(resMessage);
    setIcon(AppUtils.getIcon());
    // With cancel false, back does not close the dialog, so OK, which also runs the runnable, is
    // the way out.
    setCancelable(cancel);
    this.setButton(DialogInterface.BUTTON_POSITIVE, binterface.getActivity().getResources().getText(R.string.ok), this);
  }

  public void prepare(String title, String message) {
    setTitle(title);
    setMessage(message);
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dismiss();
    if (runner != null) {
      runner.run();
    }
  }
}
