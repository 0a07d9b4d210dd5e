/*
 * Flags the case where a SIM is ready but the mobile data switch is off, and opens the data usage
 * settings on tap. The switch is read from the system settings store: the global table from API 17
 * on, the secure table before that. The result is RESOLVE_REQUIRED only when the stored value says
 * data is off.
 */
package com.daldaren.android.issuechecks.generic;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;

public class MobileDataCheck extends AutoUpdatesIssue {
    @Override
    public String getTitle() {
        return ContextHelper.get().getString(R.string.mobile_data);
    }

    @Override
    public String getDescription() {
        return ContextHelper.get().getString(R.string.mobile_data_desc);
    }

    @Override
    public int getResolutionState() {
        Context context = ContextHelper.get();

        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  //gets the current TelephonyManager
        // A SIM that is not ready, whether absent or locked, gives 3: the check does not apply.
        if (mTelephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) { //does not perform check if SIM card is not installed
            return RESOLVE_GONE;
        }

        boolean wifiOnly;
        // The setting lives in Settings.Global from API 17, so the table read follows the platform
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // A missing value defaults to 1, which counts as on. Any other stored value counts as
            // off; a stored 0, for example, makes wifiOnly true and returns RESOLVE_REQUIRED.
            wifiOnly = Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) != 1;
        } else {
            wifiOnly = Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) != 1;
        }

        if (wifiOnly) {
            return RESOLVE_REQUIRED;
        }
        return RESOLVE_ALREADY_RESOLVED;
    }

    @Override
    public View.OnClickListener getOnClickListener(final SIOActivity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                // An explicit class name targets the data usage screen in the stock settings
                // package. On devices where that class is absent, the launch is left to
                // startActivityWithFallback.
                intent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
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
