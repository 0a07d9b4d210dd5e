/*
 * Reuses TurnOnWifiAutomaticallyCheck unchanged, except for placing its issue in the geofences
 * category.
 */
package com.daldaren.android.issuechecks.geofence;

import com.daldaren.android.issuechecks.base.TurnOnWifiAutomaticallyCheck;

public class TurnOnWifiAutomaticallyGeofenceCheck extends TurnOnWifiAutomaticallyCheck {

    @Override
    public int getCategory() {
        return CATEGORY_GEOFENCES;
    }
}
