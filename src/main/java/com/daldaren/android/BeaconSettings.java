package com.daldaren.android;

import android.content.Intent;

import com.daldaren.android.adapters.AsuFeatureListAdapter;
import com.daldaren.android.adapters.BeaconListAdapter;
import com.lordabex.Callback;
import com.lordabex.models.ListBeaconResponse;

import java.util.ArrayList;

import retrofit2.Response;

/**
 * Lists the company's beacons from the local store. A tap edits one and the add button adds one,
 * both through AddEditBeaconActivity; pull-to-refresh syncs with the server, and a long press
 * starts selecting beacons to enable or disable together.
 */
public class BeaconSettings extends AsuListSettingsActivity<CompanyBeacons> {

    /**
     * Result codes of AddEditBeaconActivity: the local list changed, or it no longer
     * matches the server. Both differ from RESULT_OK and RESULT_CANCELED.
     */
    static final int BEACON_LIST_MODIFIED_DATA = 100;
    static final int BEACON_LIST_OUT_OF_SYNC = 101;

    public BeaconSettings() {
        super(CompanyBeacons.class, R.layout.activity_beacon_settings, R.string.beacons, BEACON_LIST_MODIFIED_DATA, BEACON_LIST_OUT_OF_SYNC);
    }

    @Override
    protected AsuFeatureListAdapter<CompanyBeacons> createAdapter(ArrayList<CompanyBeacons> items) {
        return new BeaconListAdapter(this, items);
    }

    @Override
    public void onRefresh() {
        ((MyApplication) getApplication()).getApi().beaconsListAll(new Callback<ListBeaconResponse>() {
            @Override
            public void onResponse(Response<ListBeaconResponse> response) {
                new CompanySettingsStorage(BeaconSettings.this).storeBeacons(response.body().beacons, response.body().meta.last_updated_at.beacons);
                ((MyApplication) getApplication()).startOrStopScanningForegroundService();
                refreshComplete();
            }

            @Override
            public void onFailure(Throwable t) {
                refreshFailed(t);
            }
        });
    }

    @Override
    protected Intent getAddIntent() {
        return new Intent(this, AddEditBeaconActivity.class).putExtra("beacon_id", -1);
    }

    @Override
    protected Intent getEditIntent(CompanyBeacons beacon) {
        return new Intent(this, AddEditBeaconActivity.class).putExtra("beacon_id", beacon.beacon_id);
    }

    @Override
    protected boolean isChecked(CompanyBeacons beacon) {
        return beacon.isMultiselectChecked;
    }

    @Override
    protected void setChecked(CompanyBeacons beacon, boolean checked) {
        beacon.isMultiselectChecked = checked;
    }

    /**
     * Each beacon is saved, then its region scan is started or stopped.
     */
    @Override
    protected void setCheckedEnabled(boolean enabled) {
        MyApplication application = (MyApplication) getApplication();
        for (CompanyBeacons beacon : getCheckedItems()) {
            if (beacon.enabled == enabled) continue;
            beacon.enabled = enabled;
            beacon.save();
            if (enabled) application.getBeaconMonitoringInstance().startScanForBeacon(beacon);
            else application.getBeaconMonitoringInstance().stopScanForBeacon(beacon);
        }
        application.notifyApplicationOfBeaconChanges();
        cancelMultiselect(null);
    }
}
