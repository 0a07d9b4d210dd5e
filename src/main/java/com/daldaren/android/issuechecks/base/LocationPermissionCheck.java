/*
 * Reports whether the app holds the location permissions it needs, which differ by Android
 * version. getResolutionState picks a branch by SDK level, the static helpers query each
 * permission through the global context, and the click listener opens LocationPermissionActivity
 * so the user can grant them. Because the helpers are public static, other code can test
 * permissions without an instance.
 */
package com.daldaren.android.issuechecks.base;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.core.content.ContextCompat;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.activities.settings.LocationPermissionActivity;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;

public class LocationPermissionCheck extends AutoUpdatesIssue {

	@Override
	public String getTitle() {
		return ContextHelper.get().getString(R.string.background_location_permission);
	}

	@Override
	public String getDescription() {
		return ContextHelper.get().getString(R.string.background_location_permission_explanation1);
	}

	@Override
	public int getResolutionState() {
		// Below Marshmallow, permissions are granted at install, so the check disappears; from
		// Marshmallow to Pie only fine and coarse location are needed; from Q on, background
		// location is needed as well.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return RESOLVE_GONE;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return hasBasicLocationPermission() ? RESOLVE_ALREADY_RESOLVED : RESOLVE_REQUIRED;
		} else {
			return getResolutionPostQ();
		}
	}

	@Override
	public OnClickListener getOnClickListener(final SIOActivity activity) {
		return new OnClickListener() {

			@Override
			public void onClick(View view) {
				activity.startActivity(new Intent(activity, LocationPermissionActivity.class));
			}
		};
	}

	@TargetApi(Build.VERSION_CODES.Q)
	private int getResolutionPostQ() {
		return hasBasicLocationPermission() && hasBackgroundLocationPermission() ? RESOLVE_ALREADY_RESOLVED : RESOLVE_REQUIRED;
	}

	@TargetApi(Build.VERSION_CODES.Q)
	public static boolean hasBackgroundLocationPermission() {
		// Before Q there is no separate background permission, so it counts as granted, and the
		// Q-only permission constant is never checked on older devices.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return true;

		return ContextCompat.checkSelfPermission(ContextHelper.get(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasBasicLocationPermission() {
        int fineLocationPermission = ContextCompat.checkSelfPermission(ContextHelper.get(), Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(ContextHelper.get(), Manifest.permission.ACCESS_COARSE_LOCATION);

        // Both fine and coarse must be granted; either one missing yields false.
        return fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED;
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
