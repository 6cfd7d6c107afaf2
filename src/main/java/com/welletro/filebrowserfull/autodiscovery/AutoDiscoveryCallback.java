/*
 * Events an activity receives about network state, login outcomes and discovered connections;
 * AutoDiscoveryActivity implements them and hands itself to ServicesNotificationReceiver and
 * JingleWrapper.
 */
package com.welletro.filebrowserfull.autodiscovery;

import android.content.Intent;

public interface AutoDiscoveryCallback {
    void notifyStateChange();

    void onNetworkConnected();

    void onConnectionFailed();

    void onNetworkDisabled();

    void onGoogleServerFailed(Intent intent);

    void onJingleNetworkFailed(Intent intent);

    void onJingleLoginFailed(Intent intent);

    void onJingleLoginSuccess(Intent intent);

    void onJingleLogoutSuccess();

    void onCaptchaRequired();

    void onInvalidCredentials();

    void onInvalidSecondFactor();

    void onUnknownError(String msg);

    void notifyDiscoveredConnection(Intent intent);
}
