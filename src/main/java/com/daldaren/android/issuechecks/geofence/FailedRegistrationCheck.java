/*
 * Surfaces a required, launch-critical geofence issue while
 * GeofencesFailedToRegisterBackground.hasOutOfSyncGeofences reports true, and returns gone
 * otherwise. Tapping the issue shows a cancelable dialog with two choices. Retry asks the helper
 * to enable the failed fences again; disable only clears the helper's list of failed ids. The
 * check holds no state of its own, so each button builds a new helper, and the resolution state is
 * recomputed on every call.
 */
package com.daldaren.android.issuechecks.geofence;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.daldaren.android.GeofencesFailedToRegisterBackground;
import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;

public class FailedRegistrationCheck extends AutoUpdatesIssue {
    @Override
    public String getTitle() {
        return ContextHelper.get().getString(R.string.disabled_item, ContextHelper.get().getString(R.string.geofences));
    }

    @Override
    public String getDescription() {
        return ContextHelper.get().getString(R.string.geofences_background_add_failure, ContextHelper.get().getString(R.string.tap_here_to_resolve_this_problem));
    }

    @Override
    public int getCategory() {
        return CATEGORY_GEOFENCES;
    }

    @Override
    public int getResolutionState() {
        return GeofencesFailedToRegisterBackground.hasOutOfSyncGeofences()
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
                showGeofencesReRegisterFailedDialog(activity);
            }
        };
    }

    private void showGeofencesReRegisterFailedDialog(SIOActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getTitle());
        // The description template has a placeholder for the "tap here to resolve" hint. An empty
        // argument fills it here, so the dialog message leaves the hint out while the issue
        // description keeps it.
        builder.setMessage(activity.getString(R.string.geofences_background_add_failure, ""));
        builder.setCancelable(true);
        builder.setPositiveButton(activity.getString(R.string.retry), getAlertRetryButtonListener(activity));
        builder.setNegativeButton(activity.getString(R.string.disable), getAlertDisableButtonListener());

        builder.show();
    }

    private DialogInterface.OnClickListener getAlertRetryButtonListener(final SIOActivity activity) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity serves both as the helper's context and as the argument to
                // enableFailedFences.
                new GeofencesFailedToRegisterBackground(activity).enableFailedFences(activity);
            }
        };
    }

    private DialogInterface.OnClickListener getAlertDisableButtonListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unlike retry, this builds the helper from the ContextHelper context rather than
                // the activity.
                GeofencesFailedToRegisterBackground geofencesFailedToRegisterBackground = new GeofencesFailedToRegisterBackground(ContextHelper.get());
                // Disabling re-registers nothing; it only clears the stored list of failed ids.
                geofencesFailedToRegisterBackground.clearBootFailedIdsList();
            }
        };
    }
}
