package com.daldaren.android;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of Play services' availability check, answered as on a device that has them
 * (Robolectric has no Play services package). Use with instrumentedPackages
 * "com.google.android.gms.common".
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
