/*
 * Builds the checks for the areas the user is about to switch on, picking each area by whether its
 * pending-switch preference key exists.
 */
package com.daldaren.android.models.issuechecks;

import com.lordabex.preferencehelper.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class MasterSwitchIssueList extends AutoUpdatesIssueList
{
    @Override
    protected List<AutoUpdatesIssue> buildList()
    {
        // Only the presence of each key is tested here, not any stored value.
        boolean geofencesToBeEnabled = PreferenceHelper.contains("geofencesToBeEnabled_asu_switch");
        boolean beaconsToBeEnabled = PreferenceHelper.contains("beaconsToBeEnabled_asu_switch");
        boolean networksToBeEnabled = PreferenceHelper.contains("networksToBeEnabled_asu_switch");

        List<AutoUpdatesIssue> issueList = new ArrayList<AutoUpdatesIssue>();

        // Calling the other lists' buildList instead of getAll keeps the generic checks out, so
        // this list's own getAll adds them just once, in front of the geofence, beacon and network
        // checks in that order.
        if (geofencesToBeEnabled)
            issueList.addAll(new GeofenceIssueList().buildList());

        if (beaconsToBeEnabled)
            issueList.addAll(new BeaconIssueList().buildList());

        if (networksToBeEnabled)
            issueList.addAll(new NetworkIssueList().buildList());

        return issueList;
    }
}
