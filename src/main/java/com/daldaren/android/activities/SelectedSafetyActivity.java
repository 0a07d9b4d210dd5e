/*
 * Shows one safety rule, fetched by the id in the launching intent, and the users currently listed
 * under it. onCreate builds the list with a header and an adapter over the shared users list.
 * onResume, pull-to-refresh and the retry actions all go through refreshSafety. On success the
 * callback replaces the users, fills the header and footer, and rebuilds the menu. On failure it
 * shows a full-screen error when nothing has loaded yet, and otherwise a snackbar with retry. A
 * non-null selected_safety marks the screen as loaded and enables the edit menu.
 */
package com.daldaren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.daldaren.android.AddEditSafetyNotification;
import com.daldaren.android.CompareMeta;
import com.daldaren.android.DateFormat;
import com.daldaren.android.MyApplication;
import com.daldaren.android.ParseError;
import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.SelectedUserActivity;
import com.daldaren.android.models.CompanyGroups;
import com.daldaren.android.views.ContentLoadFailureView;
import com.daldaren.android.views.EmptyListWarningView;
import com.lordabex.Callback;
import com.lordabex.models.CreateSafetyResponse;
import com.lordabex.models.Safety;
import com.lordabex.models.User;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

public class SelectedSafetyActivity extends SIOActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	/**
	 * The same list instance is given to the adapter, so it is changed in place and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	ArrayList<User> users = new ArrayList<>();
	ViewGroup lvheader;
	ViolatorAdapter adapter;
	SwipeRefreshLayout srl;
	/**
	 * Null until the first successful response, and kept through later failures, which is how
	 * onFailure tells a first-load failure from a refresh failure.
	 */
	Safety selected_safety;
	EmptyListWarningView emptyListWarningView;
	ContentLoadFailureView contentLoadFailureView;
	View timestampFooter;
	TextView timestampFooterText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_safety);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		initScreen();
	}

	private void initScreen() {
		emptyListWarningView = findViewById(R.id.emptyListWarning);
		emptyListWarningView.setTitle(getString(R.string.no_users_to_display, getString(R.string.safety)));

		contentLoadFailureView = findViewById(R.id.contentLoadFailureView);
		contentLoadFailureView.enableRetry(getActionClickListener());

		ListView lv = findViewById(R.id.listview);
		lvheader = (ViewGroup) getLayoutInflater().inflate(R.layout.violatorheader, lv, false);
		// Added as not selectable, so taps on the header never reach onItemClick.
		lv.addHeaderView(lvheader, null, false);

		timestampFooter = findViewById(R.id.timestampFooter);
		timestampFooterText = findViewById(R.id.timestampFooterText);

		adapter = new ViolatorAdapter(SelectedSafetyActivity.this, users);
		lv.setAdapter(adapter);

		srl = findViewById(R.id.swipe_container);
		srl.setOnRefreshListener(this);

		setListClickListener(lv);

		// Dismissed by either branch of the refresh callback; onResume shows it again before its
		// own refresh.
		progressDialogInstance.show();
	}

	private void setListClickListener(ListView lv) {
		// Only users whose role has user_board can open a row; for the rest, a transparent
		// selector removes the press highlight.
		if (MyApplication.getCurrentUser().role().user_board) {
			lv.setOnItemClickListener(this);
		} else {
			lv.setSelector(android.R.color.transparent);
		}
	}

	private void refreshSafety() {
		// Any snackbar from an earlier failure is hidden before the new request starts.
		snackbarHelper.hide();

		String id = getIntent().getStringExtra("id");
		((MyApplication) getApplication()).getApi().safetyGet(id, getRefreshSafetyResponse());
	}

	private void showOrHideEmptyListWarningView() {

		if (users.size() == 0) {
			findViewById(R.id.topContentSpacer).setVisibility(View.VISIBLE);

			emptyListWarningView.show();
			timestampFooter.setVisibility(View.GONE);
		} else {
			emptyListWarningView.hide();
			timestampFooter.setVisibility(View.VISIBLE);
		}
	}

	private void setTimestampTextViews() {
		// The current time in seconds is what is shown as the last refresh.
		long timestamp = System.currentTimeMillis() / 1000;
		DateFormat timestampFormat = new DateFormat(this, timestamp);
		String timestampText = this.getString(R.string.last_refreshed_at, timestampFormat.format());

		timestampFooterText.setText(timestampText);
		// The same text goes into the empty-list warning, so the refresh time stays visible when
		// the footer is hidden for an empty list.
		emptyListWarningView.setText(timestampText);
	}

	private Callback<CreateSafetyResponse> getRefreshSafetyResponse() {
		return new Callback<CreateSafetyResponse>() {

			@Override
			public void onResponse(Response<CreateSafetyResponse> response) {
				// selected_safety is set before the header text, loadInformationFromSafety and
				// invalidateOptionsMenu, all of which read it; the menu rebuild then inflates the
				// edit option.
				selected_safety = response.body().safeties;
				users.clear();
				users.addAll(response.body().users);
				lvheader.setVisibility(View.VISIBLE);
				contentLoadFailureView.hide();

				setTimestampTextViews();
				showOrHideEmptyListWarningView();

				TextView body = lvheader.findViewById(R.id.violators);
				body.setText(SelectedSafetyActivity.this.getString(R.string.users_still_x, selected_safety.status));

				adapter.notifyDataSetChanged();
				loadInformationFromSafety();
				invalidateOptionsMenu();

				new CompareMeta().compare((MyApplication) getApplication(), response.body().meta);

				// Both the pull-to-refresh spinner and the progress dialog are stopped on success
				// and on failure, whichever started the request.
				srl.setRefreshing(false);
				progressDialogInstance.dismiss();
			}

			@Override
			public void onFailure(Throwable t) {
				ParseError.parse(SelectedSafetyActivity.this, t);

				// With nothing loaded yet there is no content to keep, so the title falls back to
				// a generic one and the full-screen retry view is shown instead of a snackbar.
				if (!isSafetyLoaded()) {
					SelectedSafetyActivity.this.setTitle(SelectedSafetyActivity.this.getString(R.string.safety));
					contentLoadFailureView.show();
				} else {
					snackbarHelper.showWithAction(getString(R.string.please_try_again), Snackbar.LENGTH_INDEFINITE,
							getString(R.string.retry), getActionClickListener());
				}

				srl.setRefreshing(false);
				progressDialogInstance.dismiss();
			}
		};
	}

	private boolean isSafetyLoaded() {
		return selected_safety != null;
	}

	private View.OnClickListener getActionClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				progressDialogInstance.show();
				refreshSafety();
			}
		};
	}

	private void loadInformationFromSafety() {
		TextView rules = lvheader.findViewById(R.id.rules);
		TextView days = lvheader.findViewById(R.id.days);

		String group = getResources().getString(R.string.everybody);
		// The group name defaults to everybody when group_id is null or matches no stored group;
		// for example, group_id "7" picks the group whose group_id is 7.
		if (selected_safety.group_id != null) {
			List<CompanyGroups> groups = CompanyGroups.listAll(CompanyGroups.class);
			for (int i = 0; i < groups.size(); i++) {
				if (groups.get(i).group_id == Integer.parseInt(selected_safety.group_id)) {
					group = groups.get(i).name;
					break;
				}
			}
		}

		String post_string;
		// Matched case-insensitively, so "IN" and "in" both read as in; any other value is shown
		// as out.
		if (selected_safety.status.equalsIgnoreCase("in")) {
			post_string = getResources().getString(R.string.in_lowercase);
		} else {
			post_string = getResources().getString(R.string.out_lowercase);
		}

		String dayString = "";
		// wdays is read as a string of single digits, one per day; for example, "15" becomes "Mon,
		// Fri, " and the next line trims the trailing comma and space.
		for (int i = 0; i < selected_safety.wdays.length(); i++) {
			dayString = dayString + this.getShortDateString(Integer.parseInt("" + selected_safety.wdays.charAt(i))) + ", ";
		}
		dayString = dayString.substring(0, dayString.length() - 2);

		String showtime;
		// A null unsafe_after means a rule that fires at a time of day; otherwise the rule fires
		// after that many hours in the given state.
		if (selected_safety.unsafe_after == null) {
			// It's a time
			String time;

			boolean is24 = android.text.format.DateFormat.is24HourFormat(this);
			if (is24) {
				time = selected_safety.run_time;
				// In 24-hour mode a single-digit hour is padded, so "9:30" is shown as "09:30".
				if (time.length() == 4) {
					time = "0" + time;
				}
			} else {
				time = formatTime(selected_safety.run_time);
			}

			showtime = time;
			String rule = getResources().getString(R.string.safety_item_string_at);
			rules.setText(String.format(rule, group, post_string, showtime));
		} else {
			// It's a timespan
			if (selected_safety.unsafe_after == 1) {
				showtime = getResources().getString(R.string.onehours);
			} else {
				showtime = getResources().getString(R.string.xhours, "" + selected_safety.unsafe_after);
			}

			String rule = getResources().getString(R.string.safety_item_string_for_longer_than);
			rules.setText(String.format(rule, group, post_string, showtime));
		}

		days.setText(dayString);
		getSupportActionBar().setTitle(selected_safety.name);
	}

	@Override
	public void onResume() {
		super.onResume();

		progressDialogInstance.show();
		refreshSafety();
	}

	/**
	 * Converts "H:mm" to the locale's 12-hour form, for example "14:05" to "2:05 PM"; if parsing
	 * fails, the input is returned unchanged.
	 */
	private String formatTime(String time) {
		String _24HourTime = time;

		try {
			SimpleDateFormat _24HourSDF = new SimpleDateFormat("H:mm", Locale.getDefault());
			Date _24HourDt = _24HourSDF.parse(_24HourTime);
			SimpleDateFormat _12HourSDF = new SimpleDateFormat("h:mm aa", Locale.getDefault());
			return _12HourSDF.format(_24HourDt);
		} catch (Exception e) {
			e.printStackTrace();

			return _24HourTime;
		}
	}

	private String getShortDateString(int dayOfWeek) {
		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] days = dfs.getShortWeekdays();

		// Short weekday names are indexed 1 to 7 starting with Sunday, so digit 0 maps to Sunday
		// and 6 to Saturday.
		return days[dayOfWeek + 1];
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Before the first load the menu stays empty, so edit cannot be chosen while
		// selected_safety is null.
		if (!isSafetyLoaded()) {
			return true;
		}

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.editoption, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Every field of the loaded safety is passed with edit set to true, so the editor opens
		// filled in.
		if (id == R.id.edit_user) {
			Intent myIntent = new Intent(getApplicationContext(), AddEditSafetyNotification.class);

			myIntent.putExtra("edit", true);

			myIntent.putExtra("id", selected_safety.id);
			myIntent.putExtra("name", selected_safety.name);
			myIntent.putExtra("group_id", selected_safety.group_id);
			myIntent.putExtra("device_id", selected_safety.device_id);
			myIntent.putExtra("run_time", selected_safety.run_time);
			myIntent.putExtra("run_time_zone", selected_safety.run_time_zone);
			myIntent.putExtra("status", selected_safety.status);
			myIntent.putExtra("unsafe_after", selected_safety.unsafe_after);
			myIntent.putExtra("wdays", selected_safety.wdays);

			startActivity(myIntent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRefresh() {
		refreshSafety();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent select = new Intent(getApplicationContext(), SelectedUserActivity.class);
		// The user comes from the row's tag rather than the position, which the header row would
		// shift by one; ids and names are sent as strings, and comment and image are sent empty.
		select.putExtra("id", "" + ((User) view.getTag()).id);

		select.putExtra("status", selected_safety.status);
		select.putExtra("name", "" + ((User) view.getTag()).name);

		select.putExtra("comment", "");
		select.putExtra("image", "");

		startActivity(select);
	}

	/**
	 * Rows are recycled through convertView, and each row's tag is set to its User for
	 * onItemClick.
	 */
	public class ViolatorAdapter extends ArrayAdapter<User> {
		public ViolatorAdapter(Context context, ArrayList<User> violators) {
			super(context, R.layout.violatorrow, violators);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			User person = getItem(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.violatorrow, null);
			}

			TextView username = convertView.findViewById(R.id.name);
			username.setText(person.name);

			convertView.setTag(person);
			return convertView;
		}
	}
}
