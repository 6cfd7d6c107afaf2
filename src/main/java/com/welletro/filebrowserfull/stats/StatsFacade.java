package com.welletro.filebrowserfull.stats;

import android.content.Context;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.DatabaseManager;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Uploads the usage statistics stored by DatabaseManager (counters and values). They are posted
 * to the path of Conf.URL_UPLOAD_STATS on the app's web-service host (string default_scheme_host)
 * and reset only when the server answers 200; on any failure they stay for the next start.
 */
public final class StatsFacade {
	private static Context context;

	private StatsFacade() {
	}

	public static void init(Context ctx) {
		context = ctx;
	}

	/**
	 * Must run after init, with the database open (SplashActivity's database thread).
	 */
	public static void retrieveAndUpload(StatsFormatter formatter) throws Exception {
		DatabaseManager dbm = DatabaseManager.getInstance(context);
		Map<String, Integer> counters = dbm.retrieveCounters();
		Map<String, String> values = dbm.retrieveValues();
		if (counters.isEmpty() && values.isEmpty()) {
			return;
		}

		byte[] body = formatter.format(counters, values).getBytes("UTF-8");
		URL url = new URL(context.getString(R.string.default_scheme_host)
				+ new URL(Conf.URL_UPLOAD_STATS).getPath());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		int code;
		try {
			conn.setConnectTimeout(context.getResources().getInteger(R.integer.web_server_timeout));
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", formatter.getContentType());
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			code = conn.getResponseCode();
		} finally {
			conn.disconnect();
		}

		if (code == HttpURLConnection.HTTP_OK) {
			dbm.resetCounters();
			dbm.resetValues();
		} else {
			LogWrapper.w("Stats upload to " + url + " answered " + code + ", keeping the stats.");
		}
	}
}
