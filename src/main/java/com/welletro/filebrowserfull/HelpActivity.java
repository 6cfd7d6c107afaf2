/*
 * Help menu screen whose buttons all share one click handler. Depending on the button, the handler
 * starts the tips activity, shares a recommendation, or stores a link in url and opens it through
 * openWebView. The url field is shared state: each case writes it just before openWebView reads
 * it. Activities are started by action strings equal to their class names, so they open only if a
 * component declares that action.
 */
package com.welletro.filebrowserfull;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.welletro.filebrowserfull.licensing.AuthorizedActivity;
import com.welletro.filebrowserfull.utils.AppUtils;

public class HelpActivity extends AuthorizedActivity
{
	private Button tp_tips_btn, pc_btn, wyse_btn, forum_btn, tell_friends_btn, supportCenterBtn;
	private String url;
	
	View.OnClickListener clickHandler = new View.OnClickListener()
	{

		public void onClick(View v) 
		{
			// Ids without a case fall through and do nothing.
			switch (v.getId())
			{
				case R.id.tp_tips_btn:
					startActivity(new Intent(TPHelpActivity.class.getName()));
					break;
				case R.id.support_center_btn:
                    url = "http://support.example/forums";
					openWebView();
					break;
				case R.id.forum_btn:
					url = "http://community.example/forum/forumdisplay.php?9";
					openWebView();
					break;
				case R.id.tell_friends_btn:
					tellFriends();
					break;
				case R.id.pc_btn:
					url = "http://www.company.example/products/android/";
					openWebView();
					break;
				case R.id.wyse_btn:
					url = "http://www.company.example";
					openWebView();
					break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_page);
		
		tp_tips_btn = (Button)findViewById(R.id.tp_tips_btn);
		tp_tips_btn.setOnClickListener(clickHandler);
		
        supportCenterBtn = (Button) findViewById(R.id.support_center_btn);
        supportCenterBtn.setOnClickListener(clickHandler);

		forum_btn = (Button) findViewById(R.id.forum_btn);
		forum_btn.setOnClickListener(clickHandler);
		
		tell_friends_btn = (Button) findViewById(R.id.tell_friends_btn);
		tell_friends_btn.setOnClickListener(clickHandler);
		
		pc_btn = (Button)findViewById(R.id.pc_btn);
		pc_btn.setOnClickListener(clickHandler);
		
		// Build configuration option; 2 hides the product button
		switch (0)
        {
            case 2:
                pc_btn.setVisibility(View.GONE);
                findViewById(R.id.pc_wyse_divider).setVisibility(View.GONE);
                break;
        }

        wyse_btn = (Button)findViewById(R.id.wyse_btn);
		wyse_btn.setOnClickListener(clickHandler);
	}
	
	/**
	 * Reads url, so it has to run after the click handler sets that field. The link is passed
	 * under the extra key "com.welletro.filebrowserfull.url".
	 */
	private void openWebView()
	{
		Intent intent = new Intent(WebViewActivity.class.getName());
		intent.putExtra("com.welletro.filebrowserfull.url", url);
		startActivity(intent);
	}

	/**
	 * Subject and body come from string resources and the type from AppUtils. The chooser lets the
	 * user pick the sending app each time rather than use a default.
	 */
	private void tellFriends()
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.recommend_pc_subject));
		i.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.recommend_pc_body));
		i.setType(AppUtils.getMimeType());
		startActivity(Intent.createChooser(i,getResources().getText(R.string.recommend_pc_chooser_title)));
	}
}
