/*
 * Recommends action when the phone is registered on one particular carrier, identified by its
 * network operator name. It supplies no click listener, so the entry carries only its title and
 * description.
 */
package com.daldaren.android.issuechecks.generic;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;

public class GoogleFiCheck extends AutoUpdatesIssue {
    @Override
    public String getTitle() {
        return ContextHelper.get().getString(R.string.google_fi);
    }

    @Override
    public String getDescription() {
        return ContextHelper.get().getString(R.string.google_fi_desc);
    }

    @Override
    public int getResolutionState() {
        TelephonyManager telephonyManager = (TelephonyManager) ContextHelper.get().getSystemService(Context.TELEPHONY_SERVICE);
        // The whole operator name must match, ignoring case; any other operator name leaves the
        // check gone.
        if (telephonyManager.getNetworkOperatorName().equalsIgnoreCase("Fi Network")) {
            return RESOLVE_RECOMMENDED;
        }
        return RESOLVE_GONE;
    }

    @Override
    public int getCategory() {
        return CATEGORY_GENERIC;
    }

    @Override
    public View.OnClickListener getOnClickListener(SIOActivity activity) {
        return null;
    }

    @Override
    public boolean isAppLaunchCritical() {
        return false;
    }
}
