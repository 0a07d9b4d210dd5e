package com.daldaren.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

/**
 * Receives the transitions of the fences GeofenceRegistration registered, and hands each one to
 * AutomaticUpdateEventHelper as a "Fence" event keyed by its request id.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            SimpleAmazonLogs.addLog("Geofence event error - " + (event == null ? "no event" : GeofenceStatusCodes.getStatusCodeString(event.getErrorCode())));
            return;
        }

        int transition = event.getGeofenceTransition();
        String entryOrExit;
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            entryOrExit = "entry";
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            entryOrExit = "exit";
        } else {
            return;
        }

        // Enhanced accuracy: a short high-accuracy scan (GetGpsLocation stops itself within 10 s).
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enhance_geofence_accuracy", false)) {
            ContextCompat.startForegroundService(context, new Intent(context, GetGpsLocation.class));
        }

        for (Geofence geofence : event.getTriggeringGeofences()) {
            new AutomaticUpdateEventHelper(context).regionDidTrigger("Fence", entryOrExit, geofence.getRequestId());
        }
    }
}
