/*
 * Bound service that starts a CheckUpdates task, passing itself, when it is created. It exposes
 * sendMessage to broadcast UPDATE_BROADCAST and stop itself.
 */
package com.welletro.filebrowserfull.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welletro.filebrowserfull.asynctask.CheckUpdates;

public class UpdateCheckerService extends Service {

    private final Binder binder = new LocalBinder();

    private Intent versionBroadcast;

    public final static String UPDATE_BROADCAST = "com.welletro.filebrowserfull.services.updatecheckerservice";

    public class LocalBinder extends Binder {

        public UpdateCheckerService getService() {
            return UpdateCheckerService.this;
        }

    }

    public UpdateCheckerService() {
        // Built once per instance with no extras, so every sendMessage call sends the same bare
        // action.
        versionBroadcast = new Intent(UPDATE_BROADCAST);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // execute() starts the task on creation, so each new service instance begins a fresh
        // check.
        new CheckUpdates(this).execute();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Sends the broadcast and stops the service, so each started instance sends at most one useful
     * notice before it shuts down.
     */
    public void sendMessage() {
        sendBroadcast(versionBroadcast);
        stopSelf();
    }

}
