/*
 * A title-less dialog for choosing a connection type. Each row starts an edit activity for RDP,
 * VNC or, outside the free build, a third kind, using an intent whose action is that activity's
 * class name. One shared click listener dispatches on the clicked view's id and dismisses the
 * dialog first.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.RdpEditActivity;
import com.welletro.filebrowserfull.ViewEditActivity;
import com.welletro.filebrowserfull.VncEditActivity;
import com.welletro.filebrowserfull.utils.AppUtils;

public class TabletManualConnectionPrompt extends Dialog {
  private final Context mContext;

  public TabletManualConnectionPrompt(Context context) {
    super(context);
    mContext = context;
    // requestWindowFeature has to come before setContentView; Android rejects a window feature
    // requested after the content is set.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

    // The free layout wires only the rdp and vnc rows, so the vmwareviewlayoutid case in the
    // handler can only be reached with the full layout.
    if (AppUtils.isFree()) {
      setContentView(R.layout.tablet_connection_method_prompt_dialog_free);

      LinearLayout rdplayout = (LinearLayout) findViewById(R.id.rdplayoutid);
      rdplayout.setOnClickListener(connection_method_clickHandler);

      LinearLayout vnclayout = (LinearLayout) findViewById(R.id.vnclayoutid);
      vnclayout.setOnClickListener(connection_method_clickHandler);
    } else {
      setContentView(R.layout.tablet_connection_method_prompt_dialog_full);

      LinearLayout rdplayout = (LinearLayout) findViewById(R.id.rdplayoutid);
      rdplayout.setOnClickListener(connection_method_clickHandler);

      LinearLayout vnclayout = (LinearLayout) findViewById(R.id.vnclayoutid);
      vnclayout.setOnClickListener(connection_method_clickHandler);

      LinearLayout vmwareviewlayout = (LinearLayout) findViewById(R.id.vmwareviewlayoutid);
      vmwareviewlayout.setOnClickListener(connection_method_clickHandler);
    }
  }

  /**
   * Instance initializers run after super() and before the rest of the constructor body, so this
   * listener is already non-null when the constructor attaches it.
   */
  private View.OnClickListener connection_method_clickHandler = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      dismiss();
      // An id outside the three cases only closes the dialog, because dismiss has already run.
      switch (v.getId()) {
        case R.id.rdplayoutid:
          mContext.startActivity(new Intent(RdpEditActivity.class.getName()));
          break;
        case R.id.vnclayoutid:
          mContext.startActivity(new Intent(VncEditActivity.class.getName()));
          break;
        case R.id.vmwareviewlayoutid:
          mContext.startActivity(new Intent(ViewEditActivity.class.getName()));
          break;
      }
    }
  };
}
