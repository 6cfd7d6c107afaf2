/*
 * Receives network status broadcasts and passes the results to an AutoDiscoveryCallback. onReceive
 * first reads a network status code: a changed or disabled network is reported and the method
 * returns, so any Jingle status in that intent is not looked at. For an unchanged or unknown
 * network code, it reads a Jingle status code, provided the device is connected, and sends each
 * code to its callback, sometimes with a relogin. A failed login is passed to a
 * JingleFailedLoginChecker, given the credentials carried in the intent.
 */
package com.welletro.filebrowserfull.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.JingleFailedLoginChecker;
import com.welletro.filebrowserfull.autodiscovery.AutoDiscoveryCallback;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.services.NetworkStatusController;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelWrapper;

public class ServicesNotificationReceiver extends BroadcastReceiver {

    /**
     * Listener that gets every network and Jingle outcome; it is set once in the constructor.
     */
    private final AutoDiscoveryCallback callback;
    /**
     * Context from construction, used for the stored-credential lookup and by the failed-login
     * checker instead of the context passed to onReceive.
     */
    private final Context context;

    public ServicesNotificationReceiver(AutoDiscoveryCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
        LogWrapper.i("Created services notification receiver().");
    }
    
    /**
     * Only a non-empty stored username is checked; no password is looked at.
     */
    public boolean hasGoogleCredentials() {
        String uname = CommonDb.getKeyValueString(context, "Google Username");

        // Make sure that we are logged in
        return StringUtils.isNotEmptyOrNull(uname);
    }

    /**
     * Gives names only to LOGIN_FAILED, LOGOUT_SUCCESS, LOGIN_SUCCESS and JINGLE_NETWORK_FAILED;
     * any other value, for example 42, becomes "Unknown state (42)".
     */
    public final String getJingleString(int status) {

        String value;

        switch (status) {

        case AutoDiscovery.LOGIN_FAILED:
            value = "JINGLE_LOGIN_FAILED";
            break;
        case AutoDiscovery.LOGOUT_SUCCESS:
            value = "JINGLE_LOGOUT_SUCCESS";
            break;
        case AutoDiscovery.LOGIN_SUCCESS:
            value = "JINGLE_LOGIN_SUCCESS";
            break;
        case AutoDiscovery.JINGLE_NETWORK_FAILED:
            value = "JINGLE_NETWORK_FAILED";
            break;
        default:
            value = "Unknown state (" + status + ")";
            break;
        }

        return value;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Bundle.getInt returns 0 when the key is absent, so a broadcast without this extra is
        // handled as status code 0.
        int nc_code = intent.getExtras().getInt(NetworkStatusController.NETWORK_STATUS_CODE);
        // Clear the initialized virtual URIs
        VirtualChannelWrapper.getInstance().clearInitilizedVirtualURI();
        LogWrapper.i("(Receiver) Network status : " + NetworkStatusController.getNetworkStatusAsString(nc_code));

        switch (nc_code) {
        // Both this case and the changed case call cleanDirtyNetwork, so it runs twice on this
        // path.
        case NetworkStatusController.NETWORK_MULTIPLE_CONNECTIONS:
            NetworkStatusController.cleanDirtyNetwork();
            LogWrapper.i("(Receiver) There are multiple active connections (network is probably switching between wifi and mobile.)");
            // fall through: handled as a changed network
        case NetworkStatusController.NETWORK_CHANGED:
            NetworkStatusController.cleanDirtyNetwork();
            
            LogWrapper.i("(Receiver) The network has changed.");
            callback.onNetworkConnected();
            callback.notifyDiscoveredConnection(intent);
            
            // A relogin is tried only when a Google username is stored.
            if(hasGoogleCredentials()) {
                JingleWrapper.getInstance().relogin(context);
            }
            // Returning here skips the Jingle status handling below for this intent.
            return;

        case NetworkStatusController.NETWORK_DISABLED:
            NetworkStatusController.cleanDirtyNetwork();

            LogWrapper.w("(Receiver) The network is disabled (wifi and mobile network are off).");
            callback.onNetworkDisabled();
            callback.notifyDiscoveredConnection(intent);
            return;

        // Unchanged and unknown codes break rather than return, so handling continues to the
        // Jingle status.
        case NetworkStatusController.NETWORK_UNCHANGED:
            LogWrapper.v("(Receiver) The network is unchanged. No further action required.");
            break;
        default:
            LogWrapper.e("(Receiver) Unhandled Network Controller status code: " + nc_code);
            break;
        }

        // As with the network code, a missing extra reads as 0; the default case below skips
        // logging 0 for that reason.
        int jingleStatus = intent.getExtras().getInt(Conf.JINGLE_STOP_CODE);

        // Jingle statuses are dropped while there is no connection, so no callback or relogin
        // fires offline.
        if( !NetworkStatusController.isConnected(context) ) {
            LogWrapper.w("There is no network, ignoring auto discovery updates.");
            return;
        }

        LogWrapper.i("(Receiver) Jingle status : " + AutoDiscovery.getAutoDiscoveryStatusAsString(jingleStatus));


        switch (jingleStatus) {

        // ------------------------------------------------------------------------------------------------------------
        case AutoDiscovery.LOGIN_SUCCESS:
            LogWrapper.v("(Receiver) Jingle login success.");
            callback.onJingleLoginSuccess(intent);
            break;
        
        case AutoDiscovery.GOOGLE_SERVER_FAILED:
            LogWrapper.e("(Receiver) Google server failed, attempting to reconnect.");
            // Here the relogin starts before the callback is told; the network-failed case below
            // does it in the opposite order.
            JingleWrapper.getInstance().relogin(context);
            callback.onGoogleServerFailed(intent);
            break;

            // ------------------------------------------------------------------------------------------------------------
        case AutoDiscovery.LOGOUT_SUCCESS:
            LogWrapper.i("(Receiver) Jingle logout success. This should be handled by the caller and not the receiver.");
            callback.notifyStateChange();
            break;

            // ------------------------------------------------------------------------------------------------------------
        case AutoDiscovery.JINGLE_NETWORK_FAILED:
            LogWrapper.w("(Receiver) Jingle network failed, attempting to reconnect.");

            callback.onJingleNetworkFailed(intent);
            JingleWrapper.getInstance().relogin(context);

            break;

        case AutoDiscovery.INVALID_CREDENTIALS:
            LogWrapper.w("(Receiver) Jingle login failed with invalid credentials.");
            callback.onInvalidCredentials();
            break;
            
        case AutoDiscovery.INVALID_SECOND_FACTOR:
            LogWrapper.w("(Receiver) Jingle login failed, invalid second factor.");
            callback.onInvalidSecondFactor();
            break;
            
        case AutoDiscovery.CAPTCHA_REQUIRED:
            LogWrapper.w("(Receiver) Jingle login failed, captcha required.");
            callback.onCaptchaRequired();
            break;

        case AutoDiscovery.CONNECTION_FAILED:
            LogWrapper.w("(Receiver) Jingle login failed, the sign-in check could not connect.");
            callback.onConnectionFailed();
            break;

        case AutoDiscovery.UNKNOWN_ERROR:
            LogWrapper.w("(Receiver) Jingle login failed, Google answered with another error.");
            // Only the four statuses in getJingleString have names, so unless UNKNOWN_ERROR shares
            // a value with one of them, the callback receives the "Unknown state (n)" form.
            callback.onUnknownError(getJingleString(jingleStatus));
            break;

        case AutoDiscovery.VALID_CREDENTIALS:
            LogWrapper.w("(Receiver) Jingle login failed, though Google accepts the credentials.");
            // VALID_CREDENTIALS is reported as a login failure, since the credentials were
            // accepted but the Jingle login still failed.
            callback.onJingleLoginFailed(intent);
            break;

            // ------------------------------------------------------------------------------------------------------------            
        case AutoDiscovery.LOGIN_FAILED:
            LogWrapper.w("(Receiver) Jingle login failed, attempting to disect reason.");
            handleJingleLoginFailed(intent);
            break;

        default:
            if(jingleStatus != 0) {
                LogWrapper.e("Unhandled Jingle status code: " + jingleStatus);                
            }
            break;
        }
    }
    
    /**
     * Reads the username and password extras from the failing intent and calls start() on a
     * checker built with the receiver's stored context; this method does not wait on or read any
     * result.
     */
    private void handleJingleLoginFailed(Intent intent) {
        
        String username = intent.getExtras().getString("username");
        String password = intent.getExtras().getString("password");
        
        JingleFailedLoginChecker checker = new JingleFailedLoginChecker(context, username, password);
        checker.start();
    }
}
