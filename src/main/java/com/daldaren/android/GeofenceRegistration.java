package com.daldaren.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers and unregisters company fences with Play services. Transitions arrive at
 * GeofenceTransitionReceiver under the request id "" + fence_id. Each call ends in exactly one of
 * its two listeners, an empty list included.
 */
public class GeofenceRegistration {

    Context context;

    public GeofenceRegistration(Context context) {
        this.context = context;
    }

    private GeofencingClient getGeofencingClient() {
        return LocationServices.getGeofencingClient(context);
    }

    /**
     * The same PendingIntent serves every fence, so the OS keeps one registration for the app.
     */
    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(context, GeofenceTransitionReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * initialTrigger is GeofencingRequest's: 1 reports an entry at once when the device is already
     * inside, 0 reports nothing until the next transition. With location turned off (code 1000)
     * the ids are kept under "geofencesToBeEnabled" for LocationSettingsHaveChanged, and the user
     * is told that location must stay on. The failure listener hears every error.
     */
    public void enableGeofences(List<CompanyFences> fences, int initialTrigger, final OnSuccessListener<Object> onSuccessListener,
                                final OnFailureListener onFailureListener) {
        if (fences.isEmpty()) {
            onSuccessListener.onSuccess(null);
            return;
        }

        final List<String> ids = new ArrayList<>();
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(initialTrigger);
        for (CompanyFences fence : fences) {
            ids.add("" + fence.fence_id);
            builder.addGeofence(new Geofence.Builder()
                    .setRequestId("" + fence.fence_id)
                    .setCircularRegion(fence.lat, fence.lon, fence.radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }

        SimpleAmazonLogs.addLog("Register Geofences with OS - " + ids);
        getGeofencingClient().addGeofences(builder.build(), getGeofencePendingIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        new GeofencesFailedToRegisterBackground(context).removeFromLists(ids);
                        onSuccessListener.onSuccess(result);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        SimpleAmazonLogs.addLog("Register Geofences with OS failed - " + e.getMessage());
                        if (e instanceof ApiException && ((ApiException) e).getStatusCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                            storeGeofencesToBeEnabled(ids);
                            LocationSettingsHaveChanged.showLocationDisabledError(context);
                        }
                        onFailureListener.onFailure(e);
                    }
                });
    }

    /**
     * Unregisters by request id, so a bare fence holding only fence_id is enough.
     */
    public void disableGeofences(List<CompanyFences> fences, OnSuccessListener<Object> onSuccessListener, OnFailureListener onFailureListener) {
        if (fences.isEmpty()) {
            onSuccessListener.onSuccess(null);
            return;
        }

        List<String> ids = new ArrayList<>();
        for (CompanyFences fence : fences) {
            ids.add("" + fence.fence_id);
        }

        SimpleAmazonLogs.addLog("Remove Geofences from OS - " + ids);
        getGeofencingClient().removeGeofences(ids)
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener);
    }

    /**
     * Adds to the ids already waiting, so fences from earlier failed calls are kept.
     */
    private void storeGeofencesToBeEnabled(List<String> ids) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> toBeEnabled = new HashSet<>(preferences.getStringSet("geofencesToBeEnabled", new HashSet<String>()));
        toBeEnabled.addAll(ids);
        preferences.edit().putStringSet("geofencesToBeEnabled", toBeEnabled).commit();
    }
}
