/*
 * Covers the geofence list (adding fences by typed address and by contact, editing, deleting,
 * enabling and disabling), status changes sent to the server when fences are entered and left, and
 * the background refresh of changed fences. ShadowGeofencingClient's static registered map stands
 * for what the OS holds, so each test starts by clearing it. Transitions are queued through that
 * shadow and then a service is run and waited on. The server's model is read back to check the
 * stored fences and the user's status. SERVER.down makes the server unreachable, to test retries,
 * the re-creation of a device the server has lost, and giving up on an old event.
 */
package com.daldaren.android;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.location.Geofence;
import com.google.gson.JsonObject;
import com.daldaren.android.models.CurrentDevice;
import com.lordabex.models.Fence;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.daldaren.android.AutomaticUpdateTestSupport.enabledFences;
import static com.daldaren.android.AutomaticUpdateTestSupport.fenceId;
import static com.daldaren.android.AutomaticUpdateTestSupport.readyDevice;
import static com.daldaren.android.AutomaticUpdateTestSupport.rowText;
import static com.daldaren.android.AutomaticUpdateTestSupport.runService;
import static com.daldaren.android.AutomaticUpdateTestSupport.setLocation;
import static com.daldaren.android.AutomaticUpdateTestSupport.status;
import static com.daldaren.android.AutomaticUpdateTestSupport.waitStopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 21 (geofence list), 22 (status by geofence) and 39 (background company sync). Play
 * services' part is ShadowGeofencingClient, which also delivers transitions as the service does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGeofencingClient.class, ShadowGoogleApiAvailability.class, AutomaticUpdateTestSupport.ShadowAddressGeocoder.class,
        GeofenceJobsTest.ShadowBaseGmsClient.class}, instrumentedPackages = {"com.google.android.gms.location", "com.google.android.gms.common"})
public class GeofenceJobsTest extends StandInServerTestBase {

    /**
     * Play services' part for GetGpsLocation's client: it has not answered the connection yet (a
     * real attempt here fails at a moment no test chooses); the test delivers the fused fixes.
     */
    @Implements(BaseGmsClient.class)
    public static class ShadowBaseGmsClient {
        /**
         * Does nothing, so the location client never connects.
         * enhancedAccuracyScansUntilAnAccurateFix delivers its fixes by calling onLocationChanged
         * itself.
         */
        @Implementation
        protected void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        }
    }

    // The admin signed in for the current test, set anew by signIn.
    String email;
    Application app;

    @Before
    public void signIn() {
        // registered and triggeredUpdateQueue are static, so they are reset so that no test sees
        // fences or a queue left behind by an earlier one.
        ShadowGeofencingClient.registered.clear();
        TriggeredUpdateQueueHelper.triggeredUpdateQueue = null;
        email = AppTestSupport.signInNewAdmin();
        app = readyDevice();
        // commit writes the location preference synchronously, before any screen or service the
        // test starts can read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("location", true).commit();
        // Clears the record of started services, so later started and stopped checks see only this
        // test's.
        AutomaticUpdateTestSupport.dropStartedServices();
    }

    // The fences the server holds for the admin's company, in the list stored under the "fences"
    // trigger key.
    private static List<JsonObject> serverFences(String email) {
        return AppTestSupport.SERVER.model.company(email).triggers.get("fences");
    }

    /** AddFence → AddGeofenceActivity with the given name; the list receives both results. */
    private void saveOnMap(GeofenceSettings settings, Intent toAddFence, AddFence addFence, String name) {
        // Builds the map screen from the intent AddFence started, then saves it under the given
        // name.
        Intent toMap = AppTestSupport.started(AddGeofenceActivity.class);
        AddGeofenceActivity map = Robolectric.buildActivity(AddGeofenceActivity.class, toMap).setup().get();
        ((EditText) map.findViewById(R.id.name)).setText(name);
        shadowOf(map).clickMenuItem(R.id.save);
        AppTestSupport.waitFor(map::isFinishing);
        // AddFence receives the map's result first, so the result code read from it for the list
        // is the one it sets after that.
        shadowOf(addFence).receiveResult(toMap, shadowOf(map).getResultCode(), null);
        shadowOf(settings).receiveResult(toAddFence, shadowOf(addFence).getResultCode(), null);
    }

    private EditText typeAddress(AddFence addFence, String address) {
        // pressManual shows a dialog whose custom view holds the address field as its first child.
        // The looper is idled after the OK click so the lookup's outcome has been handled before
        // the caller checks it.
        addFence.pressManual(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        input.setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return input;
    }

    @Test
    public void geofencesAddedByAddressAndContactAreEditedEnabledDeletedAndDisabled() {
        GeofenceSettings settings = Robolectric.buildActivity(GeofenceSettings.class).setup().get();
        ListView list = settings.findViewById(R.id.listView);

        // a typed address: empty, unknown, then known; the map needs a name
        settings.findViewById(R.id.add).performClick();
        Intent toAddFence = AppTestSupport.started(AddFence.class);
        AddFence addFence = Robolectric.buildActivity(AddFence.class, toAddFence).setup().get();
        assertEquals(addFence.getString(R.string.required), typeAddress(addFence, "").getError().toString());
        typeAddress(addFence, "1 Nowhere Lane");
        assertEquals(addFence.getString(R.string.invalid_address), ShadowToast.getTextOfLatestToast());
        typeAddress(addFence, "233 S Wacker Dr, Chicago");
        // peekNextStartedActivity, unlike getNextStartedActivity, leaves the intent queued, so
        // saveOnMap can still pick up the map start.
        Intent toMap = shadowOf(addFence).peekNextStartedActivity();
        assertEquals(41.8789, toMap.getDoubleExtra("lat", 0), 1e-9);
        // A throwaway map screen from the same intent checks the empty-name refusal. saveOnMap
        // then opens its own screen to save.
        AddGeofenceActivity emptyName = Robolectric.buildActivity(AddGeofenceActivity.class, toMap).setup().get();
        shadowOf(emptyName).clickMenuItem(R.id.save);
        assertEquals(emptyName.getString(R.string.required), ((EditText) emptyName.findViewById(R.id.name)).getError().toString());
        saveOnMap(settings, toAddFence, addFence, "Willis Tower");

        // a contact's postal address
        // the contacts app's part: the postal address the user picks
        AppTestSupport.provide("com.android.contacts", new String[]{"_id", "data1"}, new Object[]{5, "233 S Wacker Dr, Chicago, IL 60606"});
        settings.findViewById(R.id.add).performClick();
        toAddFence = AppTestSupport.started(AddFence.class);
        addFence = Robolectric.buildActivity(AddFence.class, toAddFence).setup().get();
        addFence.pressAddressBook(null);
        Intent pick = shadowOf(addFence).getNextStartedActivity();
        shadowOf(addFence).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/5")));
        saveOnMap(settings, toAddFence, addFence, "Branch office");

        // Branch office, added second, is the first row.
        assertEquals("Branch office", rowText(list, 0));
        assertEquals("Willis Tower", rowText(list, 1));
        assertEquals(2, serverFences(email).size());

        // both enabled together: the OS holds them
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 0);
        settings.findViewById(R.id.enable_selected).performClick();
        ShadowLooper.idleMainLooper();
        // The registered ids must be exactly the two fences, no more and no fewer.
        assertEquals(new HashSet<>(Arrays.asList(fenceId("Branch office"), fenceId("Willis Tower"))), ShadowGeofencingClient.registered.keySet());

        // edited: an empty exit comment is refused, until the exit is turned off, which hides it
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent toEdit = AppTestSupport.started(EditGeofenceActivity.class);
        EditGeofenceActivity edit = Robolectric.buildActivity(EditGeofenceActivity.class, toEdit).setup().get();
        EditText exitComment = edit.findViewById(R.id.exit_comment);
        exitComment.setText("");
        shadowOf(edit).clickMenuItem(R.id.save);
        assertEquals(edit.getString(R.string.required), exitComment.getError().toString());
        ((Spinner) edit.findViewById(R.id.exit_status)).setSelection(2);
        shadowOf(edit).clickMenuItem(R.id.save);
        AppTestSupport.waitFor(edit::isFinishing);
        shadowOf(settings).receiveResult(toEdit, shadowOf(edit).getResultCode(), null);
        // On the server, Branch office is at index 1, following the order in which the fences were
        // added.
        JsonObject edited = serverFences(email).get(1);
        assertEquals("off", edited.get("status_on_exit").getAsString());
        assertEquals("", edited.get("comment_on_exit").getAsString());

        // deleted: the list is fetched again
        list.performItemClick(list.getChildAt(0), 0, 0);
        toEdit = AppTestSupport.started(EditGeofenceActivity.class);
        edit = Robolectric.buildActivity(EditGeofenceActivity.class, toEdit).setup().get();
        shadowOf(edit).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(edit::isFinishing);
        shadowOf(settings).receiveResult(toEdit, shadowOf(edit).getResultCode(), null);
        SwipeRefreshLayout refresh = settings.findViewById(R.id.swipe_container);
        // After a delete the list is fetched again, so the test waits until the swipe refresh has
        // stopped before counting rows.
        AppTestSupport.waitFor(() -> !refresh.isRefreshing());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Willis Tower", serverFences(email).get(0).get("name").getAsString());

        // disabled: the OS lets it go
        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        settings.findViewById(R.id.disable_selected).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowGeofencingClient.registered.containsKey(fenceId("Willis Tower")));
        // Disabling also clears the enabled flag on the stored CompanyFences record, not only the
        // OS registration.
        assertFalse(CompanyFences.listAll(CompanyFences.class).get(0).enabled);
    }

    @Test
    public void transitionsSetTheStatusThroughTheServer() throws Exception {
        enabledFences("Office", "Home");

        // The transition is queued through the shadow, and the event service is run to deliver it.
        // status(email) reads the server's status and comment as "status / comment".
        ShadowGeofencingClient.transition(fenceId("Office"), Geofence.GEOFENCE_TRANSITION_ENTER);
        AutomaticUpdateEventService service = runService(AutomaticUpdateEventService.class);
        AppTestSupport.waitFor(() -> status(email).equals("in / Office"));
        waitStopped(service);
        // Shows the foreground notification the service used while it sent the update.
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.status_currently_being_updated), foreground.extras.getString(Notification.EXTRA_TEXT));

        ShadowGeofencingClient.transition(fenceId("Office"), Geofence.GEOFENCE_TRANSITION_EXIT);
        waitStopped(runService(AutomaticUpdateEventService.class));
        // Leaving the fence sends "out" with a comment naming the fence.
        assertEquals("out / Left Office", status(email));
    }

    // True once today's log ends with the failure line, meaning at least one send attempt has
    // failed.
    private static boolean failedOnce() {
        return SimpleAmazonLogs.getLogsFromDaysAgo(0).trim().endsWith("Failed to register 1 events");
    }

    @Test
    public void eventsWaitForTheServerSurviveAForgottenDeviceAndAreAbandonedAfterTwoMinutes() throws Exception {
        enabledFences("Home");
        String home = fenceId("Home");
        // The server is taken down inside try, and finally brings it back, so a failing assertion
        // cannot leave later tests with an unreachable server.
        AppTestSupport.SERVER.down = true;
        try {
            // retried every 5 s until the server answers
            ShadowGeofencingClient.transition(home, Geofence.GEOFENCE_TRANSITION_ENTER);
            AutomaticUpdateEventService service = runService(AutomaticUpdateEventService.class);
            AppTestSupport.waitFor(GeofenceJobsTest::failedOnce);
            AppTestSupport.SERVER.down = false;
            // Advancing the main looper 5 s lets the pending retry run now that the server answers
            // again.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            AppTestSupport.waitFor(() -> status(email).equals("in / Home"));
            waitStopped(service);

            // the server forgot the device: it is created again and the event sent again
            AppTestSupport.SERVER.model.user(email).devices.clear();
            String oldDevice = CurrentDevice.getId();
            ShadowGeofencingClient.transition(home, Geofence.GEOFENCE_TRANSITION_EXIT);
            waitStopped(runService(AutomaticUpdateEventService.class));
            assertEquals("out / Left Home", status(email));
            assertFalse(oldDevice.equals(CurrentDevice.getId()));

            // a start redelivered 121 s after the entry, while the server is down, is given up
            AppTestSupport.SERVER.down = true;
            ShadowGeofencingClient.transition(home, Geofence.GEOFENCE_TRANSITION_ENTER);
            ShadowLooper.idleMainLooper();
            Intent redelivered = shadowOf(app).getNextStartedService();
            // The started-service intent is reused with triggerTime set 121000 ms, or 121 s, back.
            // That is older than the two minutes in the test's name, so this start is abandoned.
            redelivered.putExtra("triggerTime", System.currentTimeMillis() - 121000);
            waitStopped(Robolectric.buildService(AutomaticUpdateEventService.class, redelivered).create().startCommand(0, 1).get());
        } finally {
            AppTestSupport.SERVER.down = false;
        }
        // Scans all notifications and keeps the last one titled status_update_failed.
        Notification abandoned = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (app.getString(R.string.status_update_failed).equals(n.extras.getString(Notification.EXTRA_TITLE))) abandoned = n;
        // Tapping the failure notification opens UpdateStatusActivity prefilled with the abandoned
        // "in / Home". The server keeps the earlier "out / Left Home".
        Intent update = shadowOf(abandoned.contentIntent).getSavedIntent();
        assertEquals(UpdateStatusActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("in", update.getStringExtra("status"));
        assertEquals("Home", update.getStringExtra("comment"));
        assertEquals("out / Left Home", status(email));
    }

    @Test
    public void enhancedAccuracyScansUntilAnAccurateFix() throws Exception {
        enabledFences("Office");
        // With enhance_geofence_accuracy on, the entry leads to the GetGpsLocation scan service
        // instead of an immediate send.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enhance_geofence_accuracy", true).commit();

        ShadowGeofencingClient.transition(fenceId("Office"), Geofence.GEOFENCE_TRANSITION_ENTER);
        GetGpsLocation scan = runService(GetGpsLocation.class);
        // the fused provider's fixes
        Location fix = new Location("fused");
        fix.setAccuracy(30);
        // A 30 m fix leaves the scan running. A 5 m fix makes it stop itself.
        scan.onLocationChanged(fix);
        assertFalse(shadowOf(scan).isStoppedBySelf());
        fix.setAccuracy(5);
        scan.onLocationChanged(fix);
        assertTrue(shadowOf(scan).isStoppedBySelf());
    }

    @Test
    public void fencesAreRegisteredAgainWhenLocationReturnsAndAfterABoot() throws Exception {
        GeofenceSettings settings = enabledFences("Office");
        // Clears the OS side and marks the stored fence disabled, so both enabling it again and
        // any later re-registration can be seen.
        ShadowGeofencingClient.registered.clear();
        CompanyFences office = CompanyFences.listAll(CompanyFences.class).get(0);
        office.enabled = false;
        office.save();

        // location off: enabling waits for it, with a warning that stays while it is off
        setLocation(false);
        // Any selection left over is cancelled before row 0 is long-clicked, so enable_selected
        // acts on that row alone.
        settings.cancelMultiselect(null);
        ListView list = settings.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        settings.findViewById(R.id.enable_selected).performClick();
        ShadowLooper.idleMainLooper();
        LocationSettingsDisabledMessage warning = runService(LocationSettingsDisabledMessage.class);
        assertEquals(app.getString(R.string.location_services_must_not_be_turned_off),
                shadowOf(warning).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        setLocation(true);
        // The PROVIDERS_CHANGED broadcast, plus 2 s of idling, leads to the waiting fence being
        // registered and enabled.
        app.sendBroadcast(new Intent("android.location.PROVIDERS_CHANGED"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(ShadowGeofencingClient.registered.containsKey(fenceId("Office")));
        assertTrue(CompanyFences.listAll(CompanyFences.class).get(0).enabled);
        // Reads through the stopped services until the warning service is found, showing that it
        // was stopped once location came back.
        Intent stopped = shadowOf(app).getNextStoppedService();
        while (!stopped.getComponent().getClassName().equals(LocationSettingsDisabledMessage.class.getName()))
            stopped = shadowOf(app).getNextStoppedService();

        // a boot drops them; the enabled ones are registered again
        ShadowGeofencingClient.registered.clear();
        // After a boot broadcast, the fence stored as enabled is registered again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowGeofencingClient.registered.containsKey(fenceId("Office")));

        // a boot with location off: disabled, listed, and retried from troubleshooting
        ShadowGeofencingClient.registered.clear();
        setLocation(false);
        // A boot while location is off marks the fence disabled instead.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertFalse(CompanyFences.listAll(CompanyFences.class).get(0).enabled);
        setLocation(true);
        AutoUpdatesTroubleshootingActivity troubleshooting = Robolectric.buildActivity(AutoUpdatesTroubleshootingActivity.class).setup().get();
        // Window focus is given as on display, after which the required list holds one entry for
        // the failed fence.
        troubleshooting.onWindowFocusChanged(true);
        ViewGroup required = troubleshooting.findViewById(R.id.list_red);
        assertEquals(1, required.getChildCount());
        required.getChildAt(0).performClick();
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        // The retry dialog's message is geofences_background_add_failure formatted with "". Its
        // positive button registers and enables the fence again.
        assertEquals(app.getString(R.string.geofences_background_add_failure, ""),
                ((TextView) retry.findViewById(android.R.id.message)).getText().toString());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowGeofencingClient.registered.containsKey(fenceId("Office")));
        assertTrue(CompanyFences.listAll(CompanyFences.class).get(0).enabled);
    }

    @Test
    public void aFenceChangedOnTheServerIsFetchedAloneAndRegisteredAgain() throws Exception {
        enabledFences("Office", "Home");
        String office = fenceId("Office"), home = fenceId("Home");
        // another admin moves the office's edge and deletes home
        Fence bigger = new Fence();
        bigger.name = "Office";
        bigger.latitude = "41.88";
        bigger.longitude = "-87.63";
        bigger.radius = 500;
        bigger.status_on_entry = "in";
        bigger.status_on_exit = "out";
        bigger.comment_on_entry = "In the office";
        bigger.comment_on_exit = "Left the office";
        MyApplication application = (MyApplication) app;
        AppTestSupport.call(callback -> application.getApi().fencesUpdate(office, bigger, callback));
        AppTestSupport.call(callback -> application.getApi().fencesDelete(home, callback));

        // a later response's meta: the event's
        ShadowGeofencingClient.transition(office, Geofence.GEOFENCE_TRANSITION_ENTER);
        waitStopped(runService(AutomaticUpdateEventService.class));
        // Runs the service that compares the sync metadata from the event's response. This is what
        // fetches the changed fence.
        CompareMetaUpdateService sync = runService(CompareMetaUpdateService.class);
        waitStopped(sync);

        // The entry status already carries the server's new entry comment.
        assertEquals("in / In the office", status(email));
        List<CompanyFences> stored = CompanyFences.listAll(CompanyFences.class);
        // Locally, home is gone and office has the server's radius and comment.
        assertEquals(1, stored.size());
        assertEquals(500, stored.get(0).radius);
        assertEquals("In the office", stored.get(0).comment_on_entry);
        // Only office remains registered with the OS.
        assertEquals(Arrays.asList(office), Arrays.asList(ShadowGeofencingClient.registered.keySet().toArray()));
        // The registered fence's string form shows the new 500 m radius, so it was registered
        // again with the updated edge.
        assertTrue(ShadowGeofencingClient.fences.get(office).toString().contains(" 500m"));
        assertEquals(app.getString(R.string.compare_meta_notification_text),
                shadowOf(sync).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    }
}
