/*
 * Foreground service that keeps the location-disabled notification on screen and listens for
 * location provider changes while it runs. onCreate promotes the service with that notification
 * and registers a LocationSettingsHaveChanged receiver for PROVIDERS_CHANGED, and onDestroy
 * unregisters it. That receiver stops this service once the saved geofences have been handled.
 */
package com.daldaren.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.bugsnag.android.Bugsnag;
import com.daldaren.android.helpers.RandomHelper;

public class LocationSettingsDisabledMessage extends Service
{

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /** The service is starting, due to a call to startService() */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service if its process is killed.
        return Service.START_STICKY;
    }

    BroadcastReceiver receiver;

    @Override
    public void onCreate(){


        // The notification id is the current time cast to int.
        startForeground( (int) System.currentTimeMillis(), getNotificationBuilder().build() );
        Bugsnag.leaveBreadcrumb("startForeground - LocationSettingsDisabledMessage");

        IntentFilter intentFilter = new IntentFilter("android.location.PROVIDERS_CHANGED");
        receiver = new LocationSettingsHaveChanged();
        registerReceiver(receiver, intentFilter);

    }

    public NotificationCompat.Builder getNotificationBuilder(){

        Intent intent = new Intent(this, AutoUpdatesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("from_disabled_location", true);

        // A fresh random action and request code keep this PendingIntent distinct from earlier
        // ones, so FLAG_UPDATE_CURRENT does not rewrite the extras of another pending intent.
        intent.setAction(RandomHelper.newString());

        PendingIntent pIntent = PendingIntent.getActivity(this, RandomHelper.newInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return NotificationGenerator.getForegroundNotification(
                this,
                getString(R.string.disabled_item, getString(R.string.geofences)),
                getString(R.string.location_services_must_not_be_turned_off),
                pIntent
        );
    }

    @Override
    public void onDestroy(){
        unregisterReceiver(receiver);
    }
}
