package com.daldaren.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daldaren.android.adapters.NetworkListAdapter;
import com.lordabex.Callback;
import com.lordabex.models.ListNetworkResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Lists the company's networks from the local store. A tap edits one and the add button adds one,
 * both through AddEditNetworkActivity; pull-to-refresh syncs with the server, and a long press
 * starts selecting networks to enable or disable together.
 */
public class NetworkSettings extends SIOActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Result codes of AddEditNetworkActivity: the local list changed, or it no longer
     * matches the server. Both differ from RESULT_OK and RESULT_CANCELED.
     */
    static final int NETWORK_LIST_MODIFIED_DATA = 100;
    static final int NETWORK_LIST_OUT_OF_SYNC = 101;

    static final int CODE_ADD_EDIT = 1;

    ArrayList<CompanyNetworks> networks = new ArrayList<>();
    NetworkListAdapter adapter;
    SwipeRefreshLayout mSwipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.networks));

        ((TextView) findViewById(R.id.empty)).setText(getString(R.string.you_have_no_item, getString(R.string.networks)));
        mSwipeLayout = findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);

        adapter = new NetworkListAdapter(this, networks);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        loadList();
    }

    protected void loadList() {
        networks.clear();
        networks.addAll(CompanyNetworks.listAll(CompanyNetworks.class, "name"));
        adapter.notifyDataSetChanged();
        findViewById(R.id.empty).setVisibility(networks.isEmpty() ? View.VISIBLE : View.GONE);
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
                ParseError.parse(NetworkSettings.this, t);
                mSwipeLayout.setRefreshing(false);
            }
        });
    }

    protected void refreshComplete() {
        mSwipeLayout.setRefreshing(false);
        loadList();
    }

    public void add(View view) {
        startActivityForResult(new Intent(this, AddEditNetworkActivity.class).putExtra("network_id", -1), CODE_ADD_EDIT);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CompanyNetworks network = networks.get(position);
        if (adapter.isInMultiselectMode()) {
            network.isMultiselectChecked = !network.isMultiselectChecked;
            adapter.notifyDataSetChanged();
        } else {
            Intent intent = new Intent(this, AddEditNetworkActivity.class);
            intent.putExtra("network_id", network.network_id);
            startActivityForResult(intent, CODE_ADD_EDIT);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!adapter.isInMultiselectMode()) {
            adapter.setMultiselectMode(true);
            findViewById(R.id.multiselect_bar).setVisibility(View.VISIBLE);
        }
        onItemClick(parent, view, position, id);
        return true;
    }

    protected List<CompanyNetworks> getCheckedNetworks() {
        List<CompanyNetworks> checked = new ArrayList<>();
        for (CompanyNetworks network : networks) {
            if (network.isMultiselectChecked) checked.add(network);
        }
        return checked;
    }

    public void enableSelected(View view) {
        setCheckedEnabled(true);
    }

    public void disableSelected(View view) {
        setCheckedEnabled(false);
    }

    /**
     * The current SSID is stored first, so only later Wi-Fi changes count as entries and exits.
     */
    protected void setCheckedEnabled(boolean enabled) {
        new NetworkHelper(this).storeCurrentSSID();
        for (CompanyNetworks network : getCheckedNetworks()) {
            network.enabled = enabled;
            network.save();
        }
        ((MyApplication) getApplication()).notifyApplicationOfNetworkChanges();
        cancelMultiselect(null);
    }

    public void cancelMultiselect(View view) {
        adapter.setMultiselectMode(false);
        findViewById(R.id.multiselect_bar).setVisibility(View.GONE);
        loadList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == NETWORK_LIST_MODIFIED_DATA) {
            loadList();
        } else if (resultCode == NETWORK_LIST_OUT_OF_SYNC) {
            mSwipeLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onBackPressed() {
        if (adapter.isInMultiselectMode()) cancelMultiselect(null);
        else super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
