/*
 * Reuses the shared location permission check unchanged, except that the issue is filed under the
 * geofences category.
 */
package com.daldaren.android.issuechecks.geofence;

import com.daldaren.android.issuechecks.base.LocationPermissionCheck;

public class LocationPermissionGeofenceCheck extends LocationPermissionCheck {
    @Override
    public int getCategory() {
        return CATEGORY_GEOFENCES;
    }
}
