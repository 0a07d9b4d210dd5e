/*
 * Robolectric tests of the automatic-updates master switch, the permission flow it triggers, the
 * troubleshooting screen with its start-up nag and settings badge, and the onboarding switches.
 * Geofencing is shadowed, so registered geofences land in the static
 * ShadowGeofencingClient.registered map, keyed by fence id. Device state (permissions, location,
 * battery limits, Wi-Fi, manufacturer) is set through Robolectric shadows, often all at once with
 * readyDevice. The screens are driven by clicks and by onWindowFocusChanged calls, after which
 * they show the device's new state. The "location" preference holds the master switch. Some tests
 * save CompanyFences and CompanyNetworks records directly instead of going through the server.
 */
package com.daldaren.android;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.LayerDrawable;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.daldaren.android.activities.settings.LocationPermissionActivity;
import com.daldaren.android.activities.settings.RequestPermissionsActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;

import static com.daldaren.android.AutomaticUpdateTestSupport.enabledFences;
import static com.daldaren.android.AutomaticUpdateTestSupport.fenceId;
import static com.daldaren.android.AutomaticUpdateTestSupport.readyDevice;
import static com.daldaren.android.AutomaticUpdateTestSupport.setLocation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 20 (the automatic-updates master switch and the permissions it needs) and 27
 * (troubleshooting: the issues the device's state raises, the nag at start, the settings badge).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGeofencingClient.class, ShadowGoogleApiAvailability.class, AutomaticUpdateTestSupport.ShadowAddressGeocoder.class},
        instrumentedPackages = {"com.google.android.gms.location", "com.google.android.gms.common"})
public class AutomaticUpdatesJobTest extends StandInServerTestBase {

    // Both fields are set anew in signIn before each test.
    Application app;
    SharedPreferences preferences;

    @Before
    public void signIn() {
        // The registered map is static, so it is cleared here; otherwise geofences from one test
        // would show up in the next test's assertions.
        ShadowGeofencingClient.registered.clear();
        AppTestSupport.signInNewAdmin();
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
    }

    // The tap goes to the switch's parent row, not the switch itself; clicking the row is what
    // toggles the switch.
    private static View masterSwitchRow(AutoUpdatesActivity screen) {
        return (View) screen.findViewById(R.id.masterSwitch).getParent();
    }

    @Test
    public void masterSwitchOnThenGeofencesOnceTheirPermissionsAreGiven() {
        // Each screen is built from the intent the previous one started, following the path from
        // start-up through the tabs to the automatic-updates screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, AppTestSupport.started(TabsActivity.class)).setup().get();
        tabs.findViewById(R.id.line2).performClick();
        AutoUpdatesActivity screen = Robolectric.buildActivity(AutoUpdatesActivity.class, AppTestSupport.started(AutoUpdatesActivity.class)).setup().get();

        // Turning the switch on stores true under "location" and shows the bottom section with the
        // trigger rows.
        masterSwitchRow(screen).performClick();
        assertTrue(((SwitchCompat) screen.findViewById(R.id.masterSwitch)).isChecked());
        assertTrue(preferences.getBoolean("location", false));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottom).getVisibility());

        // the geofence row first asks for what is missing
        screen.findViewById(R.id.line1).performClick();
        Intent toPermissions = AppTestSupport.started(RequestPermissionsActivity.class);
        assertEquals(666, toPermissions.getIntExtra("asuType", 0));
        RequestPermissionsActivity permissions = Robolectric.buildActivity(RequestPermissionsActivity.class, toPermissions).setup().get();
        // Regaining focus makes the screen recheck the device. Continue stays disabled while
        // anything is missing.
        permissions.onWindowFocusChanged(true);
        assertFalse(permissions.findViewById(R.id.continueButton).isEnabled());
        ListView issues = permissions.findViewById(R.id.listView);
        shadowOf(issues).populateItems();
        // The loop finds the background-location row by its title and taps it, which opens
        // LocationPermissionActivity.
        for (int i = 1; i < issues.getChildCount(); i++) {
            View row = issues.getChildAt(i);
            if (((TextView) row.findViewById(R.id.issueTitle)).getText().equals(app.getString(R.string.background_location_permission))) row.performClick();
        }
        LocationPermissionActivity ask = Robolectric.buildActivity(LocationPermissionActivity.class, AppTestSupport.started(LocationPermissionActivity.class)).setup().get();
        ask.acceptButtonOnClick(null);
        assertTrue(Arrays.asList(shadowOf(ask).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // the user first keeps to approximate location: it may be asked again, so no settings page
        shadowOf(app).clearNextStartedActivities();
        // The user's answer is simulated: coarse location is granted, and fine location is refused
        // with its rationale still allowed to be shown. This is the case where the app may ask
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        ask.onRequestPermissionsResult(SIOActivity.REQUEST_PERMISSION_LOCATION, shadowOf(ask).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // No activity was started, so no system settings page opened after this partial grant.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // the user allows it all the time, turns location on and lifts the battery limits
        readyDevice();
        // Once everything is granted, regaining focus finishes the location-permission screen, and
        // the permissions screen enables Continue.
        ask.onWindowFocusChanged(true);
        assertTrue(ask.isFinishing());
        permissions.onWindowFocusChanged(true);
        assertTrue(permissions.findViewById(R.id.continueButton).isEnabled());
        permissions.findViewById(R.id.continueButton).performClick();

        // The permissions result reaches the automatic-updates screen, which then opens the
        // geofence list checked on the next line.
        shadowOf(screen).receiveResult(toPermissions, shadowOf(permissions).getResultCode(), null);
        AppTestSupport.started(GeofenceSettings.class);
    }

    @Test
    public void switchingOffKeepsTheTriggersThatSwitchingOnRestores() {
        readyDevice();
        preferences.edit().putBoolean("location", true).commit();
        // Office and Home start enabled and registered. Home is then switched off both locally and
        // in the registry, while network 99 is saved enabled.
        enabledFences("Office", "Home");
        CompanyFences home = CompanyFences.find(CompanyFences.class, "name = ?", "Home").get(0);
        home.enabled = false;
        home.save();
        ShadowGeofencingClient.registered.remove(fenceId("Home"));
        CompanyNetworks network = new CompanyNetworks();
        network.network_id = 99;
        network.name = "Office Wi-Fi";
        network.ssid = "office";
        network.enabled = true;
        network.save();
        AutoUpdatesActivity screen = Robolectric.buildActivity(AutoUpdatesActivity.class).setup().get();
        // The count shows "1" because only Office is enabled.
        assertEquals(app.getString(R.string.enabled, "1"), ((TextView) screen.findViewById(R.id.enabled1)).getText().toString());

        // Switching off unregisters every geofence and disables each local fence and network. The
        // ids of the enabled fences are kept in "geofencesToBeEnabled_asu_switch": only Office,
        // since Home was already off.
        masterSwitchRow(screen).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowGeofencingClient.registered.isEmpty());
        assertFalse(MyApplication.lookUpGeofenceById(fenceId("Office")).enabled);
        assertFalse(MyApplication.lookUpNetworkById("99").enabled);
        assertEquals(new HashSet<>(Arrays.asList(fenceId("Office"))), preferences.getStringSet("geofencesToBeEnabled_asu_switch", null));

        // the permission was taken away meanwhile: the switch waits for it
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // With background location revoked, the switch stays off and the permissions screen starts
        // instead.
        masterSwitchRow(screen).performClick();
        Intent toPermissions = AppTestSupport.started(RequestPermissionsActivity.class);
        assertFalse(((SwitchCompat) screen.findViewById(R.id.masterSwitch)).isChecked());
        RequestPermissionsActivity permissions = Robolectric.buildActivity(RequestPermissionsActivity.class, toPermissions).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        permissions.onWindowFocusChanged(true);
        permissions.findViewById(R.id.continueButton).performClick();
        shadowOf(screen).receiveResult(toPermissions, shadowOf(permissions).getResultCode(), null);
        ShadowLooper.idleMainLooper();

        // After the permissions result, the switch is on again and only the remembered Office
        // fence is registered. Home stays off, the network is enabled again, and the remembered
        // set is removed.
        assertTrue(((SwitchCompat) screen.findViewById(R.id.masterSwitch)).isChecked());
        assertEquals(new HashSet<>(Arrays.asList(fenceId("Office"))), ShadowGeofencingClient.registered.keySet());
        assertTrue(MyApplication.lookUpGeofenceById(fenceId("Office")).enabled);
        assertFalse(MyApplication.lookUpGeofenceById(fenceId("Home")).enabled);
        assertTrue(MyApplication.lookUpNetworkById("99").enabled);
        assertFalse(preferences.contains("geofencesToBeEnabled_asu_switch"));
    }

    /** Taps the first row of the section with this title; returns the screen or action it opens. */
    private static String action(AutoUpdatesTroubleshootingActivity screen, int section, String title) {
        // The row is found by its title. The helper returns the class name for an intent aimed at
        // a component, and the intent's action otherwise; it returns null if no row has that
        // title.
        ViewGroup rows = screen.findViewById(section);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().equals(title)) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                Intent opened = shadowOf(screen).getNextStartedActivity();
                return opened.getComponent() != null ? opened.getComponent().getClassName() : opened.getAction();
            }
        }
        return null;
    }

    @Test
    public void troubleshootingNagsAtStartAndEachFixOpensItsSetting() {
        // Enabled triggers with the switch on, but no permissions granted, location off and Wi-Fi
        // off, produce every required issue at once.
        preferences.edit().putBoolean("location", true).commit();
        CompanyFences fence = new CompanyFences();
        fence.fence_id = 1;
        fence.enabled = true;
        fence.save();
        CompanyNetworks network = new CompanyNetworks();
        network.network_id = 2;
        network.ssid = "office";
        network.enabled = true;
        network.save();
        // no permission, location off, battery optimised, Wi-Fi off
        setLocation(false);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);

        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        // Gaining focus makes the tabs screen check the device: the badge layer on the last tab's
        // icon becomes fully opaque (alpha 255), the attention view shows, and the nag dialog
        // opens.
        tabs.onWindowFocusChanged(true);
        TabLayout tabLayout = tabs.findViewById(R.id.tabs);
        LayerDrawable settingsIcon = (LayerDrawable) tabLayout.getTabAt(tabLayout.getTabCount() - 1).getIcon();
        assertEquals(255, settingsIcon.findDrawableByLayerId(R.id.ic_settings_badge).getAlpha());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.automatic_updates_requires_attention).getVisibility());
        AlertDialog nag = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.asu_item_nag), ((TextView) nag.findViewById(android.R.id.message)).getText().toString());
        // The nag's positive button leads to the troubleshooting screen, which is built from that
        // started intent.
        nag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AutoUpdatesTroubleshootingActivity screen = Robolectric.buildActivity(AutoUpdatesTroubleshootingActivity.class,
                AppTestSupport.started(AutoUpdatesTroubleshootingActivity.class)).setup().get();
        screen.onWindowFocusChanged(true);

        // Each red issue opens its own fix: battery-optimisation exemption, the app's
        // location-permission screen, Wi-Fi settings and the auto-revoke exemption.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, action(screen, R.id.list_red, app.getString(R.string.background_access_required)));
        assertEquals(LocationPermissionActivity.class.getName(), action(screen, R.id.list_red, app.getString(R.string.background_location_permission)));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, action(screen, R.id.list_red, app.getString(R.string.wifi)));
        assertEquals(Intent.ACTION_AUTO_REVOKE_PERMISSIONS, action(screen, R.id.list_red, app.getString(R.string.permission_auto_reset)));
        // the maker's tip for this device
        ShadowBuild.setManufacturer("HUAWEI");
        // The screen re-reads the manufacturer on focus, and a tip row with the maker's name then
        // appears in the black list and opens a VIEW intent.
        screen.onWindowFocusChanged(true);
        assertEquals(Intent.ACTION_VIEW, action(screen, R.id.list_black, app.getString(R.string.device_issue, "Huawei")));

        // all put right: nothing is required and the badge goes
        readyDevice();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // Once every requirement is met, the red list has no rows. The tabs screen, on regaining
        // focus, hides the badge by setting its alpha to 0.
        screen.onWindowFocusChanged(true);
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.list_red)).getChildCount());
        tabs.onWindowFocusChanged(true);
        assertEquals(0, settingsIcon.findDrawableByLayerId(R.id.ic_settings_badge).getAlpha());
    }

    @Test
    public void onboardingSwitchesTurnEveryGeofenceAndNetworkOnAtOnce() {
        readyDevice();
        // Fences 1 and 2 and network 3 are saved without setting enabled, so they start off.
        for (int id = 1; id <= 2; id++) {
            CompanyFences fence = new CompanyFences();
            fence.fence_id = id;
            fence.lat = 41.88;
            fence.lon = -87.63;
            fence.radius = 150;
            fence.save();
        }
        CompanyNetworks network = new CompanyNetworks();
        network.network_id = 3;
        network.ssid = "office";
        network.save();
        // The "onboarding" extra makes the trigger rows act as switches that turn on every trigger
        // of their kind.
        AutoUpdatesActivity screen = Robolectric.buildActivity(AutoUpdatesActivity.class,
                new Intent(app, AutoUpdatesActivity.class).putExtra("onboarding", true)).setup().get();
        masterSwitchRow(screen).performClick();
        ShadowLooper.idleMainLooper();

        // One tap enables and registers both fences, ids "1" and "2", and checks the geofence
        // switch.
        screen.findViewById(R.id.line1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(((SwitchCompat) screen.findViewById(R.id.geofence_switch)).isChecked());
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), ShadowGeofencingClient.registered.keySet());
        assertTrue(((MyApplication) app).areAnyGeofencesEnabled());
        // The network row does the same for network 3.
        screen.findViewById(R.id.line3).performClick();
        assertTrue(((SwitchCompat) screen.findViewById(R.id.network_switch)).isChecked());
        assertTrue(MyApplication.lookUpNetworkById("3").enabled);
    }
}
