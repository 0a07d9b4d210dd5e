package com.daldaren.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daldaren.android.adapters.AsuFeatureListAdapter;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the geofence, beacon and network lists: rows from the local store by name, a tap edits
 * one and the add button adds one (for result), pull-to-refresh syncs with the server, and a long
 * press starts selecting rows to enable or disable together.
 */
public abstract class AsuListSettingsActivity<T extends SugarRecord> extends SIOActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    static final int CODE_ADD_EDIT = 1;

    private final Class<T> type;
    private final int layout, title, listModifiedData, listOutOfSync;

    ArrayList<T> items = new ArrayList<>();
    AsuFeatureListAdapter<T> adapter;
    SwipeRefreshLayout mSwipeLayout;

    /**
     * listModifiedData and listOutOfSync are the result codes of the add and edit screens: the
     * local list changed, or it no longer matches the server.
     */
    protected AsuListSettingsActivity(Class<T> type, int layout, int title, int listModifiedData, int listOutOfSync) {
        this.type = type;
        this.layout = layout;
        this.title = title;
        this.listModifiedData = listModifiedData;
        this.listOutOfSync = listOutOfSync;
    }

    protected abstract AsuFeatureListAdapter<T> createAdapter(ArrayList<T> items);

    protected abstract Intent getAddIntent();

    protected abstract Intent getEditIntent(T item);

    protected abstract boolean isChecked(T item);

    protected abstract void setChecked(T item, boolean checked);

    protected abstract void setCheckedEnabled(boolean enabled);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(title));

        ((TextView) findViewById(R.id.empty)).setText(getString(R.string.you_have_no_item, getString(title)));
        mSwipeLayout = findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);

        adapter = createAdapter(items);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        loadList();
    }

    protected void loadList() {
        items.clear();
        items.addAll(SugarRecord.listAll(type, "name"));
        adapter.notifyDataSetChanged();
        findViewById(R.id.empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    protected void refreshFailed(Throwable t) {
        ParseError.parse(this, t);
        mSwipeLayout.setRefreshing(false);
    }

    protected void refreshComplete() {
        mSwipeLayout.setRefreshing(false);
        loadList();
    }

    public void add(View view) {
        startActivityForResult(getAddIntent(), CODE_ADD_EDIT);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        T item = items.get(position);
        if (adapter.isInMultiselectMode()) {
            setChecked(item, !isChecked(item));
            adapter.notifyDataSetChanged();
        } else {
            startActivityForResult(getEditIntent(item), CODE_ADD_EDIT);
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

    protected List<T> getCheckedItems() {
        List<T> checked = new ArrayList<>();
        for (T item : items) {
            if (isChecked(item)) checked.add(item);
        }
        return checked;
    }

    public void enableSelected(View view) {
        setCheckedEnabled(true);
    }

    public void disableSelected(View view) {
        setCheckedEnabled(false);
    }

    public void cancelMultiselect(View view) {
        adapter.setMultiselectMode(false);
        findViewById(R.id.multiselect_bar).setVisibility(View.GONE);
        loadList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == listModifiedData) {
            loadList();
        } else if (resultCode == listOutOfSync) {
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
