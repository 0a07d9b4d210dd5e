/*
 * Reuses the location-enabled check for beacons, changing only its description to name beacons as
 * the affected feature and its category to beacons.
 */
package com.daldaren.android.issuechecks.beacon;

import com.daldaren.android.R;
import com.daldaren.android.issuechecks.base.LocationEnabledCheck;
import com.lordabex.libraries.ContextHelper;

public class LocationEnabledBeaconCheck extends LocationEnabledCheck {

	@Override
	public String getDescription() {
		return ContextHelper.get().getString(R.string.location_not_enabled, ContextHelper.get().getString(R.string.beacons));
	}

	@Override
	public int getCategory() {
		return CATEGORY_BEACONS;
	}
}
