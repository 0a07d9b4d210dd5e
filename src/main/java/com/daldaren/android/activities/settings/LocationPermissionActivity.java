/*
 * Asks for location permission and closes itself as soon as both basic and background location
 * permission are held. The accept button requests fine and coarse location, and adds background
 * location only on Android 10 (API 29). Closing is not done from a permission result. It is driven
 * by window focus: the system permission dialog takes focus while it is shown, so each return of
 * focus rechecks both permissions.
 */
package com.daldaren.android.activities.settings;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.issuechecks.base.LocationPermissionCheck;

public class LocationPermissionActivity extends SIOActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_permission);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Both checks must pass. If only fine or coarse location was granted, the screen stays
        // open so the user can try again.
        if (hasFocus && LocationPermissionCheck.hasBasicLocationPermission() && LocationPermissionCheck.hasBackgroundLocationPermission()) {
            finish();
            // Zero enter and exit animations make the screen disappear without a transition.
            overridePendingTransition(0, 0);
        }
    }

    public void acceptButtonOnClick(View view) {
        requestLocationPermission();
    }

    private void requestLocationPermission() {
        // The test is for exactly API 29, where background location can be requested in the same
        // call. On every other version only fine and coarse location are requested here.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this, getAndroidQLocationPermissions(), REQUEST_PERMISSION_LOCATION);
        } else {
            ActivityCompat.requestPermissions(this, getBasicLocationPermissions(), REQUEST_PERMISSION_LOCATION);
        }
    }

    private String[] getAndroidQLocationPermissions() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    }

    public String[] getBasicLocationPermissions() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

}
