/*
 * Reports an optional geofence issue whose state comes from the "enhance_geofence_accuracy"
 * boolean preference. Tapping the issue opens the inherited enable dialog. The dialog's positive
 * button writes true to that same preference, so the next getResolutionState call moves from
 * recommended to already resolved. The issue is not critical at app launch.
 */
package com.daldaren.android.issuechecks.geofence;

import android.content.DialogInterface;
import android.view.View;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.preferencehelper.PreferenceHelper;

public class EnhancedGeofenceAccuracyCheck extends AutoUpdatesIssue {
    @Override
    public String getTitle() {
        return ContextHelper.get().getString(R.string.enhance_geofence_accuracy);
    }

    @Override
    public String getDescription() {
        return ContextHelper.get().getString(R.string.enhance_desc);
    }

    @Override
    public int getCategory() {
        return CATEGORY_GEOFENCES;
    }

    @Override
    public int getResolutionState() {
        // A preference that was never written reads as false, so a fresh install shows the issue
        // as recommended.
        return PreferenceHelper.get("enhance_geofence_accuracy", false)
                ? RESOLVE_ALREADY_RESOLVED
                : RESOLVE_RECOMMENDED;
    }

    @Override
    public boolean isAppLaunchCritical() {
        return false;
    }

    @Override
    public View.OnClickListener getOnClickListener(final SIOActivity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnableDialog(activity, getEnableButtonListener());
            }
        };
    }

    private DialogInterface.OnClickListener getEnableButtonListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This must use the same key that getResolutionState reads, or enabling would
                // never mark the issue resolved.
                PreferenceHelper.put("enhance_geofence_accuracy", true);
            }
        };
    }
}
