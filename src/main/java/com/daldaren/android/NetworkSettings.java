package com.daldaren.android;

import android.content.Intent;

import com.daldaren.android.adapters.AsuFeatureListAdapter;
import com.daldaren.android.adapters.NetworkListAdapter;
import com.lordabex.Callback;
import com.lordabex.models.ListNetworkResponse;

import java.util.ArrayList;

import retrofit2.Response;

/**
 * Lists the company's networks from the local store. A tap edits one and the add button adds one,
 * both through AddEditNetworkActivity; pull-to-refresh syncs with the server, and a long press
 * starts selecting networks to enable or disable together.
 */
public class NetworkSettings extends AsuListSettingsActivity<CompanyNetworks> {

    /**
     * Result codes of AddEditNetworkActivity: the local list changed, or it no longer
     * matches the server. Both differ from RESULT_OK and RESULT_CANCELED.
     */
    static final int NETWORK_LIST_MODIFIED_DATA = 100;
    static final int NETWORK_LIST_OUT_OF_SYNC = 101;

    public NetworkSettings() {
        super(CompanyNetworks.class, R.layout.activity_network_settings, R.string.networks, NETWORK_LIST_MODIFIED_DATA, NETWORK_LIST_OUT_OF_SYNC);
    }

    @Override
    protected AsuFeatureListAdapter<CompanyNetworks> createAdapter(ArrayList<CompanyNetworks> items) {
        return new NetworkListAdapter(this, items);
    }

    @Override
    public void onRefresh() {
        ((MyApplication) getApplication()).getApi().networksListAll(new Callback<ListNetworkResponse>() {
            @Override
            public void onResponse(Response<ListNetworkResponse> response) {
                new CompanySettingsStorage(NetworkSettings.this).storeNetworks(response.body().networks, response.body().meta.last_updated_at.networks);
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
        return new Intent(this, AddEditNetworkActivity.class).putExtra("network_id", -1);
    }

    @Override
    protected Intent getEditIntent(CompanyNetworks network) {
        return new Intent(this, AddEditNetworkActivity.class).putExtra("network_id", network.network_id);
    }

    @Override
    protected boolean isChecked(CompanyNetworks network) {
        return network.isMultiselectChecked;
    }

    @Override
    protected void setChecked(CompanyNetworks network, boolean checked) {
        network.isMultiselectChecked = checked;
    }

    /**
     * The current SSID is stored first, so only later Wi-Fi changes count as entries and exits.
     */
    @Override
    protected void setCheckedEnabled(boolean enabled) {
        new NetworkHelper(this).storeCurrentSSID();
        for (CompanyNetworks network : getCheckedItems()) {
            network.enabled = enabled;
            network.save();
        }
        ((MyApplication) getApplication()).notifyApplicationOfNetworkChanges();
        cancelMultiselect(null);
    }
}
