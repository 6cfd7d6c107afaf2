/*
 * AsyncTask that fetches the current date from the license server's time endpoint off the UI
 * thread. It then passes that date, along with the license and email fields, to
 * SplashActivity.checkLicense on the UI thread. A network or parse failure leaves jt null, but
 * checkLicense is still called, so it receives null in that case.
 */
package com.welletro.filebrowserfull.licensing;

import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TextView;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.SplashActivity;
import com.welletro.filebrowserfull.helper.HttpHelper;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.license.JsonDate;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class TimeReceiver extends AsyncTask<Void, String, Void>  {
	EditText email_edittext, license_edittext;
	TextView email_text_view;
	SplashActivity activity;
	JsonDate jt;
	public TimeReceiver (SplashActivity ac, EditText license_edittext, EditText email_edittext, TextView email_text_view) {
		this.license_edittext = license_edittext;
		this.email_edittext = email_edittext; 
		this.email_text_view = email_text_view; 
		this.activity= ac;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Starts null and stays null if the request throws, so onPostExecute never passes a date
		// from an earlier attempt.
		jt = null;
		try {
			String jsonRespond = HttpHelper.HttpResponseToString(HttpHelper.makeJsonRequest("https://license-server.example/time", null, Conf.IS_SSL_ON));
			LogWrapper.e("Time : " + jsonRespond);
			jt = JsonDate.fromJson(jsonRespond);
		} catch (ClientProtocolException ce) {
			LogWrapper.e("ClientProtocolException: " + ce.getMessage());
		} catch (IOException io) {
			LogWrapper.e("ClientProtocolException: " + io.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread, so checkLicense can update the passed views directly.
		activity.checkLicense(jt, license_edittext, email_edittext, email_text_view);
	}


}
