/*
 * Reports whether Bluetooth is on for beacon use and lets the user turn it on from a dialog. The
 * dialog's confirm button stores the time in a static field and calls enable on the default
 * adapter. Because switching on takes a moment, getResolutionState reports resolved for one second
 * after that before asking the adapter.
 */
package com.daldaren.android.issuechecks.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;

public class BluetoothEnabledCheck extends AutoUpdatesIssue {

	// Time at which the user last chose to enable Bluetooth
	private static long enabledAt;

	@Override
	public String getTitle() {
		return ContextHelper.get().getString(R.string.bluetooth);
	}

	@Override
	public String getDescription() {
        return featureWillNotWorkWithoutSetting(ContextHelper.get().getString(R.string.beacons),
                ContextHelper.get().getString(R.string.bluetooth));
	}

	@Override
	public int getResolutionState() {
		if (wasEnabledInTheLastSecond()) {
			return RESOLVE_ALREADY_RESOLVED;
		}

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A null default adapter means the device has no Bluetooth, so the check is hidden.
		if (adapter == null) {
			return RESOLVE_GONE;
		}

		return adapter.isEnabled() ? RESOLVE_ALREADY_RESOLVED : RESOLVE_REQUIRED ;
	}

	@Override
	public OnClickListener getOnClickListener(final SIOActivity activity) {
		return new OnClickListener() {

			@TargetApi(Build.VERSION_CODES.ECLAIR)
			@Override
			public void onClick(View v) {
                showEnableDialog(activity, getEnableButtonListener());
			}
		};
	}

	private boolean wasEnabledInTheLastSecond() {
		// With enabledAt at 10,000 ms, a call at 10,500 sees 10,000 > 9,500 and returns true; at
		// 11,200 it sees 10,000 > 10,200 and returns false. The starting value of 0 does not count
		// as recent.
		return enabledAt > System.currentTimeMillis() - 1000;
	}

	private DialogInterface.OnClickListener getEnableButtonListener() {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				enabledAt = System.currentTimeMillis();
				BluetoothAdapter.getDefaultAdapter().enable();
			}
		};
	}

	@Override
	public int getCategory() {
		return CATEGORY_BEACONS;
	}

	@Override
	public boolean isAppLaunchCritical() {
		return true;
	}

}
