/*
 * Builds troubleshooting checks for only the areas that are in use now: geofence, beacon and
 * network checks are each added when the application reports that area active.
 */
package com.daldaren.android.models.issuechecks;

import com.daldaren.android.GeofencesFailedToRegisterBackground;
import com.daldaren.android.MyApplication;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class TroubleshootingIssueList extends AutoUpdatesIssueList
{
    @Override
    protected List<AutoUpdatesIssue> buildList()
    {
        List<AutoUpdatesIssue> issueList = new ArrayList<AutoUpdatesIssue>();

        // When the location preference is off or unset, this empty list also makes getAll skip the
        // generic checks, so isEmpty returns true.
        if (!PreferenceHelper.get("location", false))
            return issueList;

        MyApplication app = (MyApplication) ContextHelper.get().getApplicationContext();

        // Geofence checks are also included when some geofences are out of sync, even if none is
        // enabled.
        boolean areGeofencesTriggered = app.areAnyGeofencesEnabled() || GeofencesFailedToRegisterBackground.hasOutOfSyncGeofences();
        if (areGeofencesTriggered)
            issueList.addAll(new GeofenceIssueList().buildList());

        boolean beaconsEnabled = app.areAnyBeaconsEnabled();
        if (beaconsEnabled)
            issueList.addAll(new BeaconIssueList().buildList());

        boolean networksTriggered = app.areAnyNetworksEnabled();
        if (networksTriggered)
            issueList.addAll(new NetworkIssueList().buildList());

        return issueList;
    }
}
