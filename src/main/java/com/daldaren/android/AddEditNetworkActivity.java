/*
 * Lets the user add a new network record (name and SSID) or edit a stored one, which also carries
 * entry and exit status and comment settings. The "network_id" intent extra picks the mode, and a
 * non-null currentNetwork then steers validation, the request fields, the delete menu item and how
 * the server's answer is stored locally. Save validates, shows the progress dialog and sends a
 * create or update through the application's API. Success writes the returned network to the local
 * record and finishes with a modified-data result. A confirmed delete removes the server copy
 * first and the local one after.
 */
package com.daldaren.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.lordabex.Callback;
import com.lordabex.models.CreateNetworkResponse;
import com.lordabex.models.Network;

import retrofit2.Response;

public class AddEditNetworkActivity extends SIOActivity {

	/**
	 * Only the name and SSID fields are bound in both modes; the comment fields and the two
	 * spinners are bound only when editing, and stay null when adding.
	 */
	EditText name, ssid, entry_comment, exit_comment;
	AppCompatSpinner entry_status, exit_status;
	/**
	 * Stays null when adding; a non-null value marks edit mode for the rest of the class.
	 */
	CompanyNetworks currentNetwork;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addedit_network);
		initScreen();
	}

	protected void initScreen() {

		// The default of -1 means a missing extra is treated the same as an explicit request to
		// add.
		int network_id = getIntent().getIntExtra("network_id", -1);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((TextView) findViewById(R.id.entry_behavior)).setText(
				getString(R.string.item_behavior, getString(R.string.entry))
		);
		((TextView) findViewById(R.id.exit_behavior)).setText(
				getString(R.string.item_behavior, getString(R.string.exit))
		);
		name = findViewById(R.id.name);
		ssid = findViewById(R.id.ssid);

		String toolbar_title_text = "";

		if (network_id == -1) {
			//adding a new network:
			toolbar_title_text = getString(R.string.add_item, getString(R.string.network));
			// The entry and exit settings are hidden when adding, because these values are only
			// sent in the update request.
			findViewById(R.id.advanced_settings).setVisibility(View.GONE);
			// Prefills the SSID with the network the device is connected to now, so the common
			// case needs no typing.
			String currentSSID = getNetworkHelper().getCurrentSSID();
			ssid.setText(currentSSID);
		} else {
			//editing an existing network:
			toolbar_title_text = getString(R.string.edit_item, getString(R.string.network));

			entry_status = findViewById(R.id.entry_status);
			exit_status = findViewById(R.id.exit_status);
			entry_comment = findViewById(R.id.entry_comment);
			exit_comment = findViewById(R.id.exit_comment);
			((TextView) findViewById(R.id.entry_behavior_text)).setText(
					getString(R.string.enter_exit_behavior_text, getString(R.string.entering))
			);
			((TextView) findViewById(R.id.exit_behavior_text)).setText(
					getString(R.string.enter_exit_behavior_text, getString(R.string.exiting))
			);

			// The lookup takes the id as a string, for example 7 becomes "7". A missing record
			// means the caller's list is stale, so the out-of-sync result asks it to reload, and
			// the return keeps the code below from reading a null record.
			currentNetwork = MyApplication.lookUpNetworkById("" + network_id);
			if (currentNetwork == null) {
				setResult(NetworkSettings.NETWORK_LIST_OUT_OF_SYNC);
				finish();
				return;
			}

			name.setText(currentNetwork.name);
			ssid.setText(currentNetwork.ssid);

			// The listeners are attached before the stored selections are applied, so the initial
			// selection also sets whether each extras block is shown.
			setSpinnerListeners();
			setEntryExitStatusValues();
			entry_comment.setText(currentNetwork.comment_on_entry);
			exit_comment.setText(currentNetwork.comment_on_exit);
		}

		getSupportActionBar().setTitle(toolbar_title_text);
	}

	protected void setSpinnerListeners() {

		entry_status.setOnItemSelectedListener(getSpinnerSelectedItemListener(findViewById(R.id.entry_extras)));

		exit_status.setOnItemSelectedListener(getSpinnerSelectedItemListener(findViewById(R.id.exit_extras)));
	}

	//Aligns the selected item's padding and hides the extra views when "off" is selected:
	protected AdapterView.OnItemSelectedListener getSpinnerSelectedItemListener(final View bottomViews) {
		return new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The listener can be called without an item view, so there is nothing to pad in
				// that case.
				if (selectedItemView == null) return;
				// Copies the left padding of the behavior text so the chosen item lines up with
				// the text above it.
				selectedItemView.setPadding(
						findViewById(R.id.entry_behavior_text).getPaddingLeft(),
						selectedItemView.getPaddingTop(),
						selectedItemView.getPaddingRight(),
						selectedItemView.getPaddingBottom()
				);
				// Position 2 is the "off" entry (see getEntryExitStatusValue), which has no
				// comment to edit, so its extras are hidden.
				if (position == 2) {
					bottomViews.setVisibility(View.GONE);
				} else {
					bottomViews.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		};
	}

	/**
	 * Maps each stored status to a spinner position ignoring case: "in" gives 0, "out" gives 1 and
	 * any other text gives 2, the "off" entry. For example "IN" selects 0.
	 */
	public void setEntryExitStatusValues() {

		String status_on_entry = currentNetwork.status_on_entry;
		String status_on_exit = currentNetwork.status_on_exit;

		if (status_on_entry.equalsIgnoreCase("in")) {
			entry_status.setSelection(0);
		} else if (status_on_entry.equalsIgnoreCase("out")) {
			entry_status.setSelection(1);
		} else {
			entry_status.setSelection(2);
		}

		if (status_on_exit.equalsIgnoreCase("in")) {
			exit_status.setSelection(0);
		} else if (status_on_exit.equalsIgnoreCase("out")) {
			exit_status.setSelection(1);
		} else {
			exit_status.setSelection(2);
		}

	}

	/**
	 * Reverse of setEntryExitStatusValues: any position other than 0 or 1 is sent as "off".
	 */
	public String getEntryExitStatusValue(AppCompatSpinner spinnerView) {
		if (spinnerView.getSelectedItemPosition() == 0) {
			return "in";
		} else if (spinnerView.getSelectedItemPosition() == 1) {
			return "out";
		} else {
			return "off";
		}
	}

	/**
	 * Returns true when something is wrong. Every check runs, rather than stopping at the first
	 * failure, so all bad fields show their error at once.
	 */
	public boolean areInputFieldsInvalid() {
		String name_text = name.getText().toString();
		String ssid_text = ssid.getText().toString();

		boolean error = false;

		if (name_text.isEmpty()) {
			name.setError(getString(R.string.required));
			error = true;
		}
		if (ssid_text.isEmpty()) {
			ssid.setError(getString(R.string.required));
			error = true;
		}
		// These checks apply only in edit mode, where these views are bound.
		if (currentNetwork != null) {
			String entry_comment_text = entry_comment.getText().toString();
			String exit_comment_text = exit_comment.getText().toString();
			// A comment is needed only when that direction is not off. For example, with entry on
			// "in" and an empty comment, the comment is flagged.
			if (entry_comment_text.isEmpty() && entry_status.getSelectedItemPosition() != 2) {
				entry_comment.setError(getString(R.string.required));
				error = true;
			}
			if (exit_comment_text.isEmpty() && exit_status.getSelectedItemPosition() != 2) {
				exit_comment.setError(getString(R.string.required));
				error = true;
			}

			// Turning both directions off is rejected, so at least one of them must stay active.
			if (
					entry_status.getSelectedItemPosition() == 2 &&
					exit_status.getSelectedItemPosition() == 2
			) {
				Toast.makeText(this, getString(R.string.entry_exit_both_off_error), Toast.LENGTH_LONG).show();
				error = true;
			}
		}

		return error;
	}

	public void saveNetwork() {
		if (areInputFieldsInvalid()) {
			return;
		}

		// The progress dialog opens only after validation passes; a failure callback closes it,
		// and success finishes the activity.
		progressDialogInstance.show();
		Network network_request = new Network();
		network_request.name = name.getText().toString();
		network_request.ssid = ssid.getText().toString();

		if (currentNetwork == null) {
			//we are creating a new network:
			((MyApplication) getApplication()).getApi().networksCreate(
					network_request,
					saveNetworkCallback()
			);
		} else {
			//we are editing an existing network:
			network_request.id = "" + currentNetwork.network_id;
			network_request.status_on_entry = getEntryExitStatusValue(entry_status);
			network_request.status_on_exit = getEntryExitStatusValue(exit_status);
			network_request.comment_on_entry = entry_comment.getText().toString();
			network_request.comment_on_exit = exit_comment.getText().toString();
			// The dwell times cannot be edited here, so they are copied from the stored record to
			// send them back unchanged.
			network_request.dwell_time_on_entry = currentNetwork.dwell_time_on_entry;
			network_request.dwell_time_on_exit = currentNetwork.dwell_time_on_exit;

			((MyApplication) getApplication()).getApi().networksUpdate(
					"" + currentNetwork.network_id,
					network_request,
					saveNetworkCallback()
			);

		}
	}

	/**
	 * Shared by create and update; storeNetworkChanges picks insert or update from currentNetwork.
	 */
	public Callback<CreateNetworkResponse> saveNetworkCallback() {
		return new Callback<CreateNetworkResponse>() {
			@Override
			public void onResponse(Response<CreateNetworkResponse> response) {

				//update our network list accordingly:
				Network network = response.body().networks;
				storeNetworkChanges(network);

				//let parent screen know what happened, so it can reload:
				setResult(NetworkSettings.NETWORK_LIST_MODIFIED_DATA);
				finish();
				return;
			}

			@Override
			public void onFailure(Throwable t) {
				ParseError.parse(AddEditNetworkActivity.this, t);
				progressDialogInstance.dismiss();
				// A "404" message is taken to mean the network no longer exists on the server, so
				// the caller is told to reload its list.
				if ("404".equalsIgnoreCase(t.getMessage())) {
					setResult(NetworkSettings.NETWORK_LIST_OUT_OF_SYNC);
					finish();
				} else {
					if (ParseError.isCompanyLimitReached(t)) {
						Toast.makeText(AddEditNetworkActivity.this, getString(R.string.item_exceed_limit_of_item, getString(R.string.networks), "100"), Toast.LENGTH_LONG).show();
					}

				}

			}
		};
	}

	/**
	 * Copies the server's returned values, not the form text, so the local record matches what the
	 * server stored.
	 */
	public void storeNetworkChanges(Network network) {
		// When editing an existing Network we must update its settings:
		if (currentNetwork == null) {
			//add this new network to the DB
			new CompanyNetworks(network).save();
		} else {
			//update an existing network
			currentNetwork.name = network.name;
			currentNetwork.ssid = network.ssid;
			currentNetwork.comment_on_entry = network.comment_on_entry;
			currentNetwork.comment_on_exit = network.comment_on_exit;
			currentNetwork.status_on_entry = network.status_on_entry;
			currentNetwork.status_on_exit = network.status_on_exit;
			currentNetwork.dwell_time_on_entry = network.dwell_time_on_entry;
			currentNetwork.dwell_time_on_exit = network.dwell_time_on_exit;
			currentNetwork.save();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.save) {
			saveNetwork();
		} else if (item.getItemId() == R.id.delete) {
			showDeleteConfirmationDialog();
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.save_and_delete_option, menu);
		// The delete item is shown only in edit mode, which is the only way deleteNetworkTask can
		// be reached.
		if (currentNetwork == null) {
			//don't display delete button if we're adding a new network
			menu.findItem(R.id.delete).setVisible(false);
		} else {
			menu.findItem(R.id.delete).setVisible(true);
		}
		return true;
	}

	protected void showDeleteConfirmationDialog() {
		AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder();
		alertDialogBuilder.setTitle(getString(R.string.delete_item, getString(R.string.network)));
		alertDialogBuilder.setMessage(getString(R.string.this_item_will_be_deleted, getString(R.string.network)));
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton(getString(R.string.delete), getAlertDeleteButtonListener());
		alertDialogBuilder.setNegativeButton(getString(R.string.back), getAlertBackButtonListener());
		alertDialogBuilder.show();
	}

	protected DialogInterface.OnClickListener getAlertDeleteButtonListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				deleteNetworkTask();
			}
		};
	}

	protected DialogInterface.OnClickListener getAlertBackButtonListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		};
	}

	protected void deleteNetworkTask() {
		progressDialogInstance.show();
		((MyApplication) getApplication()).getApi().networksDelete(
				"" + currentNetwork.network_id, getDeleteNetworkCallback()
		);
	}

	protected Callback<Object> getDeleteNetworkCallback() {
		return new Callback<Object>() {
			@Override
			public void onResponse(Response<Object> response) {
				// The local record is removed only after the server confirms. The out-of-sync
				// result then makes the caller reload.
				currentNetwork.delete();
				setResult(NetworkSettings.NETWORK_LIST_OUT_OF_SYNC);
				finish();
			}

			@Override
			public void onFailure(Throwable t) {
				ParseError.parse(AddEditNetworkActivity.this, t);
				progressDialogInstance.dismiss();
			}
		};
	}

	/**
	 * Takes a View so it fits the signature of a click handler declared in a layout.
	 */
	public void name_help(View view) {
		showHelpDialog(
				getString(R.string.name),
				getString(R.string.network_name_info)
		);
	}

	public void ssid_help(View view) {
		showHelpDialog(
				getString(R.string.network_ssid),
				getString(R.string.network_ssid_info)
		);
	}


	protected void showHelpDialog(String title, String message) {
		AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder();
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton(getString(R.string.back), getCloseDialogButton());
		alertDialogBuilder.show();
	}

	/**
	 * Each call makes a new builder tied to this activity.
	 */
	protected AlertDialog.Builder getAlertDialogBuilder() {
		return new AlertDialog.Builder(this);
	}

	protected DialogInterface.OnClickListener getCloseDialogButton() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		};
	}

	/**
	 * Makes a new helper on each call.
	 */
	protected NetworkHelper getNetworkHelper() {
		return new NetworkHelper(this);
	}
}
