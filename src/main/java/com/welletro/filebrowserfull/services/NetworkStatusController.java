/*
 * Watches connectivity while the service is alive and reports interface changes as
 * CONNECTION_BROADCAST intents carrying a NETWORK_STATUS_CODE extra. The receiver is registered in
 * onCreate and unregistered in onDestroy. On each event it rebuilds the map of connected network
 * types from the system's network list. It reports no interfaces, several interfaces, or a change
 * to a single interface. A static dirty flag is set on the first two outcomes and stays set until
 * cleanDirtyNetwork is called. Static helpers query the active network without needing the
 * service.
 */
package com.welletro.filebrowserfull.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import com.welletro.filebrowserfull.helper.DataBaseHelper;
import com.welletro.filebrowserfull.helper.LogWrapper;

import java.util.HashMap;

public class NetworkStatusController extends Service {

    public static final String NETWORK_STATUS_CODE = "NETWORK_STATUS_CODE";

    public static final int NETWORK_DISABLED = -2;
    public static final int NETWORK_CHANGED = -1;
    public static final int NETWORK_UNCHANGED = 0;

    public static final int NETWORK_MULTIPLE_CONNECTIONS = -3;


    private final Binder binder = new LocalBinder();

    /**
     * Static, so its value is shared across service instances. The receiver sets it on the
     * zero-interface and multiple-interface outcomes, and only cleanDirtyNetwork resets it.
     */
    private static boolean NETWORK_IS_DIRTY = false;

    /**
     * Keyed by ConnectivityManager network type, so each type appears at most once. Connected
     * types are added and types reported as not connected are removed.
     */
    private HashMap<Integer, NetworkInfo.State> connectedInterfaces = new HashMap<Integer, NetworkInfo.State>();

    /**
     * Returns true whenever any active network info exists, even one that is not yet connected.
     * isConnected also requires the network to be connected.
     */
    public static boolean isNetworkAvailable(Context con) {
        ConnectivityManager connectivityManager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    public static String getNetworkStatusAsString(int conStatus) {
        switch (conStatus) {
            case NETWORK_CHANGED:
                return "NETWORK_CHANGED";
            case NETWORK_UNCHANGED:
                return "NETWORK_UNCHANGED";
            case NETWORK_DISABLED:
                return "NETWORK_DISABLED";
            case NETWORK_MULTIPLE_CONNECTIONS:
                return "NETWORK_MULTIPLE_CONNECTIONS";
            default:
                return "UNKNOWN_NETWORK_STATE";
        }
    }

    public class LocalBinder extends Binder {
        public NetworkStatusController getService() {
            return NetworkStatusController.this;
        }
    }

    /**
     * Example: Wi-Fi connects while the map is empty, so it is added, marked changed and reported
     * as NETWORK_CHANGED. Mobile then connects, the map size becomes 2 and
     * NETWORK_MULTIPLE_CONNECTIONS is sent. When Wi-Fi drops, its entry is removed, marked changed
     * and reported as NETWORK_CHANGED again.
     */
    private BroadcastReceiver networkStateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent data) {

            boolean networkHasChanged = false;

            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] networkInfos = mConnectivityManager.getAllNetworkInfo();

            if (networkInfos != null) {

                for (int i = 0; i < networkInfos.length; i++) {

                    if (networkInfos[i].isConnected()) {

                        // A connected interface counts as a change only when the map was empty.
                        // Later connected types are put into the map without setting the flag, and
                        // they are reported through the size checks below.
                        if (connectedInterfaces == null || connectedInterfaces.isEmpty()) {
                            connectedInterfaces.put(networkInfos[i].getType(), networkInfos[i].getState());
                            networkHasChanged = true;
                        }

                        // Refreshes the stored state for a type that is already tracked. For the
                        // first interface it repeats the put made just above.
                        connectedInterfaces.put(networkInfos[i].getType(), networkInfos[i].getState());
                    } else {
                        /* Remove any stale interfaces */
                        if (connectedInterfaces != null) {

                            // Only types that were tracked count as a change when they disconnect,
                            // so untracked disconnected types are ignored.
                            if (connectedInterfaces.containsKey(networkInfos[i].getType())) {
                                LogWrapper.w("Removing stale network interface : " + networkInfos[i].toString());
                                connectedInterfaces.remove(networkInfos[i].getType());
                                networkHasChanged = true;
                            }
                        }
                    }

                }

                // Uses the same action as AutoDiscovery's login broadcasts. Receivers tell the two
                // apart by whether NETWORK_STATUS_CODE or the login stop code is present.
                Intent broadcast = new Intent(AutoDiscovery.CONNECTION_BROADCAST);

                if (connectedInterfaces.size() == 0) {
                    NETWORK_IS_DIRTY = true;
                    LogWrapper.w("There are no connected interfaces.");
                    broadcast.putExtra(NETWORK_STATUS_CODE, NETWORK_DISABLED);
                    // With no interfaces left, every stored computer is also marked offline before
                    // the broadcast.
                    DataBaseHelper.setOfflineAllComputers(getApplicationContext());
                    sendBroadcast(broadcast);

                } else if (connectedInterfaces.size() > 1) {
                    NETWORK_IS_DIRTY = true;
                    LogWrapper.v("The network has multiple connections available. (Active connections: " + connectedInterfaces.size() + ")");
                    broadcast.putExtra(NETWORK_STATUS_CODE, NETWORK_MULTIPLE_CONNECTIONS);
                    sendBroadcast(broadcast);

                } else if (networkHasChanged) {
                    // A single interface with no change sends nothing, so repeated events on a
                    // stable network stay silent.
                    LogWrapper.v("The network has changed. (Active connections: " + connectedInterfaces.size() + ")");
                    broadcast.putExtra(NETWORK_STATUS_CODE, NETWORK_CHANGED);
                    sendBroadcast(broadcast);
                }
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static void cleanDirtyNetwork() {
        NETWORK_IS_DIRTY = false;
    }

     /* Service lifecycle */
    @Override
    public void onCreate() {
        super.onCreate();

        /* Register for network state changes. */
        IntentFilter f = new IntentFilter();
        f.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        f.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        // Listens for both the Wi-Fi state action and the general connectivity change action. The
        // receiver must be unregistered in onDestroy to match this registration.
        registerReceiver(networkStateChangeReceiver, f);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        /* Unregister network state changes. */
        unregisterReceiver(networkStateChangeReceiver);

    }

    /**
     * Stricter than isNetworkAvailable: it returns false when the active network exists but is not
     * connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static boolean isNetworkDirty() {
        return NETWORK_IS_DIRTY;
    }

}
