/*
 * Reuses the shared Wi-Fi enabled check in the geofences category and replaces only its
 * description text.
 */
package com.daldaren.android.issuechecks.geofence;

import com.daldaren.android.R;
import com.daldaren.android.issuechecks.base.WifiEnabledCheck;
import com.lordabex.libraries.ContextHelper;

public class WifiEnabledGeofenceCheck extends WifiEnabledCheck {
    @Override
    public int getCategory() {
        return CATEGORY_GEOFENCES;
    }

    @Override
    public String getDescription() {
        // Fills the accuracy-lowered template with two localized names, first the geofences label
        // and then the Wi-Fi label. Swapping their order would swap the two placeholders in the
        // message.
        return ContextHelper.get().getString(R.string.item_accuracy_is_significantly_lowered
                , ContextHelper.get().getString(R.string.geofences)
                , ContextHelper.get().getString(R.string.wifi)
        );
    }
}
