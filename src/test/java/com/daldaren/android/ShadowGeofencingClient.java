package com.daldaren.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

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

import java.util.ArrayList;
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
    static final Map<String, Geofence> fences = new LinkedHashMap<>();

    /**
     * The service's side of a transition (Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT) of a
     * registered fence: its PendingIntent is sent, filled in as GeofencingEvent.fromIntent reads it.
     */
    public static void transition(String requestId, int transition) throws PendingIntent.CanceledException {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fences.get(requestId)).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        Intent fillIn = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
        registered.get(requestId).send(RuntimeEnvironment.getApplication(), 0, fillIn);
    }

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
        for (Geofence geofence : request.getGeofences()) {
            fences.put(geofence.getRequestId(), geofence);
        }
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeGeofences(List<String> requestIds) {
        registered.keySet().removeAll(requestIds);
        return Tasks.forResult(null);
    }
}
