/*
 * Builds and launches a send intent whose text is an HTML message.
 */
package com.welletro.filebrowserfull.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.widget.Toast;

import com.welletro.filebrowserfull.R;

public class EmailHelper {
	
	/**
	 * body is a format string whose first placeholder takes fileName and second takes downloadUrl,
	 * and the result is parsed as HTML. If no app handles the intent a toast is shown, and a null
	 * context is only logged.
	 */
	public static void launchChooser(Context context, String subject, String body, String fileName, String downloadUrl) {

		String encodedBody = String.format(body, fileName, downloadUrl);
		Intent eintent = new Intent(android.content.Intent.ACTION_SEND);

		eintent.setType("text/html");
		eintent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		eintent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(encodedBody));
		
		try {
			context.startActivity(eintent);
		} catch (ActivityNotFoundException ex) {
			LogWrapper.e("No email on this device?", ex);
			Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_LONG).show();
		} catch (NullPointerException ex) {
			LogWrapper.e("Context was null.", ex);
		}
	}
}
