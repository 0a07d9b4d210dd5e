/*
 * Presents the inherited Wi-Fi check as a network issue and marks it launch-critical; its
 * description passes the networks and Wi-Fi strings to featureWillNotWorkWithoutSetting.
 */
package com.daldaren.android.issuechecks.network;

import com.daldaren.android.R;
import com.daldaren.android.issuechecks.base.WifiEnabledCheck;
import com.lordabex.libraries.ContextHelper;

public class WifiEnabledNetworkCheck extends WifiEnabledCheck {

    @Override
    public String getDescription() {
        return featureWillNotWorkWithoutSetting(ContextHelper.get().getString(R.string.networks), ContextHelper.get().getString(R.string.wifi));
    }

    @Override
    public int getCategory() {
        return CATEGORY_NETWORKS;
    }

    @Override
    public boolean isAppLaunchCritical() {
        return true;
    }
}
