/*
 * Reports whether Wi-Fi is switched on and marks the issue as required when it is off. Each state
 * query asks WifiManager afresh, and the click listener opens the system Wi-Fi settings so the
 * user can turn it on.
 */
package com.daldaren.android.issuechecks.base;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;

public class WifiEnabledCheck extends AutoUpdatesIssue {

	@Override
	public String getTitle() {
		return ContextHelper.get().getString(R.string.wifi);
	}

	@Override
	public String getDescription() {
		// Built from two strings: the feature affected and the setting it depends on.
		return featureWillNotWorkWithoutSetting(ContextHelper.get().getString(R.string.automatic_status_updates),
				ContextHelper.get().getString(R.string.wifi));
	}

	@Override
	public int getResolutionState() {
		// The manager is fetched from the application context, as Android advises for this
		// service, so it does not hold on to a shorter-lived context.
		WifiManager wifiManager = (WifiManager) ContextHelper.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled() ? RESOLVE_ALREADY_RESOLVED : RESOLVE_REQUIRED;
	}

	@Override
	public OnClickListener getOnClickListener(final SIOActivity activity) {
		return new OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivityWithFallback(activity, new Intent(Settings.ACTION_WIFI_SETTINGS));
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
