/*
 * Flags a Bluetooth issue on devices below Nougat and hides it from Nougat on, filed under the
 * beacons category. The state depends only on the SDK level, so on older devices it always shows
 * as required; the click listener opens the Bluetooth settings.
 */
package com.daldaren.android.issuechecks.beacon;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;

public class AndroidBluetoothBugCheck extends AutoUpdatesIssue {

	@Override
	public String getTitle() {
		return ContextHelper.get().getString(R.string.bluetooth);
	}

	@Override
	public String getDescription() {
		return ContextHelper.get().getString(R.string.beacon_dying_issue);
	}

	@Override
	public int getResolutionState() {
		// For example, API 23 gives RESOLVE_REQUIRED, while API 24 and above give RESOLVE_GONE.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? RESOLVE_GONE : RESOLVE_REQUIRED;
	}

	@Override
	public OnClickListener getOnClickListener(final SIOActivity activity) {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityWithFallback(activity, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
			}
		};
	}

	@Override
	public int getCategory() {
		return CATEGORY_BEACONS;
	}

	@Override
	public boolean isAppLaunchCritical() {
		return false;
	}
}
