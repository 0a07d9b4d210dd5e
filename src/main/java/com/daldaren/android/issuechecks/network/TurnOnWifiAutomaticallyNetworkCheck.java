/*
 * Files the inherited TurnOnWifiAutomaticallyCheck under the network category without changing
 * anything else.
 */
package com.daldaren.android.issuechecks.network;

import com.daldaren.android.issuechecks.base.TurnOnWifiAutomaticallyCheck;

public class TurnOnWifiAutomaticallyNetworkCheck extends TurnOnWifiAutomaticallyCheck{

    @Override
    public int getCategory() {
        return CATEGORY_NETWORKS;
    }
}
