/*
 * Reports whether the app is exempt from Android's automatic permission reset for unused apps, as
 * a required, launch-critical geofence issue. Below API 30 the issue is gone, and the click
 * listener does nothing there either. From API 30 on, the state comes from
 * PackageManager.isAutoRevokeWhitelisted. Tapping the issue opens this package's auto-revoke
 * settings screen through the inherited fallback starter.
 */
package com.daldaren.android.issuechecks.geofence;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;

public class PermissionAutoResetCheck extends AutoUpdatesIssue {
    @Override
    public String getTitle() {
        return ContextHelper.get().getString(R.string.permission_auto_reset);
    }

    @Override
    public String getDescription() {
        return ContextHelper.get().getString(R.string.permission_auto_reset_desc
                , ContextHelper.get().getString(R.string.remove_permissions_if_app_isnt_used));
    }

    @Override
    public int getCategory() {
        return CATEGORY_GEOFENCES;
    }

    @Override
    public int getResolutionState() {
        // If the SDK is lower than 30 then this feature isn't available
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return RESOLVE_GONE;
        }

        return ContextHelper.get().getPackageManager().isAutoRevokeWhitelisted()
                ? RESOLVE_ALREADY_RESOLVED
                : RESOLVE_REQUIRED;
    }

    @Override
    public boolean isAppLaunchCritical() {
        return true;
    }

    @Override
    public View.OnClickListener getOnClickListener(final SIOActivity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The version guard is repeated here because ACTION_AUTO_REVOKE_PERMISSIONS only
                // exists from API 30.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS);
                // The package URI aims the system screen at this app rather than a generic list.
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));

                startActivityWithFallback(activity, intent);
            }
        };
    }
}
