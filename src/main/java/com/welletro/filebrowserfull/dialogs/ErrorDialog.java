/*
 * Shows an error title and message with Close and Support buttons. After its own action, either
 * button dismisses the dialog and finishes the owning activity, so the error ends that screen.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.helper.WebHelper;
import com.welletro.filebrowserfull.utils.AppUtils;

public class ErrorDialog extends AlertDialog  
{
	private final Activity mActivity;
	private final Context mContext;
	
	private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() 
	{
		@Override
		public void onClick(DialogInterface dialog, int button) 
		{
			switch (button) 
			{
				case BUTTON_NEGATIVE: 
				{
					// Support opens the help page in a web view before the activity is finished.
					WebHelper.openWebView(mActivity, "http://support.example/categories/20024716");
				}
				break;
				case BUTTON_POSITIVE:
				break;
				default:
					LogWrapper.e("Unhandled button pressed: " + button);
				break;
			}
			dialog.dismiss();
			mActivity.finish();
		}
	};
	
	public ErrorDialog(Activity parentAcivity, int title, int message) 
	{
		super(parentAcivity);
		mActivity = parentAcivity;
		// Strings come from the application context, while the dialog itself is built on the
		// activity.
		mContext = parentAcivity.getApplicationContext();
		String close = mContext.getResources().getString(R.string.close);
		String msg = mContext.getResources().getString(message);
		String support = mContext.getResources().getString(R.string.support);
		setTitle(title);
		setIcon(AppUtils.getIcon());
		setMessage(msg);
		setButton(BUTTON_POSITIVE, close, clickListener);
		setButton(BUTTON_NEGATIVE, support, clickListener);
	}

}
