/*
 * Suggests a Wi-Fi setting change on devices running Oreo or later and hides itself on older ones.
 * The state depends only on the SDK level, not on any device setting, so once shown it stays
 * recommended; clicking opens the Wi-Fi IP settings screen through startActivityWithFallback.
 */
package com.daldaren.android.issuechecks.base;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;

public class TurnOnWifiAutomaticallyCheck extends AutoUpdatesIssue {

	@Override
	public String getTitle() {
		return ContextHelper.get().getString(R.string.turn_on_wifi_automatically);
	}

	@Override
	public String getDescription() {
		return ContextHelper.get().getString(R.string.power_saving_mode_desc, ContextHelper.get().getString(R.string.notification_enabled));
	}

	@Override
	public int getResolutionState() {
		// Starts as RESOLVE_GONE and is raised to RESOLVE_RECOMMENDED only for API 26 and up.
		int actionLink = RESOLVE_GONE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			actionLink = RESOLVE_RECOMMENDED;
		}
		return actionLink;
	}

	@Override
	public OnClickListener getOnClickListener(final SIOActivity activity) {
		return new OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivityWithFallback(activity, new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
			}
		};
	}

	@Override
	public int getCategory() {
		return CATEGORY_GENERIC;
	}

	@Override
	public boolean isAppLaunchCritical() {
		return false;
	}

}
