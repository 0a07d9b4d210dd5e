/*
 * Reports a Google Play Services problem as a required, launch-critical geofence issue, but only
 * when the services are unavailable and PlayServicesHelper says the problem can be resolved.
 * Tapping the issue hands the activity and a fixed request code to PlayServicesHelper to show the
 * resolution dialog.
 */
package com.daldaren.android.issuechecks.geofence;

import android.view.View;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.helpers.PlayServicesHelper;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;

public class GooglePlayServicesAvailabilityCheck extends AutoUpdatesIssue {
    /**
     * Request code sent with the resolution dialog, which the activity's result handling can match
     * on. The field is static and public but not final, so other code can read or overwrite it.
     */
    public static int RESOLVE_GOOGLE_API_AVAILABILITY = 6000;

    @Override
    public String getTitle() {
        return ContextHelper.get().getString(R.string.google_play_services);
    }

    @Override
    public String getDescription() {
        return ContextHelper.get().getString(R.string.failed_to_connect_to_google_api);
    }

    @Override
    public int getCategory() {
        return CATEGORY_GEOFENCES;
    }

    @Override
    public int getResolutionState() {
        // If the services are available, the issue is gone. If they are unavailable and
        // resolvable, it is required. If they are unavailable and not resolvable, it is also gone,
        // so no issue is shown when there is nothing the dialog could fix.
        return PlayServicesHelper.isAvailable()
                ? RESOLVE_GONE
                : PlayServicesHelper.isResolvable()
                    ? RESOLVE_REQUIRED
                    : RESOLVE_GONE;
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
                PlayServicesHelper.showResolutionDialog(activity, GooglePlayServicesAvailabilityCheck.RESOLVE_GOOGLE_API_AVAILABILITY);
            }
        };
    }
}
