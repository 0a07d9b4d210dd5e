/*
 * Every change goes into the futures list first, and then loadFutureList rebuilds all rows from
 * it. A change is a loaded page, a confirmed delete or a newly added future. Loading starts at
 * page 1 on create and on each pull-to-refresh, then follows next_page until the server gives
 * none. The spinner stays on until the last page arrives or a request fails.
 */
package com.daldaren.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.lordabex.Callback;
import com.lordabex.models.Future;
import com.lordabex.models.ListFuturesResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Lists the signed-in user's scheduled (future) statuses in apply order. New ones are added
 * through FutureStatusActivity and a long press deletes one on the server.
 */
public class SchedulerActivity extends SIOActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code for FutureStatusActivity, matched in onActivityResult.
     */
    static final int ADD_FUTURE = 1;

    /**
     * Rows are drawn in this list's order. Page 1 of a refresh clears it, later pages append, and
     * onActivityResult inserts by apply_at.
     */
    List<Future> futures = new ArrayList<>();
    SwipeRefreshLayout mSwipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduler);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView empty = findViewById(R.id.empty);
        empty.setText(getString(R.string.you_have_no_item, getString(R.string.scheduled_statuses)));

        mSwipeLayout = findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        // The spinner is turned on by hand because calling onRefresh directly, unlike a swipe
        // gesture, does not show it.
        mSwipeLayout.setRefreshing(true);
        onRefresh();
    }

    @Override
    public void onRefresh() {
        getFuturesTask(1);
    }

    /**
     * Starts the request for one page; the callback built for that page decides whether another
     * page follows.
     */
    private void getFuturesTask(int page) {
        ((MyApplication) getApplication()).getApi().usersFutures(page, "my", getFuturesResponse(page));
    }

    /**
     * Each page gets its own callback so it knows whether it is page 1. The list is redrawn after
     * every page, so with three pages the rows are rebuilt three times and the spinner stops only
     * after the third.
     */
    private Callback<ListFuturesResponse> getFuturesResponse(final int page) {
        return new Callback<ListFuturesResponse>() {
            @Override
            public void onResponse(Response<ListFuturesResponse> response) {
                // The first page replaces the list; later pages are appended until next_page is null.
                if (page == 1) futures.clear();
                futures.addAll(response.body().futures);
                if (response.body().meta.paging != null && response.body().meta.paging.next_page != null) {
                    // next_page arrives as text and must parse as an int; the next request is sent
                    // from inside this callback, chaining page after page.
                    getFuturesTask(Integer.parseInt(response.body().meta.paging.next_page));
                } else {
                    mSwipeLayout.setRefreshing(false);
                }
                loadFutureList();
                new CompareMeta().compare((MyApplication) getApplication(), response.body().meta);
            }

            @Override
            public void onFailure(Throwable t) {
                // Pages already loaded stay in the list and on screen; only the spinner is
                // stopped.
                ParseError.parse(SchedulerActivity.this, t);
                mSwipeLayout.setRefreshing(false);
            }
        };
    }

    /**
     * Rebuilds every row from scratch, so it can follow any change to futures without tracking
     * which rows moved.
     */
    private void loadFutureList() {
        LinearLayout container = findViewById(R.id.addviews);
        container.removeAllViews();
        findViewById(R.id.empty).setVisibility(futures.isEmpty() ? View.VISIBLE : View.GONE);

        for (final Future future : futures) {
            View row = getLayoutInflater().inflate(R.layout.schedulerrow, container, false);
            // Any status other than "in", in any letter case, is shown as out.
            String status = getString("in".equalsIgnoreCase(future.status) ? R.string.in : R.string.out);
            if (future.comment != null) status += " - " + future.comment;
            ((TextView) row.findViewById(R.id.future_status)).setText(status);
            ((TextView) row.findViewById(R.id.future_time)).setText(new DateFormat(this, future.apply_at).formatFuture());
            // Each row's listener captures its own future, so the delete dialog acts on the row
            // that was pressed.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showDeleteDialog(future);
                    return true;
                }
            });
            container.addView(row);
        }
    }

    private void showDeleteDialog(final Future future) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.delete_item, getString(R.string.scheduled_status)));
        alert.setMessage(getString(R.string.this_item_will_be_deleted, getString(R.string.scheduled_status)));
        alert.setCancelable(true);
        alert.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteFutureTask(future);
            }
        });
        // Back has no listener, so it only closes the dialog.
        alert.setNegativeButton(getString(R.string.back), null);
        alert.show();
    }

    private void deleteFutureTask(final Future future) {
        // The progress dialog is dismissed on both outcomes below.
        progressDialogInstance.show();
        ((MyApplication) getApplication()).getApi().futuresDelete(future.id, new Callback<Object>() {
            @Override
            public void onResponse(Response<Object> response) {
                // The row is removed only after the server confirms the delete.
                futures.remove(future);
                loadFutureList();
                progressDialogInstance.dismiss();
            }

            @Override
            public void onFailure(Throwable t) {
                ParseError.parse(SchedulerActivity.this, t);
                progressDialogInstance.dismiss();
            }
        });
    }

    /**
     * The View parameter fits a click handler's signature; the created future comes back in
     * onActivityResult under ADD_FUTURE.
     */
    public void addFuture(View view) {
        startActivityForResult(new Intent(this, FutureStatusActivity.class), ADD_FUTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The new future arrives as JSON in the "result" extra; a cancelled or data-less result
        // changes nothing.
        if (requestCode == ADD_FUTURE && resultCode == RESULT_OK && data != null) {
            // The new future goes before the first one that applies later, keeping apply order.
            Future future = new Gson().fromJson(data.getStringExtra("result"), Future.class);
            int index = 0;
            while (index < futures.size() && futures.get(index).apply_at <= future.apply_at) index++;
            futures.add(index, future);
            loadFutureList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity, returning to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
