package com.daldaren.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daldaren.android.adapters.BeaconListAdapter;
import com.lordabex.Callback;
import com.lordabex.models.ListBeaconResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Lists the company's beacons from the local store. A tap edits one and the add button adds one,
 * both through AddEditBeaconActivity; pull-to-refresh syncs with the server, and a long press
 * starts selecting beacons to enable or disable together.
 */
public class BeaconSettings extends SIOActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Result codes of AddEditBeaconActivity: the local list changed, or it no longer
     * matches the server. Both differ from RESULT_OK and RESULT_CANCELED.
     */
    static final int BEACON_LIST_MODIFIED_DATA = 100;
    static final int BEACON_LIST_OUT_OF_SYNC = 101;

    static final int CODE_ADD_EDIT = 1;

    ArrayList<CompanyBeacons> beacons = new ArrayList<>();
    BeaconListAdapter adapter;
    SwipeRefreshLayout mSwipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.beacons));

        ((TextView) findViewById(R.id.empty)).setText(getString(R.string.you_have_no_item, getString(R.string.beacons)));
        mSwipeLayout = findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);

        adapter = new BeaconListAdapter(this, beacons);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        loadList();
    }

    protected void loadList() {
        beacons.clear();
        beacons.addAll(CompanyBeacons.listAll(CompanyBeacons.class, "name"));
        adapter.notifyDataSetChanged();
        findViewById(R.id.empty).setVisibility(beacons.isEmpty() ? View.VISIBLE : View.GONE);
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
                ParseError.parse(BeaconSettings.this, t);
                mSwipeLayout.setRefreshing(false);
            }
        });
    }

    protected void refreshComplete() {
        mSwipeLayout.setRefreshing(false);
        loadList();
    }

    public void add(View view) {
        startActivityForResult(new Intent(this, AddEditBeaconActivity.class).putExtra("beacon_id", -1), CODE_ADD_EDIT);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CompanyBeacons beacon = beacons.get(position);
        if (adapter.isInMultiselectMode()) {
            beacon.isMultiselectChecked = !beacon.isMultiselectChecked;
            adapter.notifyDataSetChanged();
        } else {
            Intent intent = new Intent(this, AddEditBeaconActivity.class);
            intent.putExtra("beacon_id", beacon.beacon_id);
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

    protected List<CompanyBeacons> getCheckedBeacons() {
        List<CompanyBeacons> checked = new ArrayList<>();
        for (CompanyBeacons beacon : beacons) {
            if (beacon.isMultiselectChecked) checked.add(beacon);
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
     * Each beacon is saved, then its region scan is started or stopped.
     */
    protected void setCheckedEnabled(boolean enabled) {
        MyApplication application = (MyApplication) getApplication();
        for (CompanyBeacons beacon : getCheckedBeacons()) {
            if (beacon.enabled == enabled) continue;
            beacon.enabled = enabled;
            beacon.save();
            if (enabled) application.getBeaconMonitoringInstance().startScanForBeacon(beacon);
            else application.getBeaconMonitoringInstance().stopScanForBeacon(beacon);
        }
        application.notifyApplicationOfBeaconChanges();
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
        if (resultCode == BEACON_LIST_MODIFIED_DATA) {
            loadList();
        } else if (resultCode == BEACON_LIST_OUT_OF_SYNC) {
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
