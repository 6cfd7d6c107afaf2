package com.welletro.filebrowserfull.helper;

import com.welletro.filebrowserfull.utils.StringUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

/**
 * HTTP requests of the licence, update and time servers (and of connection files read from a
 * URL), with the Apache client the rest of the app uses.
 */
public final class HttpHelper {

    private HttpHelper() {
    }

    /**
     * A null body sends a GET, otherwise the body is POSTed as application/json in UTF-8. With
     * ssl the client speaks https only, as JingleFailedLoginChecker's does; certificates are
     * always verified.
     */
    public static HttpResponse makeJsonRequest(String url, String jsonBody, boolean ssl) throws IOException {
        DefaultHttpClient client = new DefaultHttpClient();
        if (ssl) {
            SchemeRegistry registry = new SchemeRegistry();
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            registry.register(new Scheme("https", socketFactory, 443));
            client = new DefaultHttpClient(new SingleClientConnManager(client.getParams(), registry), client.getParams());
        }
        HttpUriRequest request;
        if (jsonBody == null) {
            request = new HttpGet(url);
        } else {
            HttpPost post = new HttpPost(url);
            StringEntity entity = new StringEntity(jsonBody, "UTF-8");
            entity.setContentType("application/json");
            post.setEntity(entity);
            request = post;
        }
        LogWrapper.d("Http " + request.getMethod() + ": " + url);
        try {
            return client.execute(request);
        } catch (IllegalArgumentException e) {
            // A malformed URL or one whose scheme the client does not speak.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * The body of the response, or null when there is no response or no body.
     */
    public static String HttpResponseToString(HttpResponse response) throws IOException {
        if (response == null) {
            return null;
        }
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return null;
        }
        return StringUtils.inputStreamToString(entity.getContent());
    }
}
