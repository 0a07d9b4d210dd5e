/*
 * Supplies the beacon area's four checks: Bluetooth enabled, location enabled, location permission
 * and AndroidBluetoothBugCheck, in that order; getAll places the generic and manufacturer checks
 * before them.
 */
package com.daldaren.android.models.issuechecks;

import com.daldaren.android.issuechecks.beacon.AndroidBluetoothBugCheck;
import com.daldaren.android.issuechecks.beacon.BluetoothEnabledCheck;
import com.daldaren.android.issuechecks.beacon.LocationEnabledBeaconCheck;
import com.daldaren.android.issuechecks.beacon.LocationPermissionBeaconCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeaconIssueList extends AutoUpdatesIssueList
{
    @Override
    protected List<AutoUpdatesIssue> buildList()
    {
        // A new ArrayList on each call, so callers may add to it or remove from it.
        return new ArrayList<AutoUpdatesIssue>(Arrays.asList(
                new BluetoothEnabledCheck(), new LocationEnabledBeaconCheck(),
                new LocationPermissionBeaconCheck(), new AndroidBluetoothBugCheck()
                ));
    }
}
