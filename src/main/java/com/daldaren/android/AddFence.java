/*
 * Lets the user choose a geofence's center in one of three ways: the device's last known location,
 * a postal address picked from the contacts, or an address typed into a dialog. Addresses are
 * turned into coordinates with a Geocoder. Every path that finds coordinates starts
 * AddGeofenceActivity with "lat" and "lon" extras under ADD_GEOFENCE. When that screen returns
 * RESULT_OK, this one reports a modified geofence list and finishes. When the location is
 * unavailable, the typed-address dialog opens instead.
 */
package com.daldaren.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

public class AddFence extends SIOActivity {

	/**
	 * Request codes that onActivityResult uses to tell the geofence screen's result apart from the
	 * contact picker's.
	 */
	static int ADD_GEOFENCE = 120;
	static int FROM_CONTACTS = 121;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_fence);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(
				getResources().getString(R.string.add_item, getResources().getString(R.string.geofence))
		);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void pressCurrentLocation(View view) {

		// The dialog is closed in the location listener, which runs on success and also on failure
		// through the listener below.
		progressDialogInstance.show();
		FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);
		// The listeners are bound to this activity, so they are removed when the activity stops. A
		// failure is handled as an unknown location.
		locationClient.getLastLocation().addOnSuccessListener(this, getLocationListener())
				.addOnFailureListener(this, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						// A failed lookup goes through the same path as a missing location, which
						// ends in manual entry.
						getLocationListener().onSuccess(null);
					}
				});
	}

	protected OnSuccessListener<Location> getLocationListener() {
		return new OnSuccessListener<Location>() {

			@Override
			public void onSuccess(Location currentLocation) {
				progressDialogInstance.dismiss();
				// getLastLocation can yield null when the device has no cached fix.
				if (currentLocation != null) {
					//if person has current location of device then proceed to geofence screen:

					Intent geofence_intent = new Intent(AddFence.this, AddGeofenceActivity.class);
					geofence_intent.putExtra("lat", currentLocation.getLatitude());
					geofence_intent.putExtra("lon", currentLocation.getLongitude());
					startActivityForResult(geofence_intent, ADD_GEOFENCE);
				} else {
					//if we cannot access current location then consider it an error and allow user to edit address manually:
					Toast.makeText(
							AddFence.this,
							getString(R.string.unable_to_establish_current_location),
							Toast.LENGTH_LONG
					).show();
					// Passes null because pressManual does not use its View.
					pressManual(null);
				}
			}
		};
	}

	public void pressAddressBook(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		// Limits the picker to postal address entries, so the result points at an address row.
		intent.setType(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE);

		startActivityForResult(intent, FROM_CONTACTS);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FROM_CONTACTS) {
			if (resultCode == RESULT_OK) {
				getAddressFromData(data);
			}

		} else if (requestCode == ADD_GEOFENCE) {
			if (resultCode == RESULT_OK) {
				//a geofence was just added, so go back to Geofence list screen:
				setResult(GeofenceSettings.GEOFENCE_LIST_MODIFIED_DATA);
				finish();
			}
		}
	}

	protected void getAddressFromData(Intent data) {
		// Reads the first row of the picked address; an empty result shows the generic error.
		Cursor cursor = managedQuery(data.getData(), null, null, null, null);
		if (cursor.moveToFirst()) {
			try {
				// DATA1 is the shared generic data column, which holds the formatted address on a
				// postal row.
				String fullAddress = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
				Geocoder coder = new Geocoder(this);
				startScreenWithAddress(coder, fullAddress);
			} catch (Exception e) {
				String error = getString(R.string.error);
				Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			}
		} else {
			String error = getString(R.string.error);
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		}
	}

	public void pressManual(View view) {
		AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder();
		alertDialogBuilder.setTitle(getString(R.string.manually_enter_address));
		alertDialogBuilder.setMessage(getString(R.string.custom_address_message));
		alertDialogBuilder.setCancelable(true);
		final EditText input = new EditText(AddFence.this);
		input.setHint(getString(R.string.address));
		input.setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS));
		input.requestFocus();
		//fire keyboard on the input field:
		input.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(input, 0);
			}
		}, 200);

		input.setGravity(Gravity.CENTER_HORIZONTAL);
		alertDialogBuilder.setView(input);
		alertDialogBuilder.setPositiveButton(getString(R.string.add), getManualAddressButtonListener(input));
		// Back does nothing extra, because the dialog closes itself on that button.
		alertDialogBuilder.setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});
		// show() returns the dialog. Replacing the positive button's click handler after that
		// stops it from closing on its own.
		final AlertDialog dialog = alertDialogBuilder.show();
		// Add is handled here, so the dialog stays open when the address is empty.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Reuses the builder's listener, so validation and geocoding stay in one place.
				getManualAddressButtonListener(input).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}

	protected AlertDialog.Builder getAlertDialogBuilder() {
		return new AlertDialog.Builder(this);
	}

	protected DialogInterface.OnClickListener getManualAddressButtonListener(final EditText input) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String fullAddress = input.getText().toString();
				// An empty address is never geocoded; the field is flagged instead and the dialog stays.
				if (fullAddress.length() > 0) {
					dialog.dismiss();
					Geocoder coder = new Geocoder(AddFence.this);
					startScreenWithAddress(coder, fullAddress);
				} else {
					input.setError(getString(R.string.required));
				}
			}
		};
	}

	/**
	 * Asks for at most one match and uses its coordinates. Any exception, such as an I/O error
	 * when the geocoding service cannot be reached, shows the generic error toast.
	 */
	public void startScreenWithAddress(Geocoder coder, String fullAddress) {
		try {
			List<Address> addresses = coder.getFromLocationName(fullAddress, 1);
			// No match means the address could not be resolved, so the user is told it is invalid
			// and stays on this screen.
			if (addresses.size() > 0) {
				//the address was geocoded so now start the geofence screen with the geocoded address:
				Intent geofence_intent = new Intent(AddFence.this, AddGeofenceActivity.class);
				geofence_intent.putExtra("lat", addresses.get(0).getLatitude());
				geofence_intent.putExtra("lon", addresses.get(0).getLongitude());
				startActivityForResult(geofence_intent, ADD_GEOFENCE);
			} else {
				String message = getString(R.string.invalid_address);
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
	}
}
