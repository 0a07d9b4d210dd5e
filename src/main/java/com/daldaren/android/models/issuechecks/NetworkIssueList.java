/*
 * Supplies the network area's four checks: Wi-Fi enabled, location enabled, location permission
 * and turning Wi-Fi on automatically; getAll places the generic and manufacturer checks before
 * them.
 */
package com.daldaren.android.models.issuechecks;

import com.daldaren.android.issuechecks.network.LocationEnabledNetworkCheck;
import com.daldaren.android.issuechecks.network.LocationPermissionNetworkCheck;
import com.daldaren.android.issuechecks.network.TurnOnWifiAutomaticallyNetworkCheck;
import com.daldaren.android.issuechecks.network.WifiEnabledNetworkCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetworkIssueList extends AutoUpdatesIssueList
{
    @Override
    protected List<AutoUpdatesIssue> buildList()
    {
        // A new mutable list on each call, which getAll and getCritical need.
        return new ArrayList<AutoUpdatesIssue>(Arrays.asList(
                new WifiEnabledNetworkCheck(), new LocationEnabledNetworkCheck(),
                new LocationPermissionNetworkCheck(), new TurnOnWifiAutomaticallyNetworkCheck()
                ));
    }
}
