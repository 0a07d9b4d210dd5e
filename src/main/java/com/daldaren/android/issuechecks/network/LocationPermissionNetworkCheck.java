/*
 * Files the inherited location-permission check under networks and, below API level O, reports
 * RESOLVE_GONE instead of deferring to the base check's resolution state.
 */
package com.daldaren.android.issuechecks.network;

import android.os.Build;

import com.daldaren.android.issuechecks.base.LocationPermissionCheck;

public class LocationPermissionNetworkCheck extends LocationPermissionCheck {

    @Override public int getResolutionState(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return RESOLVE_GONE;
        } else {
            return super.getResolutionState();
        }
    }

    @Override
    public int getCategory() {
        return CATEGORY_NETWORKS;
    }
}
