/*
 * Tests NotificationSettings, NotificationSettings2 and NotificationsTroubleshootingActivity
 * against the device record the server model keeps for the signed-in user. The push token comes
 * from ShadowFirebaseInstanceId and is set before each test. open builds the settings screen and
 * waits until idle, tap sends real touch events so overlays intercept them, and openPaid marks the
 * plan paid and runs the company sync service until "company_has_push" is set. Tests check
 * switches against server flags, reverting of refused changes, the token retry dialog, following
 * colleagues, and the troubleshooting list as system notification settings change.
 */
package com.daldaren.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.daldaren.android.activities.CompanyDisabledActivity;
import com.daldaren.android.models.CurrentDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notification settings (job 29), followed users (job 30) and notification troubleshooting (job 32). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseInstanceId.class, instrumentedPackages = "com.google.firebase.iid")
public class NotificationSettingsJobTest extends StandInServerTestBase {

    @Before
    public void pushServiceReachable() {
        // Each test starts with a token; the no-token test clears it before signing in.
        ShadowFirebaseInstanceId.token = "fcm-token-1";
    }

    static NotificationSettings open() {
        NotificationSettings screen = Robolectric.buildActivity(NotificationSettings.class).setup().get();
        // Waiting until idle lets the screen's requests finish before callers read its switches.
        AppTestSupport.waitUntilIdle(screen);
        return screen;
    }

    static Model.Device serverDevice(String email) {
        // The signed-in user's device is the first in the server's list.
        return AppTestSupport.SERVER.model.user(email).devices.get(0);
    }

    /** A finger's tap on the middle of the view: it reaches whatever lies on top there. */
    static void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view in window coordinates; a view at (0, 200) that is 480 by 100 is
        // tapped at (240, 250).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Events go through the decor view rather than performClick, so a view drawn over the
        // target, such as the pro options mask, receives them.
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the touch posted to the main looper before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Makes the plan paid (test code only); the app learns it as it does on a device: the next
     * answer's meta starts the company sync service, which the system runs here.
     */
    static NotificationSettings openPaid(String email) {
        standin.PaidPlan.set(AppTestSupport.SERVER.model, email, true);
        // The first open makes a request whose answer starts the sync service; the loop skips
        // other started services until it reaches CompareMetaUpdateService.
        open();
        Intent sync;
        do {
            sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!sync.getComponent().getClassName().equals(CompareMetaUpdateService.class.getName()));
        // Robolectric does not run started services by itself, so the test creates this one and
        // delivers one start command.
        Robolectric.buildService(CompareMetaUpdateService.class, sync).create().startCommand(0, 1);
        AppTestSupport.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("company_has_push", false));
        // Reopened, the screen sees the paid plan and hides the mask.
        NotificationSettings screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.pro_options_mask).getVisibility());
        return screen;
    }

    @Test
    public void notificationSettingsShowTheDeviceAndChangeItOnTheServer() {
        String admin = AppTestSupport.signInNewAdmin();
        Model.Device device = serverDevice(admin);
        assertEquals("fcm-token-1", device.token);

        NotificationSettings screen = open();
        SwitchCompat master = screen.findViewById(R.id.sw1);
        SwitchCompat reminders = screen.findViewById(R.id.sw2);
        SwitchCompat statusUpdates = screen.findViewById(R.id.asu_switch);
        // A new device starts with all three switches on.
        assertTrue(master.isChecked() && reminders.isChecked() && statusUpdates.isChecked());
        // Unpaid, the pro rows lie under the mask: a tap there opens nothing.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pro_options_mask).getVisibility());
        tap(screen, R.id.line1);
        tap(screen, R.id.line2);
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Rows are clicked rather than switches, master last, and each click waits for its server
        // round trip.
        for (View row : new View[]{(View) reminders.getParent(), (View) statusUpdates.getParent(), (View) master.getParent()}) {
            row.performClick();
            AppTestSupport.waitUntilIdle(screen);
        }
        assertFalse(device.onReminder || device.deliverStatusNotifications || device.notificationsEnabled);
        // With every switch off the onboarding view is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.onboarding).getVisibility());

        // A fresh screen reads the server's state and shows all three off.
        NotificationSettings again = open();
        assertFalse(((SwitchCompat) again.findViewById(R.id.sw1)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.sw2)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.asu_switch)).isChecked());
    }

    @Test
    public void deviceErrorsRecreateTheDeviceOrPutTheSwitchBack() {
        String admin = AppTestSupport.signInNewAdmin();
        List<Model.Device> devices = AppTestSupport.SERVER.model.user(admin).devices;
        String forgotten = CurrentDevice.getId();
        // Clearing the server's devices leaves the app's stored device id unknown there.
        devices.clear();

        NotificationSettings screen = Robolectric.buildActivity(NotificationSettings.class).setup().get();
        // Opening settings registers a new device with a new id and shows the push_failed_error
        // toast.
        AppTestSupport.waitFor(() -> !devices.isEmpty() && devices.get(0).id.equals(CurrentDevice.getId()));
        assertFalse(forgotten.equals(CurrentDevice.getId()));
        assertEquals(screen.getString(R.string.push_failed_error), ShadowToast.getTextOfLatestToast());

        // A refused change is put back on screen, and the switch's revert sends nothing.
        AppTestSupport.SERVER.model.endTrial(admin);
        SwitchCompat reminders = screen.findViewById(R.id.sw2);
        reminders.performClick();
        AppTestSupport.waitUntilIdle(screen);
        assertTrue(reminders.isChecked());
        assertTrue(devices.get(0).onReminder);
        assertEquals(1, disabledScreensStarted(screen));

        // The status update switch likewise: one request, put back, the disabled screen once.
        SwitchCompat statusUpdates = screen.findViewById(R.id.asu_switch);
        statusUpdates.performClick();
        // Waits until the switch is back and the progress dialog has closed, then settles
        // background work and idles so a second request or disabled screen would show up in the
        // count.
        AppTestSupport.waitFor(() -> statusUpdates.isChecked() && !screen.progressDialogInstance.progressDialog.isShowing());
        AppTestSupport.settle();
        ShadowLooper.idleMainLooper();
        // Exactly one more disabled screen: putting the switch back sent no request of its own.
        assertEquals(1, disabledScreensStarted(screen));
        assertTrue(devices.get(0).deliverStatusNotifications);
        // and the next tap on another switch still reaches the server
        reminders.performClick();
        // One more disabled screen shows the tap reached the server; the refused change leaves the
        // switch checked.
        AppTestSupport.waitFor(() -> disabledScreensStarted(screen) == 1);
        assertTrue(reminders.isChecked());
    }

    /** Counts the company-disabled screens that the screen started since the last count. */
    static int disabledScreensStarted(Activity screen) {
        // Drains the started-activity queue, counting only CompanyDisabledActivity launches; other
        // launches are dropped.
        int count = 0;
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; )
            if (next.getComponent().getClassName().equals(CompanyDisabledActivity.class.getName())) count++;
        return count;
    }

    @Test
    public void withoutAPushTokenTheScreenOffersRetry() {
        ShadowFirebaseInstanceId.token = null;
        String admin = AppTestSupport.signInNewAdmin();
        NotificationSettings screen = open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Without a token the screen shows the firebase_cloud_messaging_failed dialog with a retry
        // button.
        assertEquals(screen.getString(R.string.firebase_cloud_messaging_failed), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        ShadowFirebaseInstanceId.token = "fcm-token-1";
        // With a token available again, retry registers it on the server and the master switch
        // shows on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AppTestSupport.waitUntilIdle(screen);
        assertEquals("fcm-token-1", serverDevice(admin).token);
        assertTrue(((SwitchCompat) screen.findViewById(R.id.sw1)).isChecked());
    }

    private static Set<Integer> ids(Model.User... users) {
        Set<Integer> ids = new HashSet<>();
        // Ids go into a set as Integers, so they compare with the device's followUsers regardless
        // of order.
        for (Model.User user : users) ids.add(Integer.valueOf(user.id));
        return ids;
    }

    @Test
    public void followedUsersFollowSomeUnfollowOneThenAll() {
        String admin = AppTestSupport.signInNewAdmin();
        Model.User cy = AppTestSupport.createColleague("Cy Three", "cy@follow.example");
        Model.User ann = AppTestSupport.createColleague("Ann One", "ann@follow.example");
        AppTestSupport.createColleague("Bo Two", "bo@follow.example");
        // Twelve more colleagues make the choice list long enough that setSelection(14) scrolls
        // rows out and reuses them.
        for (int i = 0; i < 12; i++) AppTestSupport.createColleague("Zed " + i, "zed" + i + "@follow.example");
        Model.Device device = serverDevice(admin);
        NotificationSettings settings = openPaid(admin);
        // Once paid, a tap on line1 opens the followed-users screen.
        tap(settings, R.id.line1);
        Intent opened = shadowOf(settings).getNextStartedActivity();
        NotificationSettings2 screen = Robolectric.buildActivity(NotificationSettings2.class, opened).setup().get();
        SwitchCompat all = screen.findViewById(R.id.sw2);
        assertFalse(all.isChecked());

        screen.findViewById(R.id.button).performClick();
        AppTestSupport.waitUntilIdle(screen);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        // populateItems creates the ListView's child rows so they can be read and clicked.
        shadowOf(choices).populateItems();
        assertEquals("Ann One", ((TextView) choices.getChildAt(0).findViewById(R.id.tv)).getText().toString());
        choices.getChildAt(0).findViewById(R.id.cb).performClick();
        // Checking rows 0 and 2 picks Ann and Cy, as the server's followUsers shows after the
        // dialog closes.
        choices.getChildAt(2).findViewById(R.id.cb).performClick();
        // Scrolled away and back, Ann's recycled row still shows her box checked.
        choices.setSelection(14);
        ShadowLooper.idleMainLooper();
        choices.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertTrue(((CheckBox) choices.getChildAt(0).findViewById(R.id.cb)).isChecked());
        // Dismissing the dialog sends the chosen users to the server.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        AppTestSupport.waitUntilIdle(screen);
        assertEquals(ids(ann, cy), new HashSet<>(device.followUsers));

        ListView followed = screen.findViewById(R.id.listview);
        shadowOf(followed).populateItems();
        assertEquals("Ann One", ((TextView) followed.getChildAt(1).findViewById(R.id.tv)).getText().toString());
        // Child 1 of the followed list shows Ann; its ex button unfollows her, leaving Cy.
        followed.getChildAt(1).findViewById(R.id.ex).performClick();
        AppTestSupport.waitUntilIdle(screen);
        assertEquals(ids(cy), new HashSet<>(device.followUsers));

        ((View) all.getParent()).performClick();
        AppTestSupport.waitUntilIdle(screen);
        assertTrue(device.followEveryone);
        // Following everyone is stored on the device, and reopened settings label that row with
        // the allusers string.
        assertEquals(screen.getString(R.string.allusers), ((TextView) open().findViewById(R.id.enabled1)).getText().toString());

        // Opened again it shows that everyone is followed; turning that off offers the list, and
        // closing it with nobody chosen sends nothing.
        NotificationSettings2 again = Robolectric.buildActivity(NotificationSettings2.class).setup().get();
        SwitchCompat allAgain = again.findViewById(R.id.sw2);
        assertTrue(allAgain.isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.button).getVisibility());
        ((View) allAgain.getParent()).performClick();
        AppTestSupport.waitUntilIdle(again);
        assertFalse(device.followEveryone);
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        // No progress dialog and an empty followUsers: closing with nobody chosen sent nothing.
        assertFalse(again.progressDialogInstance.progressDialog.isShowing());
        assertTrue(device.followUsers.isEmpty());

        // A device the server forgot closes the screen with 404; settings then create it again.
        AppTestSupport.SERVER.model.user(admin).devices.clear();
        ((View) allAgain.getParent()).performClick();
        // With the device gone the server answers 404, and the screen finishes with result code
        // 404.
        AppTestSupport.waitFor(again::isFinishing);
        assertEquals(404, shadowOf(again).getResultCode());
        // Passing that result back to settings makes it create the device again.
        shadowOf(settings).receiveResult(opened, 404, null);
        AppTestSupport.waitFor(() -> !AppTestSupport.SERVER.model.user(admin).devices.isEmpty());
    }

    @Test
    public void troubleshootingReportsNotificationsTurnedOffAndOpensTheirSettings() {
        AppTestSupport.signInNewAdmin();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        NotificationSettings settings = open();
        // With the app's notifications disabled, the diagnostics count shows one problem.
        assertEquals("1", ((TextView) settings.findViewById(R.id.diagnostics_count)).getText().toString());
        settings.findViewById(R.id.diagnostics).performClick();

        ActivityController<NotificationsTroubleshootingActivity> controller =
                Robolectric.buildActivity(NotificationsTroubleshootingActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        // The checks run when the window gains focus, so the focus changes below run them again.
        NotificationsTroubleshootingActivity screen = controller.windowFocusChanged(true).get();
        LinearLayout items = screen.findViewById(R.id.item_list);
        assertEquals(1, items.getChildCount());
        assertEquals(screen.getString(R.string.notification_settings), ((TextView) items.getChildAt(0).findViewById(R.id.title)).getText().toString());
        items.getChildAt(0).performClick();
        Intent fix = shadowOf(screen).getNextStartedActivity();
        // The item opens the app's notification settings for this package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, fix.getAction());
        assertEquals(screen.getPackageName(), fix.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Back on, but with the reminders' channel blocked in the system.
        shadowOf(manager).setNotificationsEnabled(true);
        // Showing a reminder notification creates the reminder channel, which is then blocked by
        // setting its importance to none.
        NotificationGenerator.showReminderNotification(screen, "Reminder", "Update your status", "in", 0);
        manager.getNotificationChannel("com.daldaren.android.reminder").setImportance(NotificationManager.IMPORTANCE_NONE);
        // Losing and regaining focus reruns the checks; the one item now names the reminders'
        // notifications and opens that channel's settings.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(screen.getString(R.string.reminders_notifications), ((TextView) items.getChildAt(0).findViewById(R.id.title)).getText().toString());
        items.getChildAt(0).performClick();
        fix = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, fix.getAction());
        assertEquals("com.daldaren.android.reminder", fix.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        manager.getNotificationChannel("com.daldaren.android.reminder").setImportance(NotificationManager.IMPORTANCE_HIGH);
        controller.windowFocusChanged(false).windowFocusChanged(true);
        // With the channel allowed again no problem remains, and the screen finishes.
        assertTrue(screen.isFinishing());
    }
}
