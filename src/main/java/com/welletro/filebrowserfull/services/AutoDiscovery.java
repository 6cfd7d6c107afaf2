/*
 * Runs as a bound service that turns login, logout, network and message events into in-app
 * broadcasts, and keeps a shared map of online remote devices. Callers reach the instance through
 * LocalBinder and report events to statusNotification, xmppReturn and presenceNotification. Each
 * of these methods ends in a sendBroadcast call or an update to the static PresenceMap, which
 * other classes read through getPresenceMap. The map is created in onCreate and cleared on logout
 * and in onDestroy. The native library is loaded when the class is first used, before any native
 * method can be called.
 */
package com.welletro.filebrowserfull.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.cloud.PocketCloudSession;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.DataBaseHelper;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.helper.PresenceMap;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.json.JsonCommand;
import com.welletro.filebrowserfull.secure.Crypto;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelWrapper;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannels;

public class AutoDiscovery extends Service {

    /* Intent broadcast names */
    public final static String PRESENCE_BROADCAST = "com.welletro.filebrowserfull.services.jingleservice.presence";
    public final static String FILEBROWSER_RESULT_BROADCAST = "com.welletro.filebrowserfull.services.jingleservice.filebrowser";
    public final static String CONNECTION_BROADCAST = "com.welletro.filebrowserfull.services.jingleservice.connection";
    public final static String SEARCH_RESULT_BROADCAST = "com.welletro.filebrowserfull.services.jingleservice.search";
    public final static String XAUTH_HEADER_BROADCAST = "com.welletro.filebrowserfull.services.jingleservice.xauth";
    /**
     * Passed as the receiver permission when the authorization token is broadcast, so only
     * receivers holding this permission get that intent.
     */
    public final static String XAUTH_HEADER_PERMISSION = "com.welletro.filebrowserfull.permission.XAUTH";

    /* AutoDiscovery main return codes */
    public final static int LOGIN_SUCCESS = 0;
    /**
     * statusNotification has its own branches for only five states: LOGIN_SUCCESS, LOGIN_FAILED,
     * LOGOUT_SUCCESS, JINGLE_NETWORK_FAILED and GOOGLE_SERVER_FAILED. INVALID_CREDENTIALS,
     * INVALID_SECOND_FACTOR, CAPTCHA_REQUIRED and CONNECTION_FAILED fall to its default branch,
     * which only logs.
     */
    public final static int LOGIN_FAILED = -2;
    public final static int LOGOUT_SUCCESS = -1;
    public final static int INVALID_CREDENTIALS = -52;
    public final static int INVALID_SECOND_FACTOR = -51;
    public final static int CAPTCHA_REQUIRED = -50;
    public final static int CONNECTION_FAILED = -54;
    /**
     * Extra keys that carry the attempted username and password on the login-failed broadcast.
     */
    public static final String PASSWORD = "password";
    public static final String USERNAME = "username";

    public final static String LOCALHOST = "127.0.0.1";
    public static final int GOOGLE_SERVER_FAILED = 3;
    public static final int JINGLE_NETWORK_FAILED = 7;

    private final Binder binder = new LocalBinder();
    private final Handler handler = new Handler();

    public static final int VALID_CREDENTIALS = -56;
    public static final int UNKNOWN_ERROR = -55;

    /**
     * Static and shared by every caller of getPresenceMap. It is null until onCreate runs, so
     * reads made before the service is created get null.
     */
    private static PresenceMap presenceMap;
    public static int CAN_EXIT = 0;
    public static final int RDP_CONNECTION = 0;
    public static final int VNC_CONNECTION = 1;

    static {
        // Runs once when the class is initialised, so the native cacheJingleServiceRef is linked
        // before onCreate calls it.
        System.loadLibrary("wyse");
    }

    public class LocalBinder extends Binder {
        public AutoDiscovery getService() {
            return AutoDiscovery.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogWrapper.v("Auto Discovery Service created.");
        // The map is assigned before the native call, so presenceNotification finds it set if it
        // is invoked after creation.
        presenceMap = new PresenceMap(this);
        cacheJingleServiceRef();
    }

    @Override
    public void onDestroy() {
        presenceMap.clear();
        LogWrapper.v("Auto Discovery Service destroyed.");
        super.onDestroy();
    }

    /**
     * Each value is encrypted separately and written under its own key. Any exception from
     * encryption or storage is logged and swallowed, so a failed save does not stop the
     * login-success broadcast that follows.
     */
    public void saveCredentials(String username, String password) {
        try {

            CommonDb.setKeyValueString(getApplicationContext(), "Google Username",
                    Crypto.encrypt(username));

            CommonDb.setKeyValueString(getApplicationContext(), "Google Password",
                    Crypto.encrypt(password));
        } catch (Exception e) {
            LogWrapper.e("Failed to save credentials.", e);
        }
    }

    /**
     * Virtual channel URIs are cleared and the session is told that auth changed, with null data,
     * before the switch. This happens for every state, even ones that only reach the default
     * branch. Each handled state puts a message and title string resource on the
     * CONNECTION_BROADCAST intent, which already carries the state under JINGLE_STOP_CODE, and
     * sends it.
     */
    public final void statusNotification(int discoveryState, String username, String password) {
        Intent broadcast = new Intent(CONNECTION_BROADCAST);
        broadcast.putExtra(Conf.JINGLE_STOP_CODE, discoveryState);
        LogWrapper.v("AutoDiscovery status: " + discoveryState);

        /* Clear the cached virtual channel URIs. */
        VirtualChannelWrapper.getInstance().clearInitilizedVirtualURI();

        /* Notify the PocketCloudSession. */
        PocketCloudSession.getInstance().notifyAuthStateChanged(null);

        // Logout, network failure and server failure all mark every stored computer offline. A
        // failed login instead clears the stored credentials and the auto-discovered connections.
        switch (discoveryState) {
            case LOGOUT_SUCCESS:
                presenceMap.clear();
                LogWrapper.v("Jingle logout successful.");
                DataBaseHelper.setOfflineAllComputers(getApplicationContext());
                broadcast.putExtra(Conf.JINGLE_MESSAGE, R.string.jingle_logout_success);
                broadcast.putExtra(Conf.JINGLE_MESSAGE_TITLE, R.string.jingle_logout_success_t);
                sendBroadcast(broadcast);
                break;
            case LOGIN_SUCCESS:
                LogWrapper.v("Jingle login successful.");
                saveCredentials(username, password);
                broadcast.putExtra(Conf.JINGLE_MESSAGE, R.string.jingle_login_success);
                broadcast.putExtra(Conf.JINGLE_MESSAGE_TITLE, R.string.jingle_login_success_t);
                sendBroadcast(broadcast);
                // Saved credentials are written before this, and the session is started only for
                // the file-browser product.
                if (AppUtils.isFileBrowserProduct()) {
                    PocketCloudSession.getInstance().startSession();
                }
                break;
            case LOGIN_FAILED:
                LogWrapper.w("Jingle login failed.");
                DataBaseHelper.clearCredentials(getApplicationContext());
                DataBaseHelper.clearAllAutoDicoveryConnections(getApplicationContext());
                broadcast.putExtra(Conf.JINGLE_MESSAGE, R.string.jingle_login_failed);
                broadcast.putExtra(Conf.JINGLE_MESSAGE_TITLE, R.string.jingle_login_failed_t);
                broadcast.putExtra(USERNAME, username);
                broadcast.putExtra(PASSWORD, password);
                // This is the only branch here that limits delivery to this app's own package,
                // because this intent carries the username and password extras.
                broadcast.setPackage(getPackageName());
                sendBroadcast(broadcast);
                break;
            case JINGLE_NETWORK_FAILED:
                LogWrapper.w("Network connection failed, Jingle Status: " + JingleWrapper.getInstance().getStatusString());
                DataBaseHelper.setOfflineAllComputers(getApplicationContext());
                broadcast.putExtra(Conf.JINGLE_MESSAGE, R.string.no_internet_connection);
                broadcast.putExtra(Conf.JINGLE_MESSAGE_TITLE, R.string.connection_problem);
                sendBroadcast(broadcast);
                break;
            case GOOGLE_SERVER_FAILED:
                LogWrapper.w("Google server connection failed.");
                DataBaseHelper.setOfflineAllComputers(getApplicationContext());
                broadcast.putExtra(Conf.JINGLE_MESSAGE, R.string.connection_problem);
                broadcast.putExtra(Conf.JINGLE_MESSAGE_TITLE, R.string.no_google_server);
                sendBroadcast(broadcast);
                break;
            // No broadcast is sent for unhandled states, so listeners hear nothing from this call
            // apart from the side effects that ran before the switch.
            default:
                LogWrapper.e("An unhandled AutoDiscovery state occured: " + discoveryState);
        }

    }

    /**
     * Parses the message as a JsonCommand and branches on its command id. An access-token command
     * updates the session's auth state and is rebroadcast behind both a package and a permission
     * restriction. Every other command is forwarded raw as a file-browser result, tagged with the
     * sender URI.
     */
    public final void xmppReturn(String recipient, String message) {
        JsonCommand jc = new JsonCommand(message);
        switch (jc.getCmdId()) {
            /* Authorization token from the PocketCloud web service. */
            case VirtualChannels.XACTO_XAUTH_ACCESS_TOKEN:

                Intent xauthBroadcast;

                LogWrapper.i("Received authorization token from PocketCloud web service.");
                LogWrapper.v("Debug: uri: "+recipient);
                LogWrapper.v("Debug: jid: "+JingleWrapper.getInstance().getLoginJID());
                PocketCloudSession.getInstance().notifyAuthStateChanged(jc.getData());
                xauthBroadcast = new Intent(XAUTH_HEADER_BROADCAST);
                xauthBroadcast.setPackage(getPackageName());
                xauthBroadcast.putExtra("XAUTH_BODY", message);
                xauthBroadcast.putExtra("XAUTH_JID", recipient);
                sendBroadcast(xauthBroadcast, XAUTH_HEADER_PERMISSION);
                break;

            default:
                // The full, unparsed message is forwarded, so receivers do their own parsing of
                // the file list.
                Intent filebrowserBroadcast = new Intent(FILEBROWSER_RESULT_BROADCAST);
                filebrowserBroadcast.putExtra("FILE_BROWSER_RETUNED_FILES", message);
                filebrowserBroadcast.putExtra(Conf.JINGE_REMOTE_MACHINE_URI, recipient);
                filebrowserBroadcast.setPackage(getPackageName());
                sendBroadcast(filebrowserBroadcast);
        }


    }

    /**
     * Synchronized so that concurrent presence reports update the shared map one at a time. A
     * report that contains "online" but neither "mac" nor "win" is dropped before any parsing.
     */
    public final synchronized void presenceNotification(String uri, String presence) {

        /* Discard invalid presence. */
        if (StringUtils.isEmptyOrNull(presence)) {
            LogWrapper.e("Invalid presence message, discarding.");
            return;
        }

        /*
         * Discarding presence messages from old companions.
         */
        if (!(presence.contains("mac") || presence.contains("win")) && presence.contains("online")) {
            // Reached for reports such as "online,x". "offline" does not contain "online", so
            // offline reports from any companion still get through to the removal branch below.
            LogWrapper.w("This companion is too old, discarding it!");
            LogWrapper.w("DISCARDED[" + uri + ", " + presence + "]");
            return;
        }

        LogWrapper.i("(autodiscovery) Presence: " + presence + " Uri: " + uri);

        try {
            // Splits the report on commas and trims each field, so "online , win" becomes
            // ["online", "win"]. The first field alone decides whether the device is added or
            // removed.
            String[] s = presence.split(",");
            for (int i = 0; i < s.length; i++) {
                if (s[i] != null) {
                    s[i] = s[i].trim();
                }
            }

            // split drops trailing empty strings, so a report of just "," yields a zero-length
            // array and lands here.
            if (s.length < 1) {
                LogWrapper.w("Bogus presence, how did we get this!?");
            } else if (isOnline(s[0])) {
                // The whole trimmed field array is stored together with the URI.
                presenceMap.put(s, uri);
            } else {
                LogWrapper.i("Attempting to remove offline device with uri " + uri);
                presenceMap.removeUID(uri);
            }

        } catch (Exception e) {
            LogWrapper.e("(autodiscovery) Failed to send precense notification in autodiscovery.", e);
        }

    }

    /**
     * Any non-empty value other than exactly "offline" counts as online, so "away" adds the device
     * to the map.
     */
    private boolean isOnline(String msg) {
        return (!StringUtils.isEmptyOrNull(msg) && !msg.equals("offline"));
    }

    /**
     * Used for logging. CONNECTION_FAILED, VALID_CREDENTIALS and UNKNOWN_ERROR have no case here
     * and fall into the default text, for example "unhandled auto discovery state (-54)".
     */
    public static String getAutoDiscoveryStatusAsString(int discoveryState) {
        switch (discoveryState) {
            case LOGIN_SUCCESS:
                return "JINGLE_LOGIN_SUCESS";
            case LOGIN_FAILED:
                return "JINGLE_LOGIN_FAILED";
            case INVALID_CREDENTIALS:
                return "INVALID_CREDENTIALS";
            case LOGOUT_SUCCESS:
                return "JINGLE_LOGOUT_SUCCESS";
            case GOOGLE_SERVER_FAILED:
                return "GOOGLE_SERVER_FAILED";
            case INVALID_SECOND_FACTOR:
                return "INVALID_SECOND_FACTOR";
            case CAPTCHA_REQUIRED:
                return "CAPTCHA_REQUIRED";
            case JINGLE_NETWORK_FAILED:
                return "NETWORK_FAILED";
            default:
                return "unhandled auto discovery state (" + discoveryState + ")";
        }
    }

    /*
     * JNI native bridge functions.
     */
    public native int cacheJingleServiceRef();

    public static PresenceMap getPresenceMap() {
        return presenceMap;
    }

}
