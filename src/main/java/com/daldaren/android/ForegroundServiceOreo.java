/*
 * Runs as a foreground service that shows the scanning notification as soon as it is created and
 * listens for Wi-Fi state changes. The receiver is created once in onCreate, registered in
 * onStartCommand and unregistered in onDestroy. START_STICKY asks the system to recreate the
 * service after it is killed.
 */
package com.daldaren.android;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.bugsnag.android.Bugsnag;

public class ForegroundServiceOreo extends Service {
    WifiChangeReceiver wifiBroadcast;

    @Override
    public void onCreate() {
        // startForeground is called first thing in onCreate, so the service is in the foreground
        // before any start command arrives.
        startForeground(ForegroundServiceOreoNotification.FOREGROUNDNOTIFICATION_ID,
                ForegroundServiceOreoNotification.getForegroundNotificationBuilder(this).build());
        Bugsnag.leaveBreadcrumb("startForeground - ForegroundServiceOreo");
        wifiBroadcast = new WifiChangeReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IntentFilter networkChange = new IntentFilter("android.net.wifi.STATE_CHANGE");
        registerReceiver(wifiBroadcast, networkChange);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example when the service is destroyed before any start command ran.
            unregisterReceiver(wifiBroadcast);
        } catch (IllegalArgumentException e) {
            // receiver has already been unregistered
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

}
