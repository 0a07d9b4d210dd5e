/*
 * Base screen for one selected location that holds the views subclasses drive. It never sets a
 * content view itself, so a subclass must do that before calling initScreen, setScanningViews or
 * setupMasterSwitch, which look the views up by id. The master switch row toggles through
 * enableItemOnClick, and finishAndRefreshList closes the screen with a result code for the caller.
 */
package com.daldaren.android.activities;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.views.LocationStatusInformationView;
import com.skyfishjy.library.RippleBackground;

public class SelectedLocationActivity extends SIOActivity {
	public RippleBackground rippleBackground;
	public View connectionSuccess;
	public View connectionFailed;
	public View scanCompletedView;
	public LocationStatusInformationView entryStatusInformation;
	public LocationStatusInformationView exitStatusInformation;
	public SwitchCompat masterSwitch;

	/**
	 * The code is delivered to the activity that started this one for a result, so the caller can
	 * decide whether to reload its list.
	 */
	public void finishAndRefreshList(int result) {
		setResult(result);

		finish();
	}

	public void initScreen() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		entryStatusInformation = this.findViewById(R.id.entryStatusInformation);
		exitStatusInformation = this.findViewById(R.id.exitStatusInformation);
	}

	public void setScanningViews() {
		rippleBackground = this.findViewById(R.id.ripple);
		connectionFailed = this.findViewById(R.id.scanConnectionFailure);
		connectionSuccess = this.findViewById(R.id.scanConnectionSuccess);
		scanCompletedView = this.findViewById(R.id.scanComplete);
	}

	/**
	 * Must run before enableItemOnClick, which uses masterSwitch without a null check.
	 */
	public void setupMasterSwitch(String actionText, boolean isChecked, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
		((TextView) this.findViewById(R.id.enablethis)).setText(actionText);

		masterSwitch = this.findViewById(R.id.switchView);
		masterSwitch.setChecked(isChecked);
		masterSwitch.setOnCheckedChangeListener(checkedChangeListener);
	}

	public void enableItemOnClick(@SuppressWarnings("unused") View view) {
		// setChecked with the opposite state fires the listener given to setupMasterSwitch, so
		// tapping the row acts like tapping the switch.
		masterSwitch.setChecked(!masterSwitch.isChecked());
	}

	public void updateStatusInformationSection(String lastEntry, String lastExit, String imgEntry, String imgExit) {
		entryStatusInformation.setData(lastEntry, imgEntry, getString(R.string.entering));
		exitStatusInformation.setData(lastExit, imgExit, getString(R.string.exiting));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// rippleBackground stays null if setScanningViews was never called.
		if (rippleBackground != null) {
			rippleBackground.stopRippleAnimation();
		}
	}
}
