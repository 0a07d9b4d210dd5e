/*
 * Reports whether the device's location services are switched on, with the state, texts and
 * settings shortcut read through the overridden accessors. Each state query asks the system
 * afresh, and the click listener sends the user to the system location settings screen.
 */
package com.daldaren.android.issuechecks.base;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.core.location.LocationManagerCompat;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;

public class LocationEnabledCheck extends AutoUpdatesIssue {

	@Override
	public String getTitle() {
		return ContextHelper.get().getString(R.string.location);
	}

	@Override
	public String getDescription() {
		return ContextHelper.get().getString(R.string.location_not_enabled, ContextHelper.get().getString(R.string.automatic_status_updates));
	}

	@Override
	public int getResolutionState() {
		LocationManager lm = (LocationManager) ContextHelper.get().getSystemService(Context.LOCATION_SERVICE);
		// Enabled location maps to already resolved and disabled to required; the compat helper
		// gives one answer across Android versions.
		return LocationManagerCompat.isLocationEnabled(lm) ? RESOLVE_ALREADY_RESOLVED : RESOLVE_REQUIRED;
	}

	@Override
	public OnClickListener getOnClickListener(final SIOActivity activity) {
		return new OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivityWithFallback(activity, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		};
	}

	@Override
	public int getCategory() {
		return CATEGORY_GENERIC;
	}

	@Override
	public boolean isAppLaunchCritical() {
		return true;
	}

}
