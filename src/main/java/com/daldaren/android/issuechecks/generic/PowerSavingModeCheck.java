/*
 * Reports the platform battery saver as a required fix while it is on, and opens the battery saver
 * settings when tapped. The state comes straight from PowerManager. The description formats one
 * string resource into another.
 */
package com.daldaren.android.issuechecks.generic;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;

public class PowerSavingModeCheck extends AutoUpdatesIssue {
    @Override
    public String getTitle() {
        return ContextHelper.get().getString(R.string.power_saving_mode);
    }

    @Override
    public String getDescription() {
        // The second resource is passed as a format argument, filling the placeholder in the
        // first.
        return ContextHelper.get().getString(R.string.power_saving_mode_desc,
                ContextHelper.get().getString(R.string.notification_enabled));
    }

    @Override
    public int getResolutionState() {
        // isPowerSaveMode exists from API 21, so earlier releases report the check as gone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return RESOLVE_GONE;
        }
        PowerManager powerManager = (PowerManager) ContextHelper.get().getSystemService(Context.POWER_SERVICE);
        if (powerManager.isPowerSaveMode()) {
            return RESOLVE_REQUIRED;
        } else {
            return RESOLVE_ALREADY_RESOLVED;
        }
    }

    @Override
    public View.OnClickListener getOnClickListener(final SIOActivity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_BATTERY_SAVER_SETTINGS exists from API 22, one level above the state
                // check. On API 21, therefore, a tap returns without launching anything.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    return;
                }
                final Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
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
