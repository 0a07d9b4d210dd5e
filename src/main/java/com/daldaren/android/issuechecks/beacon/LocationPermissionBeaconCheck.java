/*
 * The same location permission check, filed under the beacons category instead of the generic one.
 */
package com.daldaren.android.issuechecks.beacon;

import com.daldaren.android.issuechecks.base.LocationPermissionCheck;

public class LocationPermissionBeaconCheck extends LocationPermissionCheck {

    @Override
    public int getCategory() {
        return CATEGORY_BEACONS;
    }
}
