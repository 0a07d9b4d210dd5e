package com.daldaren.android;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Play services' part of GeofencingClient, answered as the service does: with location turned off
 * it fails with 1000 (GEOFENCE_NOT_AVAILABLE), past 100 fences for the app with 1001, otherwise it
 * keeps the fences by request id. Use with instrumentedPackages "com.google.android.gms.location".
 */
@Implements(GeofencingClient.class)
public class ShadowGeofencingClient {

    static final int MAX_GEOFENCES = 100;

    /** Registered request ids and the PendingIntent each transition is sent to. */
    public static final Map<String, PendingIntent> registered = new LinkedHashMap<>();

    @Implementation
    protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isLocationEnabled()) {
            return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
        }
        Map<String, PendingIntent> after = new LinkedHashMap<>(registered);
        for (Geofence geofence : request.getGeofences()) {
            after.put(geofence.getRequestId(), pendingIntent);
        }
        if (after.size() > MAX_GEOFENCES) {
            return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES)));
        }
        registered.putAll(after);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeGeofences(List<String> requestIds) {
        registered.keySet().removeAll(requestIds);
        return Tasks.forResult(null);
    }
}
