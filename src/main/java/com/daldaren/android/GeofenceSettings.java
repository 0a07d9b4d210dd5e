package com.daldaren.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.daldaren.android.adapters.GeofenceListAdapter;
import com.lordabex.Callback;
import com.lordabex.models.ListFenceResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Lists the company's geofences from the local store. A tap edits one, the add button starts
 * AddFence, pull-to-refresh syncs with the server, and a long press starts selecting fences to
 * enable or disable together.
 */
public class GeofenceSettings extends SIOActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Result codes of AddFence and EditGeofenceActivity: the local list changed, or it no longer
     * matches the server. Both differ from RESULT_OK and RESULT_CANCELED.
     */
    static final int GEOFENCE_LIST_MODIFIED_DATA = 100;
    static final int GEOFENCE_LIST_OUT_OF_SYNC = 101;

    static final int CODE_ADD_EDIT = 1;

    ArrayList<CompanyFences> fences = new ArrayList<>();
    GeofenceListAdapter adapter;
    SwipeRefreshLayout mSwipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofence_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.geofences));

        ((TextView) findViewById(R.id.empty)).setText(getString(R.string.you_have_no_item, getString(R.string.geofences)));
        mSwipeLayout = findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);

        adapter = new GeofenceListAdapter(this, fences);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        loadList();
    }

    protected void loadList() {
        fences.clear();
        fences.addAll(CompanyFences.listAll(CompanyFences.class, "name"));
        adapter.notifyDataSetChanged();
        findViewById(R.id.empty).setVisibility(fences.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh() {
        ((MyApplication) getApplication()).getApi().fencesListAll(new Callback<ListFenceResponse>() {
            @Override
            public void onResponse(Response<ListFenceResponse> response) {
                // Changed enabled fences are registered with the OS again before the rows are stored.
                boolean async = new CompanySettingsStorage(GeofenceSettings.this).storeGeofences_DoesHaveAsyncWork(
                        response.body().fences, response.body().meta.last_updated_at.fences, new CompanySettingsStorage.CompanySaveCallback() {
                            @Override
                            public void complete(boolean success) {
                                refreshComplete();
                            }
                        });
                if (!async) refreshComplete();
            }

            @Override
            public void onFailure(Throwable t) {
                ParseError.parse(GeofenceSettings.this, t);
                mSwipeLayout.setRefreshing(false);
            }
        });
    }

    protected void refreshComplete() {
        mSwipeLayout.setRefreshing(false);
        loadList();
    }

    public void add(View view) {
        startActivityForResult(new Intent(this, AddFence.class), CODE_ADD_EDIT);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CompanyFences fence = fences.get(position);
        if (adapter.isInMultiselectMode()) {
            fence.isMultiselectChecked = !fence.isMultiselectChecked;
            adapter.notifyDataSetChanged();
        } else {
            Intent intent = new Intent(this, EditGeofenceActivity.class);
            intent.putExtra("geofence_id", fence.fence_id);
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

    protected List<CompanyFences> getCheckedFences() {
        List<CompanyFences> checked = new ArrayList<>();
        for (CompanyFences fence : fences) {
            if (fence.isMultiselectChecked) checked.add(fence);
        }
        return checked;
    }

    public void enableSelected(View view) {
        List<CompanyFences> checked = getCheckedFences();
        // The OS takes no empty request, and there is nothing to change.
        if (checked.isEmpty()) {
            cancelMultiselect(null);
            return;
        }
        progressDialogInstance.show();
        new GeofenceRegistration(this).enableGeofences(checked, 1, getOnSuccessListener(checked, true), getOnFailureListener());
    }

    public void disableSelected(View view) {
        List<CompanyFences> checked = getCheckedFences();
        if (checked.isEmpty()) {
            cancelMultiselect(null);
            return;
        }
        progressDialogInstance.show();
        new GeofenceRegistration(this).disableGeofences(checked, getOnSuccessListener(checked, false), getOnFailureListener());
    }

    /**
     * The stored flags change only once the OS has accepted the change.
     */
    protected OnSuccessListener getOnSuccessListener(final List<CompanyFences> checked, final boolean enabled) {
        return new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                for (CompanyFences fence : checked) {
                    fence.enabled = enabled;
                    fence.save();
                }
                progressDialogInstance.dismiss();
                cancelMultiselect(null);
            }
        };
    }

    protected OnFailureListener getOnFailureListener() {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                progressDialogInstance.dismiss();
                ParseError.parseGeofenceErrorCode(e.getMessage(), GeofenceSettings.this);
            }
        };
    }

    public void cancelMultiselect(View view) {
        adapter.setMultiselectMode(false);
        findViewById(R.id.multiselect_bar).setVisibility(View.GONE);
        loadList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == GEOFENCE_LIST_MODIFIED_DATA) {
            loadList();
        } else if (resultCode == GEOFENCE_LIST_OUT_OF_SYNC) {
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
