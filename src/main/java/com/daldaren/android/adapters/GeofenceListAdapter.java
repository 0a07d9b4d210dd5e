/*
 * Shows CompanyFences items through the shared reflective row adapter. Only the location icons for
 * enabled and disabled rows are specific to this subclass.
 */
package com.daldaren.android.adapters;

import android.content.Context;

import com.daldaren.android.CompanyFences;
import com.daldaren.android.R;

import java.util.ArrayList;

public class GeofenceListAdapter extends AsuFeatureListAdapter<CompanyFences> {

    public GeofenceListAdapter(Context context, ArrayList<CompanyFences> list) {
        super(context, list);
    }

    @Override
    protected int getEnabledIcon() {
        return R.mipmap.ic_location;
    }

    @Override
    protected int getDisabledIcon() {
        return R.mipmap.ic_location_off;
    }

}
