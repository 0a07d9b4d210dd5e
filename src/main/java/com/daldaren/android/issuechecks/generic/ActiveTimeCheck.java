/*
 * Reports whether the app's active-hours setting could be holding back automatic updates, and
 * opens the active-hours screen when the entry is tapped. The state comes only from two stored
 * preferences. Because of that, this check can only be recommended or gone; it never reports
 * required or already resolved.
 */
package com.daldaren.android.issuechecks.generic;

import android.content.Intent;
import android.view.View;

import com.daldaren.android.ActiveHours;
import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.preferencehelper.PreferenceHelper;

public class ActiveTimeCheck extends AutoUpdatesIssue {
    @Override
    public String getTitle() {
        return ContextHelper.get().getString(R.string.active_hours);
    }

    @Override
    public String getDescription() {
        return ContextHelper.get().getString(R.string.active_hours_troubleshooting_text);
    }

    @Override
    public int getResolutionState() {
        // When a preference is absent, these defaults apply. A fresh install has the feature off,
        // so the check stays gone until active hours is switched on.
        boolean activeTimeEnabled = PreferenceHelper.get("at_enabled", false);
        boolean autoUpdates = PreferenceHelper.get("at_triggers_auto_updates", true);
        // Both flags must be true to recommend action. For example, with active hours enabled and
        // the trigger flag never written, the values read as true and true, giving
        // RESOLVE_RECOMMENDED.
        if (!activeTimeEnabled || !autoUpdates) {
            return RESOLVE_GONE;
        }
        return RESOLVE_RECOMMENDED;
    }

    @Override
    public View.OnClickListener getOnClickListener(final SIOActivity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(activity, ActiveHours.class);
                // The launch carries an auto_updates extra set to true, which ActiveHours can read
                // from its start intent.
                startIntent.putExtra("auto_updates", true);
                activity.startActivity(startIntent);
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
