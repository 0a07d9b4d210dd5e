/*
 * Lets the user place a circular geofence on a map and pick its radius, either to create a new
 * fence on the server or to adjust one whose values arrive as intent extras. initScreen loads the
 * extras into markerLat, markerLon and selected_radius, syncs the seek bar, and then builds the
 * map fragment. Once the map is ready and loaded, the circle and a draggable marker are drawn from
 * those same fields. Seek bar moves and marker drags write back into the fields and redraw the
 * circle. Saving sends a Fence to the API and stores the reply locally, while leaving in edit mode
 * hands the chosen radius and position back as the activity result.
 */
package com.daldaren.android;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;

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
import com.daldaren.android.helpers.IntentURLHelper;
import com.lordabex.Callback;
import com.lordabex.models.CreateFenceResponse;
import com.lordabex.models.Fence;

import retrofit2.Response;

public class AddGeofenceActivity extends SIOActivity implements OnMapReadyCallback, SeekBar.OnSeekBarChangeListener,
        GoogleMap.OnMarkerDragListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnMarkerClickListener{

    /**
     * Holds the fence name sent on save; in edit mode it is filled from the extra but its section
     * is hidden.
     */
    EditText name;
    TextView meters;
    AppCompatSeekBar radius_seekbar;
    Marker current_map_marker;
    Circle current_radius_map_circle;
    GeofenceRadiusHelper geofenceRadiusHelper;
    GoogleMap googleMap;
    /**
     * Radius in meters, handed straight to the map circle and the camera math; 150 is used when no
     * radius extra is given.
     */
    int selected_radius = 150;
    /**
     * Stay 0 when the launching intent carries no coordinates.
     */
    double markerLat = 0, markerLon = 0;
    /**
     * Decides whether the save action is offered and whether leaving returns data.
     */
    boolean isAdding = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_geofence);

        initScreen();
    }

    protected void initScreen(){
        // Whether the "geofence_name" extra is present is what selects add mode (null) or edit
        // mode.
        String name = getIntent().getStringExtra("geofence_name");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        underlineLearnMoreText();

        this.name = findViewById(R.id.name);

        if(name == null){
            // The local name is reused as the action bar title, so add mode shows a generic "add
            // geofence" title.
            name = getString(R.string.add_item, getString(R.string.geofence));
            isAdding = true;
            markerLat = getIntent().getDoubleExtra("lat", 0);
            markerLon = getIntent().getDoubleExtra("lon", 0);
        }else{
            findViewById(R.id.name_section).setVisibility(View.GONE);

            int radius = getIntent().getIntExtra("geofence_radius", 150);
            double lat = getIntent().getDoubleExtra("geofence_lat", 0);
            double lon = getIntent().getDoubleExtra("geofence_lon", 0);

            // Filling the hidden field keeps it non-empty, so the name check in
            // areInputFieldsInvalid would pass.
            this.name.setText(name);
            this.selected_radius = radius;
            this.markerLat = lat;
            this.markerLon = lon;

            isAdding = false;
        }

        // Must run before loadGoogleMap: setProgress can fire onProgressChanged, which rewrites
        // selected_radius from the slider index, and googleMap is still null here so only the
        // label and warning change.
        setSeekbarRadiusSelection();

        getSupportActionBar().setTitle(name);
        loadGoogleMap();
    }

    protected void underlineLearnMoreText(){
        TextView txtView = findViewById(R.id.learnMoreSubtext);
        SpannableString ss = new SpannableString(getString(R.string.tap_here_to_learn_more));
        ss.setSpan(new UnderlineSpan(), 0,ss.length(), 0);
        txtView.setText(ss);
    }

    protected void loadGoogleMap(){
        // Dismissed again in onMapLoaded, once the map has drawn.
        progressDialogInstance.show();
        GoogleMapOptions options = new GoogleMapOptions();
        // The 1.5 factor matches the one in notifyMapOfChanges and recenter, so all three produce
        // the same framing for a given position and radius.
        options.camera(GeofenceRadiusHelper.getCenterCameraPosition(markerLat, markerLon,
                getResources().getDisplayMetrics(), selected_radius, 1.5));

        SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.map_goes_here, mapFragment)
                .commit();

        // Leads to onMapReady, which registers the load callback that draws the circle and marker.
        mapFragment.getMapAsync(this);
    }

    protected void setSeekbarRadiusSelection(){
        meters = findViewById(R.id.meters);
        meters.setText(getString(R.string.radius, "100"));

        radius_seekbar = findViewById(R.id.seekbar);
        geofenceRadiusHelper = new GeofenceRadiusHelper();

        // The listener is attached before setProgress so the initial selection also updates the
        // radius label and warning.
        radius_seekbar.setOnSeekBarChangeListener(this);
        radius_seekbar.setProgress(geofenceRadiusHelper.getSliderIndexFromRadius(selected_radius));
    }

    public boolean areInputFieldsInvalid(){
        boolean isError = false;

        // Only the name is validated; the radius and coordinates always hold a value.
        if(name.getText().toString().isEmpty()){
            name.setError(getString(R.string.required));
            isError = true;
        }

        return isError;
    }

    public void saveGeofence(){
        if(areInputFieldsInvalid()) return;

        progressDialogInstance.show();

        Fence fence = new Fence();
        fence.name = name.getText().toString();
        fence.radius = selected_radius;
        // Coordinates are sent as text by string concatenation, e.g. 40.5 becomes "40.5".
        fence.latitude = "" + markerLat;
        fence.longitude = "" + markerLon;

        ((MyApplication) getApplication()).getApi().fencesCreate(fence, saveFenceCallback());
    }

    public Callback<CreateFenceResponse> saveFenceCallback(){
        return new Callback<CreateFenceResponse>(){

            public void onResponse(Response<CreateFenceResponse> response){
                // The created fence comes back in the fences field and is saved locally before the
                // screen closes.
                Fence fence = response.body().fences;
                storeFenceChanges(fence);

                progressDialogInstance.dismiss();
                // RESULT_OK tells the caller a fence was created.
                setResult(RESULT_OK);
                finish();
            }

            public void onFailure(Throwable error){
                // The general error handling runs first; the limit toast is an extra message that
                // uses the literal "150" as the limit text.
                ParseError.parse(AddGeofenceActivity.this, error);
                progressDialogInstance.dismiss();
                if(ParseError.isCompanyLimitReached(error)){
                    Toast.makeText(AddGeofenceActivity.this, getString(
                            R.string.item_exceed_limit_of_item, getString(R.string.geofences), "150"), Toast.LENGTH_LONG)
                            .show();
                }
            }
        };
    }

    public void storeFenceChanges(Fence fence){
        CompanyFences geofence_local_model = buildFenceObject(fence);
        geofence_local_model.save();
    }

    protected CompanyFences buildFenceObject(Fence fence){
        return new CompanyFences(fence);
    }

    /**
     * Returns true for every item, so any menu selection counts as handled here.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem){

        if(menuItem.getItemId() == android.R.id.home){
            goBackWithData();
        }else if(menuItem.getItemId() == R.id.save){
            saveGeofence();
        }
        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu){
        // The save action exists only in add mode, so saveGeofence is reachable only when
        // creating.
        if(isAdding) getMenuInflater().inflate(R.menu.saveoption, menu);
        return true;
    }

    protected void showOrHideSmallGeofenceWarning(int sliderIndex){
        // Slider indexes 0 to 9 show the small-geofence warning, and 10 and up hide it.
        if(sliderIndex < 10 ){
            findViewById(R.id.small_geofence_warning).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.small_geofence_warning).setVisibility(View.GONE);
        }
    }

    /**
     * progress is the slider index and fromUser whether the user moved it. Before the map is
     * ready only the radius and label change, and the circle catches up in onMapLoaded.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
        showOrHideSmallGeofenceWarning(progress);
        selected_radius = geofenceRadiusHelper.getRadiusFromSliderIndex(progress);
        meters.setText(getString(R.string.radius, "" + selected_radius));

        // The circle changes but the camera does not follow, so the recenter button is offered.
        if(googleMap != null){
            findViewById(R.id.recenter).setVisibility(View.VISIBLE);
            updateMapCircle();
        }
    }
    public void onStartTrackingTouch(SeekBar seekBar){}
    public void onStopTrackingTouch(SeekBar seekBar){}
    /**
     * Called after onMapReady has set googleMap, so drawing the circle and marker here cannot see
     * a null map.
     */
    public void onMapLoaded(){
        progressDialogInstance.dismiss();

        notifyMapOfChanges();
    }

    /**
     * While dragging, the hint text switches and turns bold; onMarkerDragEnd restores it.
     */
    public void onMarkerDragStart(Marker marker){
        TextView drag_text = findViewById(R.id.drag_marker_text);
        drag_text.setText(R.string.drag_marker_text2);
        drag_text.setTypeface(Typeface.DEFAULT_BOLD);

        markerLat = marker.getPosition().latitude;
        markerLon = marker.getPosition().longitude;

        updateMapCircle();
    }

    public void onMarkerDrag(Marker marker){
        markerLat = marker.getPosition().latitude;
        markerLon = marker.getPosition().longitude;

        updateMapCircle();
    }

    public void onMarkerDragEnd(Marker marker){
        TextView drag_text = findViewById(R.id.drag_marker_text);
        drag_text.setText(R.string.drag_marker_text1);
        drag_text.setTypeface(Typeface.DEFAULT);

        markerLat = marker.getPosition().latitude;
        markerLon = marker.getPosition().longitude;

        updateMapCircle();
        // The camera is not moved to the new marker position, so recenter is offered.
        findViewById(R.id.recenter).setVisibility(View.VISIBLE);
    }

    public void onMapReady(GoogleMap googleMap){

        Log.d("ON MAP READY", "ON MAP READY");
        this.googleMap = googleMap;
        // All four listeners point back to this activity, which is why it implements the map
        // callback interfaces.
        this.googleMap.setOnMapLoadedCallback(this);
        this.googleMap.setOnMarkerDragListener(this);
        this.googleMap.setOnCameraMoveListener(this);
        this.googleMap.setOnMarkerClickListener(this);
        // Showing the device location dot requires that location permission has already been
        // granted.
        this.googleMap.setMyLocationEnabled(true);

        // The night map style is applied only when the current theme marks itself dark.
        if(ThemeAttributes.getBooleanFromAttribute(this, R.attr.isDarkTheme)){
            this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_night));
        }

        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.getUiSettings().setCompassEnabled(false);
    }

    /**
     * Draws or moves the circle and marker, then animates the camera to frame the radius around
     * the marker.
     */
    protected void notifyMapOfChanges(){
        updateMapCircle();
        updateMapMarker();

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                GeofenceRadiusHelper.getCenterCameraPosition(markerLat, markerLon,
                        getResources().getDisplayMetrics(), selected_radius, 1.5)));
    }

    protected void updateMapCircle(){
        // The first call creates the circle with theme colors; later calls move and resize that
        // same circle, so only one is ever on the map.
        if(current_radius_map_circle == null){

            int mapCircleFill = ThemeAttributes.getColorFromAttribute(this, R.attr.mapCircleFill);
            int mapCircleBorder = ThemeAttributes.getColorFromAttribute(this, R.attr.mapCircleBorder);

            current_radius_map_circle = googleMap.addCircle(new CircleOptions()
                    .center(new LatLng(markerLat, markerLon))
                    .radius(selected_radius)
                    .strokeColor(mapCircleBorder)
                    .strokeWidth(2)
                    .fillColor(mapCircleFill));
        }else{
            current_radius_map_circle.setCenter(new LatLng(markerLat, markerLon));
            current_radius_map_circle.setRadius(selected_radius);
        }
    }

    protected void updateMapMarker(){
        // Same create-once, move-afterwards pattern as the circle, keeping a single marker.
        if(current_map_marker == null){
            current_map_marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(markerLat, markerLon))
                    .draggable(true));
        }else{
            current_map_marker.setPosition(new LatLng(markerLat, markerLon));
        }
    }

    public void onBackPressed(){
        goBackWithData();
    }

    /**
     * Add mode just closes, since nothing is returned until save; edit mode returns radius, lat
     * and lon under the same extra keys initScreen reads.
     */
    protected void goBackWithData(){
        if(isAdding){
            finish();
        }else{
            Intent intent = new Intent(this, AddGeofenceActivity.class);
            intent.putExtra("geofence_radius", selected_radius);
            intent.putExtra("geofence_lat", markerLat);
            intent.putExtra("geofence_lon", markerLon);
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    public void onCameraMove(){
        CameraPosition cameraPosition = googleMap.getCameraPosition();

        // The recenter button hides whenever the camera already sits on the marker and shows as
        // soon as it drifts away.
        if(GeofenceRadiusHelper.isCameraAtCenter(
                cameraPosition.target, cameraPosition.zoom, markerLat, markerLon)){

            findViewById(R.id.recenter).setVisibility(View.GONE);
        }else{
            findViewById(R.id.recenter).setVisibility(View.VISIBLE);
        }
    }

    public void recenter(View view){
        // A tap is ignored while the button is hidden.
        if(findViewById(R.id.recenter).getVisibility() == View.GONE) return;

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                GeofenceRadiusHelper.getCenterCameraPosition(markerLat, markerLon,
                        getResources().getDisplayMetrics(), selected_radius, 1.5)));
    }

    public void learnMore(View view){
        new IntentURLHelper(this).openURLInWebBrowser("https://help." +
                "example/article/261-how-large-should-i-make-a-geofence");
    }


    /**
     * Returning true consumes the tap, so the map skips its default marker-click behavior.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return true;
    }
}
