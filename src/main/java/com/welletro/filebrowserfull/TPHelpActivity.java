/*
 * Shows the help screen without a title bar, using the tablet layout on tablets and the phone
 * layout otherwise.
 */
package com.welletro.filebrowserfull;

import android.os.Bundle;
import android.view.Window;

import com.welletro.filebrowserfull.licensing.AuthorizedActivity;
import com.welletro.filebrowserfull.utils.DeviceUtils;

public class TPHelpActivity extends AuthorizedActivity {
    
    
  @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Must come before setContentView, or Android throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (DeviceUtils.isTablet()) {
            setContentView(R.layout.tablet_tp_help);
        }
        else {
            setContentView(R.layout.tp_help);
        }
  }
  
  
}
