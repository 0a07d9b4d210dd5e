/*
 * Reports the location-setting issue for the networks feature: the description fills the
 * location_not_enabled text with the networks string, and below API level O the check is not
 * evaluated at all.
 */
package com.daldaren.android.issuechecks.network;

import android.os.Build;

import com.daldaren.android.R;
import com.daldaren.android.issuechecks.base.LocationEnabledCheck;
import com.lordabex.libraries.ContextHelper;

public class LocationEnabledNetworkCheck extends LocationEnabledCheck {

    @Override
    public String getDescription() {
        return ContextHelper.get().getString(R.string.location_not_enabled, ContextHelper.get().getString(R.string.networks));
    }

    @Override public int getResolutionState(){
        // Below O the inherited location check is skipped and reported as RESOLVE_GONE.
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
