package com.welletro.filebrowserfull.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.accounts.DynamicHost;
import com.welletro.filebrowserfull.accounts.MD5Digest;
import com.welletro.filebrowserfull.accounts.XAuthForm;
import com.welletro.filebrowserfull.accounts.XAuthHeader;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.json.JSONFile;
import com.welletro.filebrowserfull.licensing.AuthorizedActivity;
import com.welletro.filebrowserfull.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the web service's shared files. The session is authorized by an XAuth token: startSession
 * asks the service for one, and the service sends it over XMPP, which reaches
 * notifyAuthStateChanged. Results and errors go to the registered SessionListeners, on the main
 * thread; HTTP errors carry the status code (see XAErrorCodes), -1 when the reply is not HTTP.
 */
public class PocketCloudSession {

    // Paths below the cloud url that DynamicHost.getXacto() names.
    private static final String SHARED_FILES = "/files/shared";
    private static final String DIRECT_LINK = "/files/link";

    private static PocketCloudSession INSTANCE = null;

    private final Hashtable<String, SessionListener> listeners = new Hashtable<String, SessionListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Null until a token arrives, and again after every change of the Jingle state. */
    private volatile XAuthHeader header = null;

    public static synchronized PocketCloudSession getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PocketCloudSession();
        }
        return INSTANCE;
    }

    public void registerCallback(String name, SessionListener listener) {
        listeners.put(name, listener);
    }

    public void unregisterCallback(String name) {
        listeners.remove(name);
    }

    public boolean isAuthorized() {
        XAuthHeader current = header;
        return current != null && !current.isExpired();
    }

    /**
     * Drops the current token and asks the service for a new one, signed with the hash key. The
     * token itself comes back later through notifyAuthStateChanged.
     */
    public void startSession() {
        header = null;
        new Thread("PocketCloudSession") {
            @Override
            public void run() {
                Context context = AuthorizedActivity.getMainApplicationContext();
                String fullJid = JingleWrapper.getInstance().getLoginJID();
                if (fullJid == null) {
                    LogWrapper.w("Not signed in, no cloud session.");
                    notifyException();
                    return;
                }
                try {
                    XAuthForm xauth = new XAuthForm(context.getString(R.string.api_key), fullJid,
                            MD5Digest.hexDigest(fullJid + context.getString(R.string.hash_key)));
                    Pair<Integer, String> reply = request("POST", cloudUrl() + context.getString(R.string.xauth_token_url),
                            "application/json", xauth.toString().getBytes("UTF-8"));
                    if (reply.first != HttpURLConnection.HTTP_OK) {
                        notifyHTTPError(reply.first);
                    }
                } catch (Exception e) {
                    LogWrapper.exception(e);
                    notifyException();
                }
            }
        }.start();
    }

    /**
     * @param data the token message, JSON {"token":..., "expire": milliseconds}; null when the
     *             Jingle state changed, which ends the session.
     */
    public void notifyAuthStateChanged(String data) {
        if (data == null) {
            header = null;
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            Context context = AuthorizedActivity.getMainApplicationContext();
            header = new XAuthHeader(context.getString(R.string.api_key), json.getString("token"),
                    JingleWrapper.getInstance().getLoginJID(), "" + json.getLong("expire"));
        } catch (JSONException e) {
            LogWrapper.e("Malformed authorization token.", e);
            return;
        }
        notifyListeners(new Event() {
            public void send(SessionListener listener) {
                listener.onAuthenticated();
            }
        });
    }

    /**
     * One page of the account's shared files; empty when the request fails (the listeners are
     * told why). Runs on the caller's thread.
     */
    public List<SharedFile> getSharedFiles(int offset, int count) {
        List<SharedFile> files = new ArrayList<SharedFile>();
        try {
            Pair<Integer, String> reply = request("GET", cloudUrl() + SHARED_FILES + "?offset=" + offset + "&count=" + count, null, null);
            if (reply.first != HttpURLConnection.HTTP_OK) {
                notifyHTTPError(reply.first);
                return files;
            }
            JSONArray array = new JSONObject(reply.second).getJSONArray("files");
            for (int i = 0; i < array.length(); i++) {
                files.add(new SharedFile(array.getJSONObject(i).toString()));
            }
        } catch (Exception e) {
            LogWrapper.exception(e);
            notifyException();
        }
        return files;
    }

    /**
     * Asks for the address the shared file downloads from; it reaches onReceiveLink. Runs on the
     * caller's thread.
     */
    public void getDirectLink(SharedFile file) {
        try {
            Pair<Integer, String> reply = request("GET", cloudUrl() + DIRECT_LINK + fileQuery(file.getCompanionKey(), file.getPath()), null, null);
            notifyLink(reply);
        } catch (Exception e) {
            LogWrapper.exception(e);
            notifyException();
        }
    }

    /**
     * Runs on the caller's thread; success reaches onTransactionComplete.
     */
    public void stopSharingFile(SharedFile file) {
        file.flagForDeletion();
        try {
            Pair<Integer, String> reply = request("DELETE", cloudUrl() + SHARED_FILES + fileQuery(file.getCompanionKey(), file.getPath()), null, null);
            notifyDone(reply.first);
        } catch (Exception e) {
            LogWrapper.exception(e);
            notifyException();
        }
    }

    /**
     * Shares a file: a link to it on its computer, or with cloud a copy kept by the service. The
     * link reaches onReceiveLink; when the service waits for this device to send the copy, the
     * upload address comes with it (see uploadFile).
     */
    public void shareFile(final JSONFile file, final boolean cloud) {
        new Thread("PocketCloudShare") {
            @Override
            public void run() {
                try {
                    JSONObject share = new JSONObject();
                    share.put("companionKey", file.getUri());
                    share.put("path", file.getFullPath());
                    share.put("fileSize", file.getFS());
                    share.put("cloud", cloud);
                    notifyLink(request("POST", cloudUrl() + SHARED_FILES, "application/json", share.toString().getBytes("UTF-8")));
                } catch (Exception e) {
                    LogWrapper.exception(e);
                    notifyException();
                }
            }
        }.start();
    }

    /**
     * Sends the file at localPath on this device to the upload address of its cloud copy, on a
     * thread of its own; success reaches onTransactionComplete.
     */
    public void uploadFile(final String fileName, final String localPath, final String uploadUrl) {
        new Thread("PocketCloudUpload") {
            @Override
            public void run() {
                try {
                    LogWrapper.i("Uploading " + fileName + " to the cloud.");
                    InputStream in = new FileInputStream(localPath);
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            data.write(buffer, 0, count);
                        }
                    } finally {
                        in.close();
                    }
                    notifyDone(request("POST", uploadUrl, "application/octet-stream", data.toByteArray()).first);
                } catch (Exception e) {
                    LogWrapper.exception(e);
                    notifyException();
                }
            }
        }.start();
    }

    private String cloudUrl() throws JSONException {
        return new JSONObject(DynamicHost.getXacto()).getString("url");
    }

    private static String fileQuery(String companionKey, String path) throws IOException {
        return "?companionKey=" + URLEncoder.encode(companionKey, "UTF-8") + "&path=" + URLEncoder.encode(path, "UTF-8");
    }

    /**
     * One request with the session's XAuth headers; returns the status code and the body (of the
     * error reply too).
     */
    private Pair<Integer, String> request(String method, String url, String contentType, byte[] body) throws IOException {
        LogWrapper.d("Http " + method + ": " + url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(AuthorizedActivity.getMainApplicationContext().getResources().getInteger(R.integer.web_server_timeout));
            conn.setRequestMethod(method);
            XAuthHeader current = header;
            if (current != null) {
                for (Pair<String, String> param : current.params) {
                    conn.addRequestProperty(param.first, param.second);
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new Pair<Integer, String>(code, in == null ? "" : StringUtils.inputStreamToString(in));
        } finally {
            conn.disconnect();
        }
    }

    private void notifyLink(Pair<Integer, String> reply) throws JSONException {
        if (reply.first != HttpURLConnection.HTTP_OK) {
            notifyHTTPError(reply.first);
            return;
        }
        final JSONObject link = new JSONObject(reply.second);
        notifyListeners(new Event() {
            public void send(SessionListener listener) {
                listener.onReceiveLink(link.optBoolean("cloud"), link.optInt("fileState"),
                        link.optString("url"), link.optString("uploadUrl", null));
            }
        });
    }

    private void notifyDone(int code) {
        if (code != HttpURLConnection.HTTP_OK) {
            notifyHTTPError(code);
            return;
        }
        notifyListeners(new Event() {
            public void send(SessionListener listener) {
                listener.onTransactionComplete();
            }
        });
    }

    private void notifyHTTPError(final int code) {
        LogWrapper.w("Cloud request failed with HTTP " + code);
        notifyListeners(new Event() {
            public void send(SessionListener listener) {
                listener.onHTTPError(code);
            }
        });
    }

    private void notifyException() {
        notifyListeners(new Event() {
            public void send(SessionListener listener) {
                listener.onException();
            }
        });
    }

    private interface Event {
        void send(SessionListener listener);
    }

    /** Sends the event to every listener registered now, on the main thread. */
    private void notifyListeners(final Event event) {
        for (final SessionListener listener : new ArrayList<SessionListener>(listeners.values())) {
            handler.post(new Runnable() {
                public void run() {
                    event.send(listener);
                }
            });
        }
    }
}
