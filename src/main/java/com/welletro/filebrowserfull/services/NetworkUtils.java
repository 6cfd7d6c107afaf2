/*
 * Converts a ConnectivityManager network type into this app's own connection constants.
 */
package com.welletro.filebrowserfull.services;

import android.net.ConnectivityManager;

public class NetworkUtils {

    public static final int CONNECTION_NONE = 0;
    public static final int CONNECTION_WIFI = 1;
    public static final int CONNECTION_MOBILE = 2;
    public static final int CONNECTION_4G = 3;

    /*
     * Maps a ConnectivityManager network type to a connection type.
     */
    public static int getConnectionType(int connectivityManagerConstant) {
        // Only TYPE_MOBILE and TYPE_WIFI are mapped. Every other type gives CONNECTION_NONE, and
        // this method never returns CONNECTION_4G.
        switch (connectivityManagerConstant) {
            case ConnectivityManager.TYPE_MOBILE:
                return CONNECTION_MOBILE;
            case ConnectivityManager.TYPE_WIFI:
                return CONNECTION_WIFI;
            default:
                return CONNECTION_NONE;
        }
    }

}
