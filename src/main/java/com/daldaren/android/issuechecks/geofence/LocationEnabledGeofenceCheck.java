/*
 * Treats location as ready for geofences only when location is on and both the GPS and network
 * providers are enabled; otherwise it reports a required issue. Tapping the issue asks the Play
 * Services settings client whether a high-accuracy location request can be met. If that check
 * fails with a ResolvableApiException, the system's in-place resolution dialog is launched. In
 * every other case, success included, the user is sent to the system location settings screen
 * through the inherited fallback starter.
 */
package com.daldaren.android.issuechecks.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.issuechecks.base.LocationEnabledCheck;
import com.lordabex.libraries.ContextHelper;

public class LocationEnabledGeofenceCheck extends LocationEnabledCheck {
    @Override
    public String getDescription() {
        return ContextHelper.get().getString(R.string.make_sure_your_location_settings_are_on);
    }

    @Override
    public int getCategory() {
        return CATEGORY_GEOFENCES;
    }

    @Override
    public int getResolutionState() {
        return isLocationEnabledInHighAccuracyMode()
                ? RESOLVE_ALREADY_RESOLVED
                : RESOLVE_REQUIRED;
    }

    @Override
    public View.OnClickListener getOnClickListener(final SIOActivity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                // A single high-accuracy request makes the settings check test the same mode that
                // isLocationEnabledInHighAccuracyMode demands.
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                builder.addLocationRequest(locationRequest);
                Task<LocationSettingsResponse> locationSettingsResponseTask = LocationServices.getSettingsClient(activity)
                        .checkLocationSettings(builder.build());

                // The settings answer arrives asynchronously, so the click handler returns before
                // either outcome runs.
                locationSettingsResponseTask.addOnCompleteListener(getSettingsTaskOnCompleteListener(activity));
            }
        };
    }

    private OnCompleteListener getSettingsTaskOnCompleteListener(final SIOActivity activity) {
        return new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                // Both a successful check and a failure without a resolution open the settings
                // screen. Only a ResolvableApiException reaches the else branch, which is why the
                // cast there holds.
                if (task.isSuccessful() || !(task.getException() instanceof com.google.android.gms.common.api.ResolvableApiException)) {
                    startActivityWithFallback(activity,
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } else {
                    handleTaskException(activity, (com.google.android.gms.common.api.ResolvableApiException) task.getException());
                }
            }
        };
    }

    private void handleTaskException(SIOActivity activity, com.google.android.gms.common.api.ResolvableApiException e) {
        try {
            // Request code 0 is passed, and any result returns to the activity. If the resolution
            // intent cannot be sent, the catch opens the settings screen instead.
            e.startResolutionForResult(activity, 0);
        } catch (IntentSender.SendIntentException sendEx) {
            startActivityWithFallback(activity,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    private boolean isLocationEnabledInHighAccuracyMode() {
        LocationManager lm = (LocationManager) ContextHelper.get().getSystemService(Context.LOCATION_SERVICE);
        boolean isLocationEnabled = LocationManagerCompat.isLocationEnabled(lm);
        boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkLocationEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // For example, location on and GPS enabled but the network provider off gives false, so
        // the issue stays required.
        return isLocationEnabled && isGPSEnabled && isNetworkLocationEnabled;
    }
}
