/*
 * Background thread that posts the given email and password as a form-encoded body to the
 * ClientLogin endpoint over HTTPS and reports the outcome as an integer code in a broadcast. run
 * builds a client on a single-connection manager, sends the request, maps request exceptions to
 * codes, and hands any response to processResponse, which scans the body for known tokens. Each
 * run sends at most one broadcast, and none when a non-empty body holds neither an error marker
 * nor SID or Auth. The connection manager is shut down after processing.
 */
package com.welletro.filebrowserfull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.services.AutoDiscovery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class JingleFailedLoginChecker extends Thread
{
	private String emailAddr;
	private String passwd;
	private static final String error = "Error=";
	private static final String captchaRequired = "CaptchaRequired";
	private static final String invalidSecondFactor = "InvalidSecondFactor";
	private static final String badAuthentication = "BadAuthentication";
	private final Context mContext;

	public JingleFailedLoginChecker(Context context, String name, String pass)
	{
		super("JingleFailedLoginChecker");
		
		emailAddr = name;
		passwd = pass;
		mContext = context;
	}
	
	@Override
	public void run()
	{
		HttpResponse response = null;
		// Uri.encode percent-escapes reserved characters, so an '&' or '=' in the password cannot
		// split the form fields; for example, "a&b" is sent as "a%26b".
		String urlBody = "accountType=HOSTED_OR_GOOGLE&Email=" + Uri.encode(emailAddr) + "&Passwd=" + 
			Uri.encode(passwd) + "&service=cl&source=pocketcloud";
		HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		DefaultHttpClient client = new DefaultHttpClient();
		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		// The cast succeeds because the library declares this constant as an X509HostnameVerifier.
		socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
		registry.register(new Scheme("https", socketFactory, 443));
		// The manager holds a single connection, which is released by mgr.shutdown in the finally
		// block below.
		SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
		DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());
		String baseUrl = "https://www.google.com/accounts/ClientLogin";
		LogWrapper.i("query URI: " + baseUrl);
		try
		{
			HttpPost httpPost = new HttpPost(baseUrl);
			StringEntity entity = new StringEntity(urlBody, "UTF-8");
			entity.setContentType("application/x-www-form-urlencoded");
			httpPost.setEntity(entity);
			response = httpClient.execute(httpPost);
		}
		catch (ClientProtocolException cpe)
		{
			LogWrapper.exception(cpe);
			sendBroadcast(AutoDiscovery.CONNECTION_FAILED);
		}
		catch (IllegalArgumentException iae)
		{
			// An IllegalArgumentException from building or sending the request is reported as
			// invalid credentials rather than as a connection failure.
			LogWrapper.exception(iae);
			sendBroadcast(AutoDiscovery.INVALID_CREDENTIALS);
		}
		catch (IOException ioe)
		{
			LogWrapper.exception(ioe);
			sendBroadcast(AutoDiscovery.CONNECTION_FAILED);
		}
		catch (Exception e)
		{
			LogWrapper.exception(e);
			//generic connection error
			sendBroadcast(AutoDiscovery.CONNECTION_FAILED);
		}
		
		try
		{
			// response stays null after any caught exception, so the body is parsed only when
			// execute returned. The finally block shuts the manager down even if processResponse
			// throws.
			if (response != null)
			{
				processResponse(response);
			}
		}
		finally
		{
			mgr.shutdown();
		}
	}
	
	private void processResponse(HttpResponse response)
	{
		String key = "";
		String val = "";
		 
		Header[] headers = response.getAllHeaders();
		// Headers are only logged; key and val are overwritten on each pass and not used
		// afterwards.
		for (int h = 0; h < headers.length; ++h)
		{
			Header h1 = headers[h];
			key = h1.getName();
			val = h1.getValue();
			LogWrapper.i("header key: " + key + " val: " + val);
		}
		 
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		 
		try
		{
			response.getEntity().writeTo(outstream);
		}
		catch (IOException ioe)
		{
			LogWrapper.exception(ioe);
		}
		 
		byte[] responseBody = outstream.toByteArray();
		 
		String result = "";
		// An empty body, including one left empty by a failed writeTo, reports a connection
		// failure. result then stays "", so none of the token checks below match and no second
		// broadcast is sent.
		if(responseBody.length > 0)
		{
			result = new String(responseBody);
			LogWrapper.i("got response of " + responseBody.length + " bytes");
		}
		else
		{
			LogWrapper.i("got no response");
			sendBroadcast(AutoDiscovery.CONNECTION_FAILED);
		}
		
		// Tokens are checked in a fixed order: "Error=CaptchaRequired" gives CAPTCHA_REQUIRED,
		// "Error=BadAuthentication" gives INVALID_CREDENTIALS, and "Error=Other" gives
		// UNKNOWN_ERROR. Without "Error=", a body containing SID or Auth counts as valid
		// credentials.
		if (result.contains(error))
		{
			if (result.contains(captchaRequired))
			{
				sendBroadcast(AutoDiscovery.CAPTCHA_REQUIRED);
			}
			else if (result.contains(invalidSecondFactor))
			{
				sendBroadcast(AutoDiscovery.INVALID_SECOND_FACTOR);
			}
			else if (result.contains(badAuthentication))
			{
				sendBroadcast(AutoDiscovery.INVALID_CREDENTIALS);
			}
			else
			{
				sendBroadcast(AutoDiscovery.UNKNOWN_ERROR);
			}
		}
		else if (result.contains("SID") || result.contains("Auth"))
		{
			//all is well
			sendBroadcast(AutoDiscovery.VALID_CREDENTIALS);
		}
	}

	/**
	 * Every result uses the same broadcast action, with the code stored under
	 * Conf.JINGLE_STOP_CODE and sent through the context passed to the constructor.
	 */
	private void sendBroadcast(int state)
	{
		Intent intent = new Intent("com.welletro.filebrowserfull.services.jingleservice.connection");
		intent.putExtra(Conf.JINGLE_STOP_CODE, state);
		mContext.sendBroadcast(intent);
	}
}
