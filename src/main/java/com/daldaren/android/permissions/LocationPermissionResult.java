/*
 * Handles the outcome of a location permission request. When all results are granted but
 * background location is still missing, a dialog offers to request it with the same request code
 * as the first location request. When any result is denied, a toast gives a reason that depends on
 * the Android version. If a denied permission can no longer be asked for, the app's system
 * settings page is then opened.
 */
package com.daldaren.android.permissions;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.issuechecks.base.LocationPermissionCheck;

public class LocationPermissionResult extends PermissionResult {

    public LocationPermissionResult(SIOActivity activity, String[] requestedPermissions, int[] grantResults) {
        super(activity, requestedPermissions, grantResults);
    }

    @Override
    protected void onPermissionsGranted() {
        // When LocationPermissionCheck already reports background permission, there is nothing
        // more to ask, so no dialog appears.
        if (LocationPermissionCheck.hasBackgroundLocationPermission()) {
            return;
        }

        showUpdateLocationSettingsPrompt();
    }

    @Override
    protected void onPermissionDenied() {
        String reason;
        // ACCESS_BACKGROUND_LOCATION exists only from API 29 (Q), so the reason text differs on
        // either side of that version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            reason = activity.getString(R.string.location_permission_required_description_postQ);
        } else {
            reason = activity.getString(R.string.location_permission_required_description_preQ);
        }

        // The shared string takes the version-specific reason as its format argument.
        Toast.makeText(
                activity,
                activity.getString(R.string.location_permission_required_shared, reason),
                Toast.LENGTH_LONG
        ).show();

        // Runs after the toast is shown on every denial, but it opens settings only when some
        // denied permission may no longer show a prompt.
        openPermissionRequestScreen();
    }

    private void showUpdateLocationSettingsPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = activity.getString(R.string.update_location_settings);
        String body = activity.getString(R.string.background_location_permission_prompt);

        builder.setTitle(title);
        builder.setMessage(body);

        String positiveStringResponse = activity.getString(R.string.update_settings);
        builder.setPositiveButton(positiveStringResponse, getUpdateSettingsButtonListener());

        String negativeStringResponse = activity.getString(R.string.back);
        // A null listener means Back only dismisses the dialog.
        builder.setNegativeButton(negativeStringResponse, null);

        builder.show();
    }

    private DialogInterface.OnClickListener getUpdateSettingsButtonListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses SIOActivity.REQUEST_PERMISSION_LOCATION again, so this answer comes back
                // under the same request code as the first location request.
                ActivityCompat.requestPermissions(
                        activity,
                        getBackgroundLocationPermission(),
                        SIOActivity.REQUEST_PERMISSION_LOCATION
                );
            }
        };
    }

    private String[] getBackgroundLocationPermission() {
        // API levels before Q have no separate background permission, so they get an empty array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        } else {
            return new String[]{};
        }
    }

    private void openPermissionRequestScreen() {
        boolean shouldOpenSettings = false;
        // requestResults and requestedPermissions are walked by the same index. For example, with
        // results [GRANTED, DENIED] and a false rationale for the second entry, the loop stops at
        // index 1 and settings open.
        for (int i = 0; i < requestResults.length; i++) {
            // Returns false once the user has chosen not to be asked again, when only the settings
            // screen can grant the permission. A granted permission returns false as well, so only
            // denied ones are asked.
            if (requestResults[i] != PackageManager.PERMISSION_GRANTED
                    && !activity.shouldShowRequestPermissionRationale(requestedPermissions[i])) {
                shouldOpenSettings = true;
                break;
            }
        }
        if (shouldOpenSettings) {
            // The package: URI points at this app's own details page in system settings.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }
}
