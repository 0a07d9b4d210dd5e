/*
 * Lists a user's status history one page at a time, starting one year back. onCreate sets up the
 * empty-state view, a hidden footer spinner and an adapter over historyItems, and registers itself
 * as the scroll listener; it makes no request itself. onScroll calls getHistoryTask when the last
 * row is visible. getHistoryTask requests page currentPage for the "id" extra, appends the rows,
 * moves currentPage to the server's next_page and removes the footer once there is none. The
 * inProgress flag keeps requests from overlapping, and failures go to handleFailure.
 */
package com.daldaren.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daldaren.android.helpers.RandomHelper;
import com.lordabex.Callback;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.models.ListStatusResponse;
import com.lordabex.models.Status;

import java.util.ArrayList;

import retrofit2.Response;

public class HistoryActivity extends SIOActivity implements AbsListView.OnScrollListener {
	HistoryAdapter adapter;
	ArrayList<History> historyItems = new ArrayList<History>();

	/**
	 * currentPage starts at "1", then holds the server's next_page, and becomes null when there
	 * are no more pages.
	 */
	String startDate, currentPage = "1";

	/**
	 * progress2 is the spinner in the layout, and progress is the footer spinner shown only for
	 * pages after the first.
	 */
	View progress2, progress;

	ListView listView;

	/**
	 * True while a request is in flight; it is cleared at the end of onResponse, in handleFailure
	 * and in the catch block.
	 */
	boolean inProgress = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView emptyText = findViewById(R.id.empty_text1);
		emptyText.setText(getResources().getString(R.string.this_user_has_not_made_any_status_updates));
		ImageView imageView = findViewById(R.id.empty_image);
		imageView.setImageResource(R.mipmap.ic_chat_white);
		findViewById(R.id.empty_text2).setVisibility(View.GONE);


		// One year ago, in seconds
		startDate = "" + yearAgo();

		progress2 = findViewById(R.id.progress2);


		progress = getLayoutInflater().inflate(R.layout.progress, null, false);
		progress.setVisibility(View.GONE);

		listView = findViewById(R.id.listView);
		// The footer is added before setAdapter so the list shows it from the start.
		listView.addFooterView(progress);

		adapter = new HistoryAdapter(this, historyItems);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
	}

	/**
	 * Calls made while a request is running are ignored rather than queued.
	 */
	public void getHistoryTask(String id) {
		if (!inProgress) {
			inProgress = true;
			try {
				// Requests the user's status history
				((MyApplication) getApplication()).getApi().usersHistory(
						Integer.parseInt(currentPage), id, startDate,
						new Callback<ListStatusResponse>() {

							@Override
							public void onResponse(
									Response<ListStatusResponse> response) {
								
								// Once next_page is null, onScroll stops requesting and the footer
								// is removed below.
								currentPage = response.body().meta.paging.next_page;
								progress.setVisibility(View.GONE);
								progress2.setVisibility(View.GONE);

								// The empty view reflects only the latest page, so an empty later
								// page shows it even when earlier rows exist.
								if (response.body().statuses.size() == 0) {
									findViewById(R.id.empty).setVisibility(View.VISIBLE);
								} else {
									findViewById(R.id.empty).setVisibility(View.GONE);
								}

								if (currentPage == null) {
									listView.removeFooterView(progress);
								}

								for (int i = 0; i < response.body().statuses.size(); i++) {
									Status status = response.body().statuses.get(i);
									// A missing changer is stored as "", which makes the adapter
									// show the date without a "by" name.
									if (status.changed_by_user == null) {
										historyItems.add(new History(status.status, status.comment, "" + status.created_at, "", status.application.name));
									} else {
										historyItems.add(new History(status.status, status.comment, "" + status.created_at, status.changed_by_user.name, status.application.name));
									}
								}
								adapter.notifyDataSetChanged();


								// Compares the response meta data with the stored state
								new CompareMeta().compare((MyApplication) getApplication(), response.body().meta);

								inProgress = false;
							}

							@Override
							public void onFailure(Throwable t) {
								handleFailure(t);
							}
						});

			} catch (Exception e) {
				// Catches exceptions thrown while starting the request, such as Integer.parseInt
				// failing on a non-numeric currentPage.
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.please_try_again),
						Toast.LENGTH_SHORT).show();
				findViewById(R.id.failed).setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				progress2.setVisibility(View.GONE);
				inProgress = false;
			}
		}

	}

	/**
	 * A 403 must have a cause. A 403 stores the data from the cause and finishes with result 0. A
	 * 404 sets the user404 flag and finishes; any other failure, even one without a message, goes
	 * to ParseError.
	 */
	public void handleFailure(Throwable t) {
		if ("403 Unauthorized".equalsIgnoreCase(t.getMessage())) {
			String cause = t.getCause().getMessage();

			ParseError.saveNewDataAfter403(getApplicationContext(), cause);

			setResult(RESULT_CANCELED);
			finish();
		} else if ("404".equalsIgnoreCase(t.getMessage())) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("user404", true);
			editor.commit();
			finish();
		} else {
			ParseError.parse(this, t);
		}
		// These lines run after every branch, including those that already called finish().
		findViewById(R.id.failed).setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		progress2.setVisibility(View.GONE);
		inProgress = false;
	}

	public long yearAgo() {
		// Subtracts 365 days in milliseconds and converts to epoch seconds; for example,
		// 1,700,000,000,000 ms gives 1,668,464,000.
		return (System.currentTimeMillis() - 31536000000L) / 1000;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The last visible position includes the footer, so reaching the bottom row triggers the
		// next page.
		if (view.getLastVisiblePosition() == totalItemCount - 1) {
			Log.d("LOAD NEXT", "LOAD NEXT");
			if (progress != null && progress.getVisibility() == View.GONE
					&& currentPage != null) {
				// For the first page, progress2 already shows loading, so the footer stays hidden.
				if (!currentPage.equalsIgnoreCase("1"))
					progress.setVisibility(View.VISIBLE);
				getHistoryTask(getIntent().getStringExtra("id"));
			}
		}
	}


	/**
	 * Opens the current user's history from a notification or similar.
	 */
	public static PendingIntent getActivityPendingIntent() {
		Context context = ContextHelper.get();
		Intent intent = new Intent(context, HistoryActivity.class);
		intent.putExtra("id", MyApplication.getCurrentUser().user_id);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A random action and request code keep each PendingIntent distinct, so earlier ones are
		// not replaced.
		intent.setAction(RandomHelper.newString());

		return PendingIntent.getActivity(
				context, RandomHelper.newInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT
		);
	}
}
