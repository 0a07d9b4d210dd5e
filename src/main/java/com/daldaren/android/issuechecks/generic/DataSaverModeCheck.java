/*
 * Detects whether the system's per-app background data restriction applies to this app, and offers
 * the settings screen where the user can exempt it. Both the status query and the settings action
 * exist only from API 24. Below that level each method returns early: the check reports gone and a
 * tap does nothing.
 */
package com.daldaren.android.issuechecks.generic;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;

public class DataSaverModeCheck extends AutoUpdatesIssue {
    @Override
    public String getTitle() {
        return ContextHelper.get().getString(R.string.data_saver_mode);
    }

    @Override
    public String getDescription() {
        return ContextHelper.get().getString(R.string.mobile_data_desc);
    }

    @Override
    public int getResolutionState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return RESOLVE_GONE;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) ContextHelper.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the ENABLED status counts as a problem. An app on the exemption list (WHITELISTED)
        // or a device with the saver off (DISABLED) falls through to already resolved.
        if (connectivityManager.getRestrictBackgroundStatus() ==
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            return RESOLVE_REQUIRED;
        }
        return RESOLVE_ALREADY_RESOLVED;
    }

    @Override
    public View.OnClickListener getOnClickListener(final SIOActivity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    return;
                }
                // The package: URI points the settings screen at this app rather than at a general
                // list. setFlags then replaces any other flags on the intent with NEW_TASK, so the
                // screen starts in its own task.
                Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                        Uri.parse("package:" + ContextHelper.get().getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityWithFallback(activity, intent);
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
