/*
 * Shows the license text, read line by line from the bundled eula.txt asset, in a full-screen view
 * with no title bar. Pressing accept hands result code 6 back to the calling activity and closes
 * this screen, and tapping the app icon opens dialog 10. A read failure is only logged, so the
 * view may show part of the text or none, but accept still works.
 */
package com.welletro.filebrowserfull;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.licensing.AuthorizedActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EULAActivity extends AuthorizedActivity
{
	private TextView eulaText;
	private Button accept_button;
	
	View.OnClickListener clickHandler = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			switch(v.getId())
			{
				case R.id.eula_accept_button:
					// The intent carries no extras; the result code alone tells the caller that
					// the license was accepted.
					Intent resultIntent = new Intent();
					// Result code for an accepted EULA
					setResult(6, resultIntent);
					finish();
					break;

                default: break;
			}
		}
	};

	View.OnClickListener aboutDialog = new View.OnClickListener() {
		public void onClick(View view) {
			// About dialog id
			showDialog(10);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, because Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.eula);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		
		eulaText = (TextView) findViewById(R.id.eula_text);

		AssetManager asset_manager = this.getAssets();
		InputStream file = null;
		BufferedReader br = null;
		try
		{
		   file = asset_manager.open("eula.txt");
		   br = new BufferedReader(new InputStreamReader(file, "UTF-8"));
		   String strLine;
		   
		   // readLine strips line endings, so each line gets a "\n" added back; an empty asset
		   // leaves the view blank.
		   while ((strLine = br.readLine()) != null) {
			 eulaText.append(strLine + "\n");
		   }
		}
		catch (Exception e)
		{
			LogWrapper.e("Read Exception : " + e.getMessage() + "\n", e);
		}
		finally
		{
			try
			{
				// Closing the reader also closes the stream it wraps, so the stream is closed
				// directly only when the reader was never built.
				if (br != null) br.close();
				else if (file != null) file.close();
			}
			catch (IOException ignored)
			{
			}
		}
		
		accept_button = (Button) findViewById(R.id.eula_accept_button);
		accept_button.setOnClickListener(clickHandler);
		findViewById(R.id.app_icon).setOnClickListener(aboutDialog);

	}

}
