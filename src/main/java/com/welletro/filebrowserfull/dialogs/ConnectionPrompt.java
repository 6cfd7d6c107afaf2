/*
 * Shows a title-less dialog that offers two connection paths and routes the user's choice. The
 * auto-discovery layout switches the activity's action bar to navigation item 1 and shows the
 * auto-discovery settings. The manual layout asks the activity to show managed dialog 59.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.fragments.ApplicationSettingsRight;

public class ConnectionPrompt extends Dialog 
{
	private final Activity mActivity;
	
	private View.OnClickListener connection_type_clickHandler = new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v) 
		{
			// Dismisses before acting, so the prompt is gone before the next screen or dialog
			// appears.
			dismiss();
			switch (v.getId()) 
			{
			
				case R.id.autodesklayoutid:
					{						
						mActivity.getActionBar().setSelectedNavigationItem(1);
						ApplicationSettingsRight.SettingsType.AutoDiscoSetup.show();
					}
					break;
				case R.id.manualconnectionlayoutid:
					{
						mActivity.showDialog(59);				
					}
					break;
			}
		}
	};
	
	public ConnectionPrompt(Activity parent_Activity)
	{
		super(parent_Activity);
		mActivity  = parent_Activity;
		// Must come before setContentView, because window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tablet_connection_type_prompt_dialog);
		LinearLayout autodesklayout = (LinearLayout) findViewById(R.id.autodesklayoutid);
		autodesklayout.setOnClickListener(connection_type_clickHandler);
		LinearLayout manualconnectionlayout = (LinearLayout) findViewById(R.id.manualconnectionlayoutid);
		manualconnectionlayout.setOnClickListener(connection_type_clickHandler);
		
	}
		
}
