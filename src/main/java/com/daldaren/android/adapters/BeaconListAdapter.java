/*
 * Shows CompanyBeacons items through the shared reflective row adapter. Only the Bluetooth icons
 * for enabled and disabled rows are specific to this subclass.
 */
package com.daldaren.android.adapters;

import android.content.Context;

import com.daldaren.android.CompanyBeacons;
import com.daldaren.android.R;

import java.util.ArrayList;

public class BeaconListAdapter extends AsuFeatureListAdapter<CompanyBeacons> {

    public BeaconListAdapter(Context context, ArrayList<CompanyBeacons> list) {
        super(context, list);
    }

    @Override
    protected int getEnabledIcon() {
        return R.mipmap.ic_bluetooth;
    }

    @Override
    protected int getDisabledIcon() {
        return R.mipmap.ic_bluetooth_off;
    }

}
