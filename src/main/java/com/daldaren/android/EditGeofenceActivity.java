/*
 * Edits one stored geofence. initScreen finds it by the "geofence_id" extra, fills the name, entry
 * and exit spinners and comments from it, and copies its radius and coordinates into
 * selected_radius, markerLat and markerLon. Those three fields are shared state: the map circle,
 * marker and camera read them, as do the details screen opened by openMapDetails and the update
 * request, and onActivityResult overwrites them. Saving validates the fields, sends an update
 * through the application's API and, on success, copies the server's reply into the local fence
 * before finishing with a result code. Deleting goes through a confirmation dialog and an API
 * delete.
 */
package com.daldaren.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lordabex.Callback;
import com.lordabex.models.CreateFenceResponse;
import com.lordabex.models.Fence;

import retrofit2.Response;

public class EditGeofenceActivity extends SIOActivity implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback{

	/**
	 * Views bound in initScreen; the two spinners map positions 0, 1 and 2 to the statuses "in",
	 * "out" and "off".
	 */
	EditText name;
	AppCompatSpinner entry_status;
	AppCompatSpinner exit_status;
	EditText entry_comment;
	EditText exit_comment;
	
	/**
	 * Local record of the fence being edited, found in initScreen; storeFenceChanges writes server
	 * results into it and the delete callback removes it.
	 */
	CompanyFences currentFence;

    /**
     * Request code for the details screen started by openMapDetails; onActivityResult reads that
     * screen's extras only when it sees this code together with RESULT_OK.
     */
    static int CODE_UPDATE_FENCE_DETAILS = 10;

    /**
     * Radius (in metres, as given to CircleOptions.radius) and centre of the fence as currently
     * edited; these defaults hold only until initScreen copies the fence's values.
     */
    int selected_radius = 150;
	double markerLat = 0;
	double markerLon = 0;

	/**
	 * Created on the first notifyMapOfChanges, then moved or resized in place, so repeated updates
	 * never add a second circle or marker.
	 */
	Circle current_radius_map_circle;
	Marker current_map_marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_geofence);
        initScreen();
    }

    protected void initScreen(){

    	// A missing extra gives -1, which reaches the lookup below as the string "-1".
    	int currentGeofenceId = getIntent().getIntExtra("geofence_id",-1);

    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		((TextView)findViewById(R.id.entry_behavior)).setText(getString(R.string.item_behavior,getString(R.string.entry)));
		((TextView)findViewById(R.id.exit_behavior)).setText(getString(R.string.item_behavior,getString(R.string.exit)));

		name = findViewById(R.id.name);

		String actionBarTitle = getString(R.string.edit_item,getString(R.string.geofence));
		
		
		entry_status = findViewById(R.id.entry_status);
		exit_status = findViewById(R.id.exit_status);
		entry_comment = findViewById(R.id.entry_comment);
		exit_comment = findViewById(R.id.exit_comment);


		((TextView)findViewById(R.id.entry_behavior_text)).setText(getString(R.string.enter_exit_behavior_text,getString(R.string.entering)));
		((TextView)findViewById(R.id.exit_behavior_text)).setText(getString(R.string.enter_exit_behavior_text,getString(R.string.exiting)));

		// Fences are looked up by their id as a string, so 7 becomes "7".
		currentFence = MyApplication.lookUpGeofenceById(""+currentGeofenceId);

		//The geofence could not be found, report the list as out of sync and exit.
		if(currentFence == null){
			setResult(GeofenceSettings.GEOFENCE_LIST_OUT_OF_SYNC);
			finish();
			// Returning here keeps the rest of the setup, which reads currentFence, from running
			// after finish.
			return;
		}

        name.setText(currentFence.name);

        // Listeners are attached before setEntryExitStatusValues selects the stored statuses, so
        // those selections reach the listener and each extras section is shown or hidden to match.
        setSpinnerListeners();
        setEntryExitStatusValues();
        
        selected_radius = currentFence.radius;
        markerLat = currentFence.lat;
        markerLon = currentFence.lon;
        
        entry_comment.setText(currentFence.comment_on_entry);
        exit_comment.setText(currentFence.comment_on_exit);
        
        getSupportActionBar().setTitle(actionBarTitle);

        // The map is built last because its starting camera needs the radius and coordinates
        // copied just above.
        loadGoogleMap();
    }

    protected void loadGoogleMap(){

        // The loading view stays visible until onMapLoaded hides it; openMapDetails checks this
        // visibility and does nothing while it is shown.
        findViewById(R.id.map_loading).setVisibility(View.VISIBLE);

        GoogleMapOptions mapOptions = new GoogleMapOptions();

        // The camera starts centred on the fence; 3.3 is passed through unchanged, the same value
        // notifyMapOfChanges uses, so the later animation keeps the same framing for an unchanged
        // fence.
        CameraPosition mapOptionsCameraPosition = GeofenceRadiusHelper.getCenterCameraPosition(markerLat,markerLon,
                getResources().getDisplayMetrics(), selected_radius, 3.3);
        mapOptions.camera(mapOptionsCameraPosition);

        SupportMapFragment mapFragment = SupportMapFragment.newInstance(mapOptions);
        getSupportFragmentManager().beginTransaction().replace(R.id.map_goes_here, mapFragment).commit();
        // getMapAsync later calls onMapReady on this activity, which is where googleMap is first
        // set.
        mapFragment.getMapAsync(this);

    }

    protected void setSpinnerListeners(){
    	entry_status.setOnItemSelectedListener(getSpinnerSelectedItemListener(findViewById(R.id.entry_extras)));
    	exit_status.setOnItemSelectedListener(getSpinnerSelectedItemListener(findViewById(R.id.exit_extras)));
    }

    /**
     * Builds a listener for one extras view: position 2 ("off") hides it with GONE and any other
     * position shows it. It also copies the left padding of entry_behavior_text onto the selected
     * item view so the value lines up with the text above, and returns early when there is no item
     * view.
     */
    protected AdapterView.OnItemSelectedListener getSpinnerSelectedItemListener(View bottomViews){
    	return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if(view == null) return;
                view.setPadding(findViewById(R.id.entry_behavior_text).getPaddingLeft(),view.getPaddingTop(),view.getPaddingRight(),view.getPaddingBottom());

				if(position == 2){
					bottomViews.setVisibility(View.GONE);
				}else{
					bottomViews.setVisibility(View.VISIBLE);
				}
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        };
    }

    /**
     * Maps stored statuses to spinner positions, ignoring case: "in" gives 0, "out" gives 1 and
     * anything else gives 2, so "IN" selects 0 and "paused" selects 2. Both statuses must be
     * non-null, since equalsIgnoreCase is called on them.
     */
    public void setEntryExitStatusValues(){
    	String statusOnEntry = currentFence.status_on_entry;
    	String statusOnExit = currentFence.status_on_exit;
        
        if(statusOnEntry.equalsIgnoreCase("in")){
        	entry_status.setSelection(0);
        }else if(statusOnEntry.equalsIgnoreCase("out")){
        	entry_status.setSelection(1);
        }else{
        	entry_status.setSelection(2);
        }
        
        if(statusOnExit.equalsIgnoreCase("in")){
        	exit_status.setSelection(0);
        }else if(statusOnExit.equalsIgnoreCase("out")){
        	exit_status.setSelection(1);
        }else{
        	exit_status.setSelection(2);
        }
    }
    
    /**
     * Inverse of setEntryExitStatusValues: position 0 gives "in", 1 gives "out", and any other
     * position gives "off".
     */
    public String getEntryExitStatusValue(AppCompatSpinner spinner){
    	if(spinner.getSelectedItemPosition() == 0){
    		return "in";
    	}
    	else if(spinner.getSelectedItemPosition() == 1){
    		return "out";
    	}else{
    		return "off";
    	}
    }
    
    /**
     * Returns true when something is wrong. It checks every field without returning early, so all
     * errors appear at once. A comment is required only while its status is not "off", which
     * hides it.
     */
    public boolean areInputFieldsInvalid(){
    	boolean invalid = false;
    	
    	if(name.getText().toString().isEmpty()){
    		name.setError(getString(R.string.required));
    		invalid = true;
    	}
    	String entryComment = entry_comment.getText().toString();
    	String exitComment = exit_comment.getText().toString();
    	
    	if(entryComment.isEmpty() && entry_status.getSelectedItemPosition() != 2){
    		entry_comment.setError(getString(R.string.required));
    		invalid = true;
    	}
    	
    	if(exitComment.isEmpty() && exit_status.getSelectedItemPosition() != 2){
    		exit_comment.setError(getString(R.string.required));
    		invalid = true;
    	}
    	
    	//Entry and exit can't both be off
        if(entry_status.getSelectedItemPosition() == 2 && exit_status.getSelectedItemPosition() == 2){
        	Toast.makeText(this, getString(R.string.entry_exit_both_off_error), Toast.LENGTH_LONG).show();
        	invalid = true;
        }
    	
    	return invalid;
    }
    
    public void saveGeofence(){
    	// A failed check returns before the progress dialog appears, so the field errors stay
    	// visible and nothing is sent.
    	if(areInputFieldsInvalid()){
    		return;
    	}
    	
    	// The failure callback dismisses this dialog; on success the activity finishes instead.
    	progressDialogInstance.show();
    	
    	Fence fence = new Fence();
        fence.name = name.getText().toString();
        fence.radius = selected_radius;
        // Coordinates travel as strings, so 51.5 becomes "51.5"; storeFenceChanges parses the
        // server's copy back with Double.parseDouble.
        fence.latitude = ""+markerLat;
        fence.longitude = ""+markerLon;
        // The fence's server id goes both in the body and as the path argument of fencesUpdate.
        fence.id = "" + currentFence.fence_id;
        fence.status_on_entry = getEntryExitStatusValue(entry_status);
        fence.status_on_exit = getEntryExitStatusValue(exit_status);
        fence.comment_on_entry = entry_comment.getText().toString();
        fence.comment_on_exit = exit_comment.getText().toString();
        
        ((MyApplication)getApplication()).getApi().fencesUpdate(""+currentFence.fence_id,fence,saveFenceCallback());
    }
    
    /**
     * On success the server's copy of the fence is written into the local record and the caller
     * gets GEOFENCE_LIST_MODIFIED_DATA. On failure the error is shown through ParseError and the
     * dialog is closed. A message equal to "404", in any case, means the fence no longer exists on
     * the server, so the list is reported out of sync and the activity closes.
     */
    public Callback<CreateFenceResponse> saveFenceCallback(){
    	return new Callback<CreateFenceResponse> (){
            @Override
            public void onResponse(Response<CreateFenceResponse> response) {
            	Fence fence = response.body().fences;
            	storeFenceChanges(fence);
            	
            	setResult(GeofenceSettings.GEOFENCE_LIST_MODIFIED_DATA);
            	finish();
            }

            @Override
            public void onFailure(Throwable t) {
                ParseError.parse(EditGeofenceActivity.this,t);
                progressDialogInstance.dismiss();

                if("404".equalsIgnoreCase(t.getMessage())){
                    setResult(GeofenceSettings.GEOFENCE_LIST_OUT_OF_SYNC);
                    finish();
                }

            }
        };
    }
    
    /**
     * Copies the server's values over the local record before saving it, so the list shows what
     * the server accepted rather than what was typed. The id and any fields not listed here keep
     * their local values, and latitude and longitude must parse as numbers or parseDouble throws.
     */
    public void storeFenceChanges(Fence fence){
    	currentFence.name = fence.name;
    	currentFence.radius = fence.radius;
    	currentFence.lat = Double.parseDouble(fence.latitude);
    	currentFence.lon = Double.parseDouble(fence.longitude);
    	currentFence.comment_on_entry = fence.comment_on_entry;
    	currentFence.comment_on_exit = fence.comment_on_exit;
    	currentFence.status_on_entry = fence.status_on_entry;
    	currentFence.status_on_exit = fence.status_on_exit;

    	currentFence.save();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId() == android.R.id.home){
    	    finish();
        }
    	else if(item.getItemId() == R.id.save){ //save geofence
    		saveGeofence();
    	}
    	else if(item.getItemId() == R.id.delete){ //delete geofence
            showDeleteConfirmationDialog();
    	}
    	// Every item counts as handled, including ids not matched above.
    	return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.save_and_delete_option, menu);
        return true;
    }

    @Override
    public void onMapLoaded() {
        Log.d("ON MAP LOADED","ON MAP LOADED");
        findViewById(R.id.map_loading).setVisibility(View.GONE);
        notifyMapOfChanges();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("ON MAP READY","ON MAP READY");

        // The map manipulation methods below all use this field, so they must not run before this
        // point.
        this.googleMap = googleMap;

        googleMap.setOnMapLoadedCallback(this);

        // The Maps SDK throws a SecurityException here unless location permission has been
        // granted.
        googleMap.setMyLocationEnabled(true);
        if(ThemeAttributes.getBooleanFromAttribute(EditGeofenceActivity.this,R.attr.isDarkTheme)){
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_night));
        }
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);

    }


    //================== Map Manipulation ================//

    GoogleMap googleMap;

    /**
     * Brings the map in line with selected_radius, markerLat and markerLon: it updates or creates
     * the circle and marker, then animates to the same framing as the initial camera.
     */
    protected void notifyMapOfChanges(){
        updateMapCircle();
        updateMapMarker();

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                GeofenceRadiusHelper.getCenterCameraPosition(markerLat,markerLon,
                        getResources().getDisplayMetrics(),selected_radius,
                        3.3)));

    }

    protected void updateMapCircle(){
        // The first call creates the circle with theme colours and a 2-pixel stroke; later calls
        // move and resize the existing one.
        if(current_radius_map_circle == null){

            int mapCircleFillColor = ThemeAttributes.getColorFromAttribute(this,R.attr.mapCircleFill);
            int mapCircleBorderColor = ThemeAttributes.getColorFromAttribute(this,R.attr.mapCircleBorder);

            current_radius_map_circle = googleMap.addCircle(new CircleOptions()
                    .center(new LatLng(markerLat,markerLon))
                    .radius(selected_radius)
                    .strokeColor(mapCircleBorderColor)
                    .strokeWidth(2)
                    .fillColor(mapCircleFillColor));
        }else{
            current_radius_map_circle.setCenter(new LatLng(markerLat,markerLon));
            current_radius_map_circle.setRadius(selected_radius);
        }

    }
    protected void updateMapMarker(){
        // The first call adds the marker; later calls only move it.
        if(current_map_marker == null){
            current_map_marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(markerLat,markerLon)));
        }else{
            current_map_marker.setPosition(new LatLng(markerLat,markerLon));
        }

    }


    /**
     * Opens AddGeofenceActivity with the current radius and coordinates for editing. The name sent
     * is the stored one, not the text currently in the name field.
     */
    public void openMapDetails(View view){
        if(findViewById(R.id.map_loading).getVisibility() == View.GONE){
            Intent intent = new Intent(EditGeofenceActivity.this,AddGeofenceActivity.class);
            intent.putExtra("geofence_name",currentFence.name);
            intent.putExtra("geofence_radius",selected_radius);
            intent.putExtra("geofence_lat",markerLat);
            intent.putExtra("geofence_lon",markerLon);
            startActivityForResult(intent,CODE_UPDATE_FENCE_DETAILS);

        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the details request is used; missing extras fall back to
        // radius 150 and coordinates 0,0. The new values stay in memory and reach the server only
        // when the user saves.
        if(requestCode == CODE_UPDATE_FENCE_DETAILS && resultCode == RESULT_OK){
            selected_radius = data.getIntExtra("geofence_radius",150);
            markerLat = data.getDoubleExtra("geofence_lat",0);
            markerLon = data.getDoubleExtra("geofence_lon",0);
            notifyMapOfChanges();
        }
    }



    /**
     * The dialog can be dismissed. The delete button starts deleteGeofenceTask and the back button
     * cancels without changes.
     */
    protected void showDeleteConfirmationDialog(){
        AlertDialog.Builder alertDialog = getAlertDialogBuilder();

        alertDialog.setTitle(getString(R.string.delete_item,getString(R.string.geofence)));
        alertDialog.setMessage(getString(R.string.this_item_will_be_deleted,getString(R.string.geofence)));
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(getString(R.string.delete),getAlertDeleteButtonListener());
        alertDialog.setNegativeButton(getString(R.string.back),getAlertBackButtonListener());
        alertDialog.show();
    }

    protected DialogInterface.OnClickListener getAlertDeleteButtonListener(){
        return new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                deleteGeofenceTask();
            }
        };
    }

    protected DialogInterface.OnClickListener getAlertBackButtonListener(){
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };
    }

    protected AlertDialog.Builder getAlertDialogBuilder(){
        return new AlertDialog.Builder(this);
    }

    /**
     * The delete goes to the server first; the local record is removed only in the success
     * callback.
     */
    protected void deleteGeofenceTask(){
        progressDialogInstance.show();
        ((MyApplication)getApplication()).getApi().fencesDelete(""+currentFence.fence_id,getDeleteFenceCallback());
    }
    
    /**
     * Success deletes the local record and reports GEOFENCE_LIST_OUT_OF_SYNC to the caller.
     * Failure shows the error and closes the progress dialog, leaving the activity open.
     */
    protected Callback<Object> getDeleteFenceCallback(){
	    	return new Callback<Object>() {

            @Override
            public void onResponse(Response<Object> response) {
                currentFence.delete();
                setResult(GeofenceSettings.GEOFENCE_LIST_OUT_OF_SYNC);
                finish();

            }

            @Override
            public void onFailure(Throwable t) {
                ParseError.parse(EditGeofenceActivity.this,t);
                progressDialogInstance.dismiss();
            }
	    };
    }
}
