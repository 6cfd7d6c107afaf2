package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.utils.AppUtils;

/**
 * Shown when the computer refuses the video-boost channel; OK only dismisses.
 */
public class VideoErrorDialog extends AlertDialog implements DialogInterface.OnClickListener {

  public VideoErrorDialog(Context context) {
    super(context);
    setTitle(R.string.video);
    setMessage(context.getResources().getString(R.string.video_fail));
    setIcon(AppUtils.getIcon());
    setCancelable(true);
    this.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getText(R.string.ok), this);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dismiss();
  }
}
