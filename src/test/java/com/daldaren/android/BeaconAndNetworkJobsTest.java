/*
 * Robolectric tests that take beacon and Wi-Fi network triggers from the settings screens to the
 * status recorded on the server. The @Before method signs in a new admin, readies the device and
 * turns on the "location" preference. Each test then adds and edits triggers through their
 * add/edit screens, enables them with a multi-select on the list, and plays the platform's part:
 * beacon region callbacks, or Wi-Fi state broadcasts. Those events make the app run
 * AutomaticUpdateEventService, and the test checks the status it posted. The save helper uses the
 * intent that the list started, so each call follows an add click or a row click on that list.
 */
package com.daldaren.android;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

import static com.daldaren.android.AutomaticUpdateTestSupport.readyDevice;
import static com.daldaren.android.AutomaticUpdateTestSupport.runService;
import static com.daldaren.android.AutomaticUpdateTestSupport.status;
import static com.daldaren.android.AutomaticUpdateTestSupport.waitStopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 23 and 24 (beacons and status by beacon region) and 25 and 26 (Wi-Fi networks and status by
 * connection), with the scanning foreground service. Bluetooth, the beacon library's scanning
 * service and the Wi-Fi radio are the device's: the tests do their part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGeofencingClient.class, ShadowGoogleApiAvailability.class, AutomaticUpdateTestSupport.ShadowAddressGeocoder.class},
        instrumentedPackages = {"com.google.android.gms.location", "com.google.android.gms.common"})
public class BeaconAndNetworkJobsTest extends StandInServerTestBase {

    // Address of the admin signed in for the current test; status and trigger lookups on the
    // server model go through it.
    String email;
    Application app;

    @Before
    public void signIn() {
        // Clears the static queue so a queue left by an earlier test is not reused in this one.
        TriggeredUpdateQueueHelper.triggeredUpdateQueue = null;
        email = AppTestSupport.signInNewAdmin();
        app = readyDevice();
        // commit() writes synchronously, so the preference is already stored when the test starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("location", true).commit();
    }

    // Builds the screen from the intent, fills the name and optionally one other field, and
    // presses save. It returns the activity whether or not it finished, so a caller can read the
    // error on a refused save.
    private static <T extends SIOActivity> T saved(Class<T> screen, Intent intent, String name, int field, String text) {
        T add = Robolectric.buildActivity(screen, intent).setup().get();
        ((EditText) add.findViewById(R.id.name)).setText(name);
        // A field id of 0 means only the name is set; the tests pass 0 and null for that case.
        if (field != 0) ((EditText) add.findViewById(field)).setText(text);
        shadowOf(add).clickMenuItem(R.id.save);
        return add;
    }

    /** Adds or edits through the screen the list opened, and hands its result back to the list. */
    private static void save(SIOActivity list, Class<? extends SIOActivity> screen, String name, int field, String text) {
        Intent intent = AppTestSupport.started(screen);
        SIOActivity edit = saved(screen, intent, name, field, text);
        // The screen finishes only once its save is done, so its result code is read after that.
        AppTestSupport.waitFor(edit::isFinishing);
        // Hands the edit screen's result code back to the list, with no data intent, as a
        // returning activity would.
        shadowOf(list).receiveResult(intent, shadowOf(edit).getResultCode(), null);
    }

    // A long click on row 0 starts selection mode with that row selected. Each later row is then
    // clicked to add it, and the enable or disable button acts on all of them. At least one row
    // must be laid out, or getChildAt(0) is null.
    private static void selectAll(SIOActivity screen, boolean enabled) {
        ListView list = screen.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        for (int i = 1; i < list.getChildCount(); i++) list.performItemClick(list.getChildAt(i), i, 0);
        screen.findViewById(enabled ? R.id.enable_selected : R.id.disable_selected).performClick();
        // Runs the work the button posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void beaconsAddedEditedAndEnabledSetTheStatusOnEntryAndExit() {
        // the device has Bluetooth LE, turned on; the library's scanning service answers its binding
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Turns on the shadow Bluetooth adapter so the beacon code sees Bluetooth as on.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // Binding to BeaconService returns a Messenger binder on the main looper, so the beacon
        // library's bind call succeeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        AutoUpdatesActivity asu = Robolectric.buildActivity(AutoUpdatesActivity.class).setup().get();
        // This click starts BeaconSettings, which is built next from the intent it started.
        asu.findViewById(R.id.line2).performClick();
        BeaconSettings list = Robolectric.buildActivity(BeaconSettings.class, AppTestSupport.started(BeaconSettings.class)).setup().get();

        // an unnamed beacon is refused; new ones get a random UUID
        list.findViewById(R.id.add).performClick();
        AddEditBeaconActivity unnamed = saved(AddEditBeaconActivity.class, AppTestSupport.started(AddEditBeaconActivity.class), "", 0, null);
        assertEquals(app.getString(R.string.required), ((EditText) unnamed.findViewById(R.id.name)).getError().toString());
        // 36 characters of upper-case hex digits and dashes, as in 8-4-4-4-12 groups.
        assertTrue(((EditText) unnamed.findViewById(R.id.uuid)).getText().toString().matches("[0-9A-F-]{36}"));
        list.findViewById(R.id.add).performClick();
        save(list, AddEditBeaconActivity.class, "Front desk", 0, null);
        list.findViewById(R.id.add).performClick();
        save(list, AddEditBeaconActivity.class, "Meeting room", 0, null);
        ListView rows = list.findViewById(R.id.listView);
        shadowOf(rows).populateItems();
        // Row 0 is Front desk. Saving it under the same name with an entry comment edits it
        // instead of adding a third beacon.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        save(list, AddEditBeaconActivity.class, "Front desk", R.id.entry_comment, "At the front desk");
        assertEquals("At the front desk", AppTestSupport.SERVER.model.company(email).triggers.get("beacons").get(0).get("comment_on_entry").getAsString());

        selectAll(list, true);
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        // Each enabled beacon is registered as one monitored region, so two beacons give two
        // regions.
        assertEquals(2, beacons.getMonitoredRegions().size());

        // the library reports the front desk's region to its monitoring notifiers
        CompanyBeacons frontDesk = CompanyBeacons.find(CompanyBeacons.class, "name = ?", "Front desk").get(0);
        Region region = null;
        for (Region monitored : beacons.getMonitoredRegions())
            if (monitored.getUniqueId().equals("" + frontDesk.beacon_id)) region = monitored;
        for (MonitorNotifier notifier : beacons.getMonitoringNotifiers()) notifier.didEnterRegion(region);
        waitStopped(runService(AutomaticUpdateEventService.class));
        // Status text is read as "status / comment"; the comment is the beacon's entry comment.
        assertEquals("in / At the front desk", status(email));
        for (MonitorNotifier notifier : beacons.getMonitoringNotifiers()) notifier.didExitRegion(region);
        waitStopped(runService(AutomaticUpdateEventService.class));
        // With no exit comment set, the posted comment is "Left " followed by the beacon's name.
        assertEquals("out / Left Front desk", status(email));

        selectAll(list, false);
        assertTrue(beacons.getMonitoredRegions().isEmpty());
    }

    /** The radio's part: the connection and the broadcast it sends. */
    private void wifi(String ssid) {
        // A null ssid stands for no connection: the WifiInfo keeps no SSID and the broadcast
        // reports DISCONNECTED.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo.State state = ssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED;
        NetworkInfo network = ShadowNetworkInfo.newInstance(ssid == null ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        // Delivered to the app's receivers; idling the looper runs them before the method returns.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void networksAddedFromTheCurrentWifiSetTheStatusOnConnectAndDisconnect() {
        // Connects first so that the add screen can offer the current SSID.
        wifi("office-5g");
        AutoUpdatesActivity asu = Robolectric.buildActivity(AutoUpdatesActivity.class).setup().get();
        asu.findViewById(R.id.line3).performClick();
        NetworkSettings list = Robolectric.buildActivity(NetworkSettings.class, AppTestSupport.started(NetworkSettings.class)).setup().get();

        // the current network is offered; a name is required
        list.findViewById(R.id.add).performClick();
        AddEditNetworkActivity unnamed = saved(AddEditNetworkActivity.class, AppTestSupport.started(AddEditNetworkActivity.class), "", 0, null);
        assertEquals("office-5g", ((EditText) unnamed.findViewById(R.id.ssid)).getText().toString());
        assertEquals(app.getString(R.string.required), ((EditText) unnamed.findViewById(R.id.name)).getError().toString());
        list.findViewById(R.id.add).performClick();
        save(list, AddEditNetworkActivity.class, "Office", 0, null);
        list.findViewById(R.id.add).performClick();
        save(list, AddEditNetworkActivity.class, "Guest", R.id.ssid, "guest");
        ListView rows = list.findViewById(R.id.listView);
        shadowOf(rows).populateItems();
        // The list shows Guest before Office here, so Office is row 1.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        save(list, AddEditNetworkActivity.class, "Office", R.id.entry_comment, "At my desk");
        // the guest network goes
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // The row click started the edit screen for Guest. Its delete menu asks for confirmation,
        // which the positive button gives.
        AddEditNetworkActivity guest = Robolectric.buildActivity(AddEditNetworkActivity.class, AppTestSupport.started(AddEditNetworkActivity.class)).setup().get();
        shadowOf(guest).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(guest::isFinishing);
        List<JsonObject> onServer = AppTestSupport.SERVER.model.company(email).triggers.get("networks");
        assertEquals(1, onServer.size());
        assertEquals("At my desk", onServer.get(0).get("comment_on_entry").getAsString());

        // enabled: from Android 8 the scanning service listens for the radio
        AutomaticUpdateTestSupport.dropStartedServices();
        selectAll(list, true);
        ForegroundServiceOreo scanning = runService(ForegroundServiceOreo.class);
        assertEquals(app.getString(R.string.scanning_for, app.getString(R.string.networks)),
                shadowOf(scanning).getLastForegroundNotification().extras.getString(android.app.Notification.EXTRA_TEXT));

        // Dropping the connection posts an "out" status. Its comment is "Left Office" because no
        // exit comment was set.
        wifi(null);
        waitStopped(runService(AutomaticUpdateEventService.class));
        assertEquals("out / Left Office", status(email));
        wifi("office-5g");
        waitStopped(runService(AutomaticUpdateEventService.class));
        assertEquals("in / At my desk", status(email));
        // the same network again is no second entry
        AutomaticUpdateTestSupport.dropStartedServices();
        // Reporting the SSID that is already connected starts no service at all.
        wifi("office-5g");
        assertNull(shadowOf(app).getNextStartedService());

        selectAll(list, false);
        assertFalse(((MyApplication) app).areAnyNetworksEnabled());
        // With no network enabled, the scanning service is stopped.
        assertEquals(ForegroundServiceOreo.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        scanning.onDestroy();
    }
}
