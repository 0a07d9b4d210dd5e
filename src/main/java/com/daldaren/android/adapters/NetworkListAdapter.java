/*
 * Shows CompanyNetworks items through the shared reflective row adapter. Only the network icons
 * for enabled and disabled rows are specific to this subclass.
 */
package com.daldaren.android.adapters;

import android.content.Context;

import com.daldaren.android.CompanyNetworks;
import com.daldaren.android.R;

import java.util.ArrayList;

public class NetworkListAdapter extends AsuFeatureListAdapter<CompanyNetworks> {

    public NetworkListAdapter(Context context, ArrayList<CompanyNetworks> list) {
        super(context, list);
    }

    @Override
    protected int getEnabledIcon() {
        return R.mipmap.ic_networks;
    }

    @Override
    protected int getDisabledIcon() {
        return R.mipmap.ic_networks_off;
    }

}
