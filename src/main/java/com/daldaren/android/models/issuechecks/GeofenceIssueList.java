/*
 * Supplies the geofence area's eight checks, from Google Play services availability through
 * location, permission, failed registration, permission auto-reset and Wi-Fi settings; getAll
 * places the generic and manufacturer checks before them. MasterSwitchIssueList and
 * TroubleshootingIssueList call this buildList directly, so these checks are reused there without
 * a second copy of the generic prefix.
 */
package com.daldaren.android.models.issuechecks;

import com.daldaren.android.issuechecks.geofence.EnhancedGeofenceAccuracyCheck;
import com.daldaren.android.issuechecks.geofence.FailedRegistrationCheck;
import com.daldaren.android.issuechecks.geofence.GooglePlayServicesAvailabilityCheck;
import com.daldaren.android.issuechecks.geofence.LocationEnabledGeofenceCheck;
import com.daldaren.android.issuechecks.geofence.LocationPermissionGeofenceCheck;
import com.daldaren.android.issuechecks.geofence.PermissionAutoResetCheck;
import com.daldaren.android.issuechecks.geofence.TurnOnWifiAutomaticallyGeofenceCheck;
import com.daldaren.android.issuechecks.geofence.WifiEnabledGeofenceCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofenceIssueList extends AutoUpdatesIssueList
{
    @Override
    protected List<AutoUpdatesIssue> buildList()
    {
        // A mutable ArrayList, since getAll inserts at index 0 and getCritical removes entries.
        return new ArrayList<AutoUpdatesIssue>(Arrays.asList(
                new GooglePlayServicesAvailabilityCheck(), new LocationEnabledGeofenceCheck(),
                new LocationPermissionGeofenceCheck(), new FailedRegistrationCheck(),
                new PermissionAutoResetCheck(), new WifiEnabledGeofenceCheck(),
                new EnhancedGeofenceAccuracyCheck(), new TurnOnWifiAutomaticallyGeofenceCheck()
                ));
    }
}
