/*
 * Sends HTTP requests to one fixed URL given at construction and returns the response body as a
 * single string. post URL-encodes name/value pairs into a form string, optionally appends a raw
 * body, and writes both. get reads the URL directly. Both apply any headers stored by setHeader
 * through headify, set a connect timeout read from an integer resource via the stored Context, and
 * release the stream and connection with closeQuietly. paramData is instance state rebuilt on each
 * post, so one instance should not run two posts at the same time.
 */
package com.welletro.filebrowserfull.accounts;

import android.content.Context;
import android.util.Pair;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.licensing.AuthorizedActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

public class HttpUtil {

	/**
	 * Charset used for URL-encoding the params, for counting the body bytes and for the writer
	 * that sends them.
	 */
	final static String enc = "UTF-8";
    String paramData = "";
	private String urlString;
    /**
     * Extra request headers; null means none are added. setHeader keeps the caller's list itself,
     * so later edits to that list reach later requests.
     */
    private ArrayList<Pair<String, String>> headers = null;
    private Context context;

    /**
     * @param context the context
     * @param path    the full url to request
     */
    public HttpUtil(Context context, String path) {
        this.context = context;
        urlString = path;
    }

    /**
     * @param path the full url to request
     */
    public HttpUtil(String path) {
        // Takes the application context so the timeout resource can be read without a
        // caller-supplied Context.
        this.context = AuthorizedActivity.getMainApplicationContext();
        urlString = path;
    }

    public void setHeader(ArrayList<Pair<String, String>> params){
        headers = params;
    }

	/**
	 * The body is the encoded params followed directly by postbody, with no separator between
	 * them; e.g. pairs (a, "b c") and (x, y) give a=b+c&x=y. A null params or postbody is left
	 * out. Failures while reading the response are logged and yield an empty string, while
	 * failures opening or writing the connection propagate as IOException.
	 */
	public String post(ArrayList<Pair<String, String>> params, String postbody) throws IOException  {
        LogWrapper.d("Http post: " + urlString);
        paramData = "";
        if (params != null) {
            for (Iterator<Pair<String, String>> it = params.iterator(); it.hasNext(); ) {
                Pair<String, String> param = it.next();
                LogWrapper.d("param: " + param.first + " : " + param.second);
                try {
                    String tempParam = URLEncoder.encode(param.first, enc) + "=" + URLEncoder.encode(param.second, enc);
                    paramData += tempParam;
                    // The ampersand goes only between pairs, so none follows the last pair.
                    if (it.hasNext())
                        paramData += "&";
                } catch (UnsupportedEncodingException e) {
                    LogWrapper.exception(e);
                }
            }
        }

        // Send data
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        headify(conn);
        if ( postbody != null ) {
            // Length is the UTF-8 byte count of the params string and the body together, which is
            // what the writer sends below.
            conn.setRequestProperty("Content-Length", "" + (paramData + postbody).getBytes(enc).length);
            // A body that starts with { and ends with } is labelled as JSON; otherwise no
            // Content-Type is set here.
            if ( postbody.startsWith("{") && postbody.endsWith("}") ) {
                conn.setRequestProperty("Content-Type", "application/json");
            }
        }

        // Connect timeout from resources
        conn.setConnectTimeout( context.getResources().getInteger(R.integer.web_server_timeout));

        // Enables the request body; writing to the output stream makes the connection send a POST.
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), enc);

        if (params != null )
            wr.write(paramData);
        if ( postbody != null )
            wr.write(postbody);

        wr.flush();
        wr.close();
        os.close();
        String res = "";
        InputStream is = null;
        try {
            // Get the response
            is = conn.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            // Response lines are joined without their line breaks.
            while ((line = rd.readLine()) != null) {
                res += line;
            }
        } catch (Exception e) {
            res = "";
            LogWrapper.exception(e);
        } finally {
            closeQuietly(is, conn);
        }

        LogWrapper.d("got form response " + res);
		return res;
	}

    private void headify(URLConnection conn) {
        Iterator<Pair<String, String>> hi;
        if ( headers != null ) {
            hi = headers.iterator();
            LogWrapper.i("adding http headers");
            while (hi.hasNext()) {
                Pair<String, String> header = hi.next();
                conn.addRequestProperty(header.first, header.second);
                LogWrapper.i(header.first + ":" + header.second);
            }
        }
    }

    /**
     * Close errors are ignored; disconnect is called only for HTTP(S) connections.
     */
    private static void closeQuietly(InputStream is, URLConnection conn) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        if (conn instanceof HttpURLConnection) {
            ((HttpURLConnection) conn).disconnect();
        }
    }

    /**
     * The cast below requires an https URL. Unlike post, read errors are not caught here: the
     * finally block only cleans up, and the IOException reaches the caller.
     */
    public String get() throws IOException {
        String res = "";
        LogWrapper.d("Http get: " + urlString);

        // Send data
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        headify(conn);
        // Connect timeout from resources
        conn.setConnectTimeout( context.getResources().getInteger(R.integer.web_server_timeout));
        ((HttpsURLConnection)conn).setRequestMethod("GET");

        // Get the response
        InputStream is = null;
        try {
            is = conn.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                res += line;
            }
        } finally {
            closeQuietly(is, conn);
        }
        LogWrapper.d("http get response: " + res);

        return res;
    }
}
