/*
 * Checks whether the app is exempt from the platform's battery optimizations, which the
 * description ties to automatic status updates, and asks the system for that exemption when
 * tapped. Both the query and the request action date from API 23. Earlier releases therefore get a
 * gone state and a tap that returns at once.
 */
package com.daldaren.android.issuechecks.generic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;

public class IgnoreBatteryOptimizationsCheck extends AutoUpdatesIssue {
    @Override
    public String getTitle() {
        return ContextHelper.get().getString(R.string.background_access_required);
    }

    @Override
    public String getDescription() {
        return ContextHelper.get().getString(R.string.in_order_for_automatic_status_updates);
    }

    @Override
    public int getResolutionState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //Issue doesn't exist on < Marshmallow
            return RESOLVE_GONE;
        }

        Context context = ContextHelper.get();
        String packageName = context.getPackageName();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // The exemption is looked up for this app's own package name; true means the user has
        // already allowed it.
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            return RESOLVE_ALREADY_RESOLVED;
        } else {
            return RESOLVE_REQUIRED;
        }
    }

    @Override
    public View.OnClickListener getOnClickListener(final SIOActivity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                }
                String packageName = ContextHelper.get().getPackageName();
                // The request action brings up a system prompt for the package named in the
                // package: data URI, which here is this app's own package.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivityWithFallback(activity, intent);
            }
        };
    }

    @Override
    public int getCategory() {
        return CATEGORY_GENERIC;
    }

    /**
     * Among the generic checks in this package, this is the one that returns true here.
     */
    @Override
    public boolean isAppLaunchCritical() {
        return true;
    }
}
