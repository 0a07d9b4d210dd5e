/*
 * Drives the screen where the user turns automatic status updates on or off and reaches the
 * geofence, beacon and network settings. The master switch stores its state in the "location"
 * preference and makes AutomaticUpdatesManager enable or disable updates. Pressing the switch or a
 * row first asks an issue list whether critical items are resolved. If they are not,
 * RequestPermissionsActivity is started for a result, and onActivityResult finishes the action
 * once the matching code comes back. When started with the "onboarding" extra, each row becomes a
 * bulk switch that enables or disables all stored geofences, beacons or networks instead of
 * opening a settings screen.
 */
package com.daldaren.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.daldaren.android.activities.settings.RequestPermissionsActivity;
import com.daldaren.android.helpers.IntentURLHelper;
import com.daldaren.android.helpers.PlayServicesHelper;
import com.daldaren.android.models.issuechecks.BeaconIssueList;
import com.daldaren.android.models.issuechecks.GeofenceIssueList;
import com.daldaren.android.models.issuechecks.MasterSwitchIssueList;
import com.daldaren.android.models.issuechecks.NetworkIssueList;
import com.daldaren.android.models.issuechecks.TroubleshootingIssueList;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.util.List;

public class AutoUpdatesActivity extends SIOActivity {

    SwitchCompat master_switch;
    View asu_options;
    View onboarding;
    View geofence_row;
    View beacon_row;
    View network_row;
    SharedPreferences preferences;
    /**
     * A single editor is made once in setGlobalVariables and reused by the master switch listener,
     * which saves each change with commit so the write finishes before the listener goes on.
     */
    SharedPreferences.Editor editor;

    /**
     * Request code for the permission screen; onActivityResult ignores results that arrive with
     * any other request code.
     */
    static final int REQUEST_PERMISSIONS = 4000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_updates);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must run first, because every later setup step reads the views and preferences it stores
        // in fields.
        setGlobalVariables();
        setupMasterSwitch();
        hideGeofenceRowIfGooglePlayServicesUnavailable();
        hideBeaconsIfBluetoothUnavailable();
        // Runs after the availability checks, so in onboarding mode hiding an empty row wins over
        // the VISIBLE those checks may have set.
        isScreenOpenedFromOnboarding();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is compared with the same constants that were sent to the permission
        // screen as the "asuType" extra.
        if (requestCode == REQUEST_PERMISSIONS) {
            handlePermissionRequestResult(resultCode);
        }
    }

    protected void setGlobalVariables() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        asu_options = findViewById(R.id.bottom);
        onboarding = findViewById(R.id.onboarding);
        master_switch = findViewById(R.id.masterSwitch);
        geofence_row = findViewById(R.id.line1);
        beacon_row = findViewById(R.id.line2);
        network_row = findViewById(R.id.line3);
    }

    private void handlePermissionRequestResult(int resultCode) {
        // Flipping the switch fires the checked-change listener, so the outcome is the same as a
        // direct press whose critical issues were already resolved.
        if (resultCode == RequestPermissionsActivity.REQUEST_DISABLED_ITEMS_PERMISSION) {
            master_switch.setChecked(!master_switch.isChecked());
        } else if (isResultAsuType(resultCode)) {
            handleAsuRowAction(resultCode);
        }
    }

    private void handleAsuRowAction(int resultCode) {
        // In onboarding mode a row acts as a bulk switch; otherwise it opens that row's settings
        // screen.
        if (getIntent().getBooleanExtra("onboarding", false)) {
            toggleOnBoardingSwitches(resultCode);
        } else {
            continueToNextScreen(resultCode);
        }
    }

    private void toggleOnBoardingSwitches(int resultCode) {
        if (resultCode == RequestPermissionsActivity.REQUEST_GEOFENCE_PERMISSIONS) {
            toggleGeofenceSwitch();
        } else if (resultCode == RequestPermissionsActivity.REQUEST_BEACON_PERMISSIONS) {
            toggleBeaconSwitch();
        } else {
            toggleNetworkSwitch();
        }
    }

    private void continueToNextScreen(int resultCode) {
        // Same three-way mapping as toggleOnBoardingSwitches: the geofence code goes to
        // GeofenceSettings, the beacon code to BeaconSettings, anything else to NetworkSettings.
        Class screen = (resultCode == RequestPermissionsActivity.REQUEST_GEOFENCE_PERMISSIONS) ? GeofenceSettings.class :
                (resultCode == RequestPermissionsActivity.REQUEST_BEACON_PERMISSIONS) ? BeaconSettings.class : NetworkSettings.class;
        Intent intent = new Intent(this, screen);
        startActivity(intent);
    }

    /******************************************************************************************************************
     * Setup master switch
     ******************************************************************************************************************/

    protected void hideGeofenceRowIfGooglePlayServicesUnavailable() {
        // The row stays visible when Play Services is available or can be resolved; only when
        // neither holds is the availability code logged and the row hidden.
        if (PlayServicesHelper.isAvailable() || PlayServicesHelper.isResolvable()) {
            geofence_row.setVisibility(View.VISIBLE);
        } else {
            SimpleAmazonLogs.addLog("Google Play Services Unavailable - " + PlayServicesHelper.getAvailabilityCode());
            geofence_row.setVisibility(View.GONE);
        }
    }

    protected void hideBeaconsIfBluetoothUnavailable() {
        if (BeaconHelper.areBeaconsSupported()) {
            beacon_row.setVisibility(View.VISIBLE);
        } else {
            beacon_row.setVisibility(View.GONE);
        }
    }

    protected void setupMasterSwitch() {
        // The preference defaults to false, so on first launch the switch is off, the options
        // panel is hidden and the onboarding panel is shown.
        if (preferences.getBoolean("location", false)) {
            master_switch.setChecked(true);
            asu_options.setVisibility(View.VISIBLE);
            onboarding.setVisibility(View.GONE);
        } else {
            master_switch.setChecked(false);
            asu_options.setVisibility(View.GONE);
            onboarding.setVisibility(View.VISIBLE);
        }

        // The listener is attached only after the saved state is applied, so restoring the state
        // does not write the preference or call enable or disable.
        master_switch.setOnCheckedChangeListener(getMasterSwitchChangeListener());
    }

    protected CompoundButton.OnCheckedChangeListener getMasterSwitchChangeListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Order on each change: save the preference, swap the two panels, start enabling
                // or disabling updates, then ask the application to start or stop the foreground
                // service.
                editor.putBoolean("location", isChecked);
                editor.commit();

                if (isChecked) {
                    asu_options.setVisibility(View.VISIBLE);
                    onboarding.setVisibility(View.GONE);
                    SimpleAmazonLogs.addLog("[asu-switch] Enable ASU Master Switch");
                    enableAutomaticStatusUpdates();
                } else {
                    asu_options.setVisibility(View.GONE);
                    onboarding.setVisibility(View.VISIBLE);
                    SimpleAmazonLogs.addLog("[asu-switch] Disable ASU Master Switch");
                    disableAutomaticStatusUpdates();
                }

                //This will start or stop the scanning foreground service.
                ((MyApplication) getApplication()).startOrStopScanningForegroundService();
            }
        };
    }

    protected void disableAutomaticStatusUpdates() {
        // The progress dialog stays up until the manager calls complete on the callback attached
        // below; the callback is set before the disable call so its completion is not missed.
        progressDialogInstance.show();
        AutomaticUpdatesManager manager = getAutomaticUpdatesManager();
        manager.setCallback(getAutomaticUpdatesCallback());
        manager.disableAutomaticStatusUpdates(true);
    }

    protected void enableAutomaticStatusUpdates() {
        // Same pattern as disabling: a new manager, the callback attached first, then the call,
        // with the dialog dismissed in complete.
        progressDialogInstance.show();
        AutomaticUpdatesManager manager = getAutomaticUpdatesManager();
        manager.setCallback(getAutomaticUpdatesCallback());
        manager.enablePreviousAutomaticStatusUpdates();
    }

    protected AutomaticUpdatesManager getAutomaticUpdatesManager() {
        // A fresh manager is built on each call, so no manager state carries over between switch
        // changes.
        return new AutomaticUpdatesManager(this);
    }

    protected AutomaticUpdatesManager.StatusCallback getAutomaticUpdatesCallback() {
        return new AutomaticUpdatesManager.StatusCallback() {
            @Override
            public void complete() {
                progressDialogInstance.dismiss();
                // Calls onResume directly so the enabled counts and the troubleshooting row are
                // refreshed after updates are enabled or disabled.
                onResume();
            }
        };
    }

    //Method is set on click in XML
    public void learnmore(View v) {
        new IntentURLHelper(this).openURLInWebBrowser("https://docs.example/article/what-are-automatic-status-updates");
    }

    /**
     * Like learnmore, bound from the layout; it opens a video playlist page in the browser.
     */
    public void helpvideos(View v) {
        new IntentURLHelper(this).openURLInWebBrowser("https://www.youtube.com/playlist?list=PLAYLIST_ID");
    }

    public void pressMasterSwitch(View v) {
        // The master switch is not flipped directly: with all critical issues resolved it toggles
        // at once, otherwise the permission screen opens and the flip happens in
        // handlePermissionRequestResult when REQUEST_DISABLED_ITEMS_PERMISSION comes back.
        boolean areCriticalResolved = new MasterSwitchIssueList().areCriticalResolved();
        if (areCriticalResolved) {
            master_switch.setChecked(!master_switch.isChecked());
        } else {
            goToPermissionRequestScreen(RequestPermissionsActivity.REQUEST_DISABLED_ITEMS_PERMISSION);
        }
    }

    public void pressGeofenceRow(View v) {
        // Each row uses its own issue list as a gate; when it passes, the row action runs now,
        // otherwise it runs later from onActivityResult with the same code.
        boolean areCriticalResolved = new GeofenceIssueList().areCriticalResolved();
        if (areCriticalResolved) {
            handleAsuRowAction(RequestPermissionsActivity.REQUEST_GEOFENCE_PERMISSIONS);
        } else {
            goToPermissionRequestScreen(RequestPermissionsActivity.REQUEST_GEOFENCE_PERMISSIONS);
        }
    }

    public void pressBeaconRow(View v) {
        boolean areCriticalResolved = new BeaconIssueList().areCriticalResolved();
        if (areCriticalResolved) {
            handleAsuRowAction(RequestPermissionsActivity.REQUEST_BEACON_PERMISSIONS);
        } else {
            goToPermissionRequestScreen(RequestPermissionsActivity.REQUEST_BEACON_PERMISSIONS);
        }
    }

    public void pressNetworkRow(View v) {
        boolean areCriticalResolved = new NetworkIssueList().areCriticalResolved();
        if (areCriticalResolved) {
            handleAsuRowAction(RequestPermissionsActivity.REQUEST_NETWORK_PERMISSIONS);
        } else {
            goToPermissionRequestScreen(RequestPermissionsActivity.REQUEST_NETWORK_PERMISSIONS);
        }
    }

    private void goToPermissionRequestScreen(int resultCode) {
        Intent intent = new Intent(this, RequestPermissionsActivity.class);
        // The row or switch code travels as "asuType" and is expected back as the result code.
        intent.putExtra("asuType", resultCode);
        startActivityForResult(intent, REQUEST_PERMISSIONS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after a settings screen closes and after
        // the updates callback completes.
        countEnabledItems();
        refreshTroubleshootingRow();
    }

    protected void countEnabledItems() {
        // Only rows whose enabled column is "1" are counted; for example 3 enabled geofences give
        // the text "3" in the accent color, while 0 gives "0" in the default text color.
        int total_geofences = CompanyFences.find(CompanyFences.class, "enabled = ?", "1").size();
        int total_beacons = CompanyBeacons.find(CompanyBeacons.class, "enabled = ?", "1").size();
        int total_networks = CompanyNetworks.find(CompanyNetworks.class, "enabled = ?", "1").size();

        TextView geofence_text = findViewById(R.id.enabled1);
        TextView beacon_text = findViewById(R.id.enabled2);
        TextView network_text = findViewById(R.id.enabled3);

        if (total_geofences == 0) {
            geofence_text.setTextColor(ThemeAttributes.getColorFromAttribute(this, R.attr.defaultTextColor));
        } else {
            geofence_text.setTextColor(ThemeAttributes.getColorFromAttribute(this, R.attr.colorAccent));
        }

        if (total_beacons == 0) {
            beacon_text.setTextColor(ThemeAttributes.getColorFromAttribute(this, R.attr.defaultTextColor));
        } else {
            beacon_text.setTextColor(ThemeAttributes.getColorFromAttribute(this, R.attr.colorAccent));
        }

        if (total_networks == 0) {
            network_text.setTextColor(ThemeAttributes.getColorFromAttribute(this, R.attr.defaultTextColor));
        } else {
            network_text.setTextColor(ThemeAttributes.getColorFromAttribute(this, R.attr.colorAccent));
        }

        // The count is turned into a string by concatenation before it is formatted into the
        // enabled label.
        geofence_text.setText(getString(R.string.enabled, "" + total_geofences));
        beacon_text.setText(getString(R.string.enabled, "" + total_beacons));
        network_text.setText(getString(R.string.enabled, "" + total_networks));
    }

    /******************************************************************************************************************
     * Setup Troubleshooting
     ******************************************************************************************************************/
    private void refreshTroubleshootingRow() {
        TroubleshootingIssueList troubleshootingIssueList = new TroubleshootingIssueList();

        // The whole troubleshooting row is hidden when the list has no issues; otherwise it is
        // shown and its badge refreshed.
        if (troubleshootingIssueList.isEmpty()) {
            findViewById(R.id.troubleshooting).setVisibility(View.GONE);
        } else {
            findViewById(R.id.troubleshooting).setVisibility(View.VISIBLE);
            refreshTroubleshootingCount(troubleshootingIssueList);
        }
    }

    private void refreshTroubleshootingCount(TroubleshootingIssueList troubleshootingIssueList) {
        int requiredCount = troubleshootingIssueList.getRequiredCount();

        // The count text is set only when required issues exist; with zero, the red dot is hidden
        // and the text is left unchanged.
        if (requiredCount > 0) {
            ((TextView) findViewById(R.id.diagnostics_count)).setText("" + requiredCount);
            findViewById(R.id.reddot).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.reddot).setVisibility(View.GONE);
        }
    }

    public void goToTroubleshooting(View v) {
        startActivity(new Intent(this, AutoUpdatesTroubleshootingActivity.class));
    }

    /******************************************************************************************************************
     * Setup toolbar
     ******************************************************************************************************************/

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // The up arrow closes the screen; any other item goes to the superclass.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /******************************************************************************************************************
     * Methods related to Onboarding process
     ******************************************************************************************************************/

    public NetworkHelper getNetworkHelper() {
        return new NetworkHelper(this);
    }

    protected void isScreenOpenedFromOnboarding() {
        // Onboarding mode only: rows with nothing stored are hidden, and the others swap their
        // enabled-count text for a bulk switch.
        if (getIntent().getBooleanExtra("onboarding", false)) {
            findViewById(R.id.troubleshooting).setVisibility(View.GONE);

            // These counts use listAll, so they include disabled items, unlike countEnabledItems,
            // which counts only enabled ones.
            int geofenceCount = CompanyFences.listAll(CompanyFences.class).size();
            int beaconCount = CompanyBeacons.listAll(CompanyBeacons.class).size();
            int networkCount = CompanyNetworks.listAll(CompanyNetworks.class).size();

            //If there are no geofences, beacons, or networks, hide them from onboarding.
            if (geofenceCount == 0) {
                geofence_row.setVisibility(View.GONE);
            } else {
                //If there are 100 fences or fewer, show the geofence switch.
                if (CompanyFences.listAll(CompanyFences.class).size() <= 100) {
                    findViewById(R.id.geofence_switch).setVisibility(View.VISIBLE);
                    findViewById(R.id.enabled1).setVisibility(View.GONE);
                }
            }

            if (beaconCount == 0) {
                beacon_row.setVisibility(View.GONE);
            } else {
                findViewById(R.id.beacon_switch).setVisibility(View.VISIBLE);
                findViewById(R.id.enabled2).setVisibility(View.GONE);
            }

            if (networkCount == 0) {
                network_row.setVisibility(View.GONE);
            } else {
                findViewById(R.id.network_switch).setVisibility(View.VISIBLE);
                findViewById(R.id.enabled3).setVisibility(View.GONE);
            }
        }
    }

    protected void toggleGeofenceSwitch() {
        // Geofence changes finish asynchronously: the dialog is shown, the registration call is
        // made, and the saved flags and the switch are updated only in the success listener; on
        // failure the dialog closes and the fences and switch stay as they were.
        GeofenceRegistration reg = getGeofenceRegistration();
        progressDialogInstance.show();

        final SwitchCompat geofence_switch = findViewById(R.id.geofence_switch);

        // The switch's current state picks the direction: checked disables every enabled fence,
        // unchecked enables every disabled fence.
        if (geofence_switch.isChecked()) {
            SimpleAmazonLogs.addLog("[asu-switch] [onboarding] Disable All Geofences");

            //Disable all enabled geofences.
            final List<CompanyFences> list = CompanyFences.find(CompanyFences.class, "enabled = ?", "1");
            reg.disableGeofences(list, getOnSuccessListener(list, false, geofence_switch), getOnFailureListener());
        } else {
            SimpleAmazonLogs.addLog("[asu-switch] [onboarding] Enable All Geofences");

            //Enable all disabled geofences.
            final List<CompanyFences> list = CompanyFences.find(CompanyFences.class, "enabled = ?", "0");
            // INITIAL_TRIGGER_ENTER asks for an enter trigger at once if the device is already
            // inside a fence when it is registered.
            reg.enableGeofences(list, GeofencingRequest.INITIAL_TRIGGER_ENTER, getOnSuccessListener(list, true, geofence_switch), getOnFailureListener());
        }
    }

    protected OnSuccessListener getOnSuccessListener(final List<CompanyFences> fences, final boolean isNowEnabled, final SwitchCompat geofence_switch) {
        return new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                SimpleAmazonLogs.addLog("Enable All/Disable All Successful - enabled = " + isNowEnabled);
                // Only the fences that were passed to the registration call are saved, so fences
                // already in the target state are not written again.
                for (CompanyFences fence : fences) {
                    fence.enabled = isNowEnabled;
                    fence.save();
                }

                geofence_switch.setChecked(isNowEnabled);
                progressDialogInstance.dismiss();
            }
        };
    }

    protected OnFailureListener getOnFailureListener() {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                SimpleAmazonLogs.addLog("Failed to enable all or disable all Geofences - " + e.getMessage());
                progressDialogInstance.dismiss();
                // The exception message is passed to ParseError together with this activity.
                ParseError.parseGeofenceErrorCode(e.getMessage(), AutoUpdatesActivity.this);
            }
        };
    }

    protected GeofenceRegistration getGeofenceRegistration() {
        return new GeofenceRegistration(this);
    }

    protected void toggleBeaconSwitch() {
        // Unlike geofences, beacons and networks change synchronously: the saved flags and the
        // switch are updated at once, then the application is notified a single time.
        final SwitchCompat beacon_switch = findViewById(R.id.beacon_switch);

        if (beacon_switch.isChecked()) {
            SimpleAmazonLogs.addLog("[asu-switch] [onboarding] Disable All Beacons");
            disableAllBeacons();
            beacon_switch.setChecked(false);
        } else {
            SimpleAmazonLogs.addLog("[asu-switch] [onboarding] Enable All Beacons");
            enableAllBeacons();
            beacon_switch.setChecked(true);
        }

        ((MyApplication) getApplication()).notifyApplicationOfBeaconChanges();
    }

    protected void disableAllBeacons() {
        // Only currently enabled beacons are picked up; each is saved as disabled before its scan
        // is stopped.
        List<CompanyBeacons> beaconsList = CompanyBeacons.find(CompanyBeacons.class, "enabled = ?", "1");

        for (CompanyBeacons b : beaconsList) {
            //Disable the beacon.
            b.enabled = false;
            b.save();

            //Stop scanning for the beacon.
            ((MyApplication) getApplication()).getBeaconMonitoringInstance().stopScanForBeacon(b);
        }
    }

    protected void enableAllBeacons() {
        // Only disabled beacons are picked up; each is saved as enabled, then scanning starts for
        // it.
        List<CompanyBeacons> beaconsList = CompanyBeacons.find(CompanyBeacons.class, "enabled = ?", "0");

        for (CompanyBeacons b : beaconsList) {
            //Enable the beacon
            b.enabled = true;
            b.save();

            //Start scanning for the beacon
            ((MyApplication) getApplication()).getBeaconMonitoringInstance().startScanForBeacon(b);
        }
    }

    protected void toggleNetworkSwitch() {
        //Store the network that the phone is currently on
        getNetworkHelper().storeCurrentSSID();
        final SwitchCompat network_switch = findViewById(R.id.network_switch);

        // The switch's current state picks the direction, as for beacons, and the switch is then
        // set to the new state.
        if (network_switch.isChecked()) {
            SimpleAmazonLogs.addLog("[asu-switch] [onboarding] Disable All Networks");
            disableAllNetworks();
            network_switch.setChecked(false);
        } else {
            SimpleAmazonLogs.addLog("[asu-switch] [onboarding] Enable All Networks");
            enableAllNetworks();
            network_switch.setChecked(true);
        }

        //Notify the app about the network changes.
        ((MyApplication) getApplication()).notifyApplicationOfNetworkChanges();
    }

    protected void enableAllNetworks() {
        // Networks only have their flag saved; nothing is started per item, and the application is
        // notified once in toggleNetworkSwitch.
        List<CompanyNetworks> networkList = CompanyNetworks.find(CompanyNetworks.class, "enabled = ?", "0");

        for (CompanyNetworks network : networkList) {
            network.enabled = true;
            network.save();
        }
    }

    protected void disableAllNetworks() {
        List<CompanyNetworks> networkList = CompanyNetworks.find(CompanyNetworks.class, "enabled = ?", "1");

        for (CompanyNetworks network : networkList) {
            network.enabled = false;
            network.save();
        }
    }

    private boolean isResultAsuType(int resultCode) {
        // True only for the three row constants; REQUEST_DISABLED_ITEMS_PERMISSION is checked
        // before this in handlePermissionRequestResult.
        return resultCode == RequestPermissionsActivity.REQUEST_GEOFENCE_PERMISSIONS ||
                resultCode == RequestPermissionsActivity.REQUEST_BEACON_PERMISSIONS ||
                resultCode == RequestPermissionsActivity.REQUEST_NETWORK_PERMISSIONS;
    }
}
