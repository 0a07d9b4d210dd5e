/*
 * Drives FirebaseTokenService with data messages of each category and checks the one notification
 * each posts: its channel, title, text, time and the screen its tap opens. The deliver helper
 * builds the message data, runs onMessageReceived on a worker thread while pumping the main
 * looper, asserts the shared fields, then cancels every notification so the next call again finds
 * exactly one. target reads back the intent held in a notification's content PendingIntent and
 * checks which activity it starts. A second test checks that a new token reaches the signed-in
 * user's device record on the server and that logging out removes that record.
 */
package com.daldaren.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.daldaren.android.activities.SelectedSafetyActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Push messages (job 33): each kind FirebaseTokenService handles, and the token kept in step. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseInstanceId.class, instrumentedPackages = "com.google.firebase.iid")
public class PushMessagesJobTest extends StandInServerTestBase {

    /**
     * Robolectric's notification manager; its shadow lists every notification posted so far.
     */
    private NotificationManager manager;
    private FirebaseTokenService service;

    @Before
    public void setUp() {
        // Set before the service is built, so any token lookup through the shadow sees this known
        // value.
        ShadowFirebaseInstanceId.token = "fcm-token-1";
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        service = Robolectric.buildService(FirebaseTokenService.class).create().get();
    }

    /** Hands the service a data message as Firebase does: on a worker thread. */
    private Notification deliver(String category, String title, String body, String key, String json) throws InterruptedException {
        Map<String, String> data = new HashMap<>();
        data.put("category", category);
        // The alert JSON is built by concatenation, so titles and bodies used here must not
        // contain quotes; a null title leaves the alert key out altogether.
        if (title != null) data.put("alert", "{\"title\":\"" + title + "\",\"body\":\"" + body + "\"}");
        // Given in seconds; the check on when below expects it times 1000, so 1700000000 becomes
        // 1700000000000 ms.
        data.put("timestamp", "1700000000");
        if (key != null) data.put(key, json);
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.example").setData(data).build();
        // While the worker lives, main-looper tasks are run between 10 ms joins, so a worker
        // waiting on work it posted to the main thread can still finish.
        Thread worker = new Thread(() -> service.onMessageReceived(message));
        worker.start();
        while (worker.isAlive()) {
            ShadowLooper.idleMainLooper();
            worker.join(10);
        }
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one, because the previous delivery ended with cancelAll.
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        // String.valueOf on both sides lets a null body match a missing text ("null" equals
        // "null") and compares a CharSequence with a String by content.
        assertEquals(String.valueOf(body), String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(1700000000000L, notification.when);
        manager.cancelAll();
        return notification;
    }

    private static Intent target(Notification notification, Class<?> screen) {
        // Robolectric records the intent wrapped by a PendingIntent, so the tap target can be
        // inspected without sending it.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void eachPushMessageShowsItsNotification() throws Exception {
        String admin = AppTestSupport.signInNewAdmin();
        // The id in the safety JSON becomes the "id" extra of the screen the tap opens.
        Notification safety = deliver("daldaren.safety", "Safety", "Ann is still out", "safety", "{\"id\":\"42\"}");
        assertEquals("com.daldaren.android.safety", safety.getChannelId());
        assertEquals("42", target(safety, SelectedSafetyActivity.class).getStringExtra("id"));

        // Her avatar in a ring for her status; the stand-in has no image there, so her initial shows.
        String url = AppTestSupport.SERVER.baseUrl() + "avatars/ann.png";
        // The user JSON's id, status, comment and image_url are each passed on as extras of the
        // colleague screen.
        Notification followed = deliver("daldaren.followedUser", "Ann One", "Ann is in", "user",
                "{\"id\":7,\"name\":\"Ann One\",\"image_url\":\"" + url + "\",\"status\":{\"status\":\"in\",\"comment\":\"at desk\"}}");
        assertEquals("com.daldaren.android.followed_user", followed.getChannelId());
        Intent colleague = target(followed, SelectedUserActivity.class);
        assertEquals("7 in at desk " + url, colleague.getStringExtra("id") + " " + colleague.getStringExtra("status") + " "
                + colleague.getStringExtra("comment") + " " + colleague.getStringExtra("image"));
        assertNotNull(followed.getLargeIcon());

        Notification reminder = deliver("daldaren.reminder", "Reminder", "Update your status", "reminder", "{\"status\":\"out\"}");
        assertEquals("com.daldaren.android.reminder", reminder.getChannelId());
        assertEquals("out", target(reminder, UpdateStatusActivity.class).getStringExtra("status"));

        // One category, two channels: the channel is chosen by the event's status, "in" giving
        // enter and "out" giving exit.
        Notification entered = deliver("daldaren.automatic_status_update", "In", "Arrived at Office", "automatic_update_event", "{\"status\":\"in\"}");
        Notification exited = deliver("daldaren.automatic_status_update", "Out", "Left Office", "automatic_update_event", "{\"status\":\"out\"}");
        assertEquals("com.daldaren.android.enter com.daldaren.android.exit", entered.getChannelId() + " " + exited.getChannelId());
        // The history screen opens for the signed-in user, not for anyone named in the payload.
        assertEquals(MyApplication.getCurrentUser().user_id, target(entered, HistoryActivity.class).getStringExtra("id"));
        target(exited, HistoryActivity.class);

        // An unknown category falls back to the generic channel.
        Notification news = deliver("daldaren.something_new", "Hello", "News", null, null);
        assertEquals("com.daldaren.android.generic", news.getChannelId());
        // Without a category the message is shown as a generic one; without its alert, as its kind without texts.
        assertEquals("com.daldaren.android.generic", deliver(null, "Hello", "News", null, null).getChannelId());
        // With no alert, deliver asserts that both title and text are null on the notification.
        Notification bare = deliver("daldaren.safety", null, null, "safety", "{\"id\":\"43\"}");
        assertEquals("43", target(bare, SelectedSafetyActivity.class).getStringExtra("id"));

        // A skipped automatic update: its tap sends the status again through RetryIntent.
        Notification skipped = deliver("daldaren.overwrite_protection", "Skipped", "Update was skipped", "automatic_update_event",
                "{\"status\":\"in\",\"comment\":\"At HQ\"}");
        assertEquals("com.daldaren.android.skipped", skipped.getChannelId());
        // Sending the tap intent performs the retry; the test then waits first for the server's
        // comment, then for the new notification.
        skipped.contentIntent.send();
        AppTestSupport.waitFor(() -> "At HQ".equals(AppTestSupport.SERVER.model.user(admin).status.comment));
        AppTestSupport.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // Index 0 is the new notification, because deliver already cancelled the skipped one.
        Notification updated = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("com.daldaren.android.enter", updated.getChannelId());
        assertEquals(service.getString(R.string.status_updated), updated.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aNewTokenUpdatesTheDeviceUntilSignedOut() {
        String admin = AppTestSupport.signInNewAdmin();
        // waitFor polls this server-side device list for the changes below.
        List<Model.Device> devices = AppTestSupport.SERVER.model.user(admin).devices;
        // The shadow is updated too, so later token lookups agree with the token passed to
        // onNewToken.
        ShadowFirebaseInstanceId.token = "fcm-token-2";
        service.onNewToken("fcm-token-2");
        AppTestSupport.waitFor(() -> "fcm-token-2".equals(devices.get(0).token));

        // Signing out removes the device from the server, so no push is addressed to it any more.
        new PerformLogout().logout();
        AppTestSupport.waitFor(devices::isEmpty);
    }
}
