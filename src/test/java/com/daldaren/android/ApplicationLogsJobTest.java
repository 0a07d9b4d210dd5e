/*
 * Robolectric tests of the debug screen's application logs. Helpers find unlabelled rows by their
 * text, press send and wait for its progress dialog, and read uploaded objects from the server's
 * model under a prefix built from the user and device ids. The first test plants log files for
 * yesterday and eight days ago, previews today's lines and sends, then checks which days reach S3
 * and which are deleted. The second rotates the S3 keys to check that refused keys are fetched
 * again, and that a failure shows a toast. The third installs a WorkManager with a real executor,
 * then checks that the daily worker starts the upload service, that a failure queues the retry
 * work and that switching off cancels both.
 */
package com.daldaren.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Application logs (job 35): preview today's lines, send the kept days now to the S3 stand-in, and
 * send them every 24 hours through WorkManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationLogsJobTest {

    @BeforeClass
    public static void server() {
        // Sets the server address before any test creates the application.
        AppTestSupport.startServer();
    }

    @After
    public void dropWorkManager() {
        // Waits out requests still in flight first, so none of their answers reaches the next
        // test.
        AppTestSupport.settle();
        // Drops the WorkManager installed by the third test, so later tests do not reuse it.
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * Same local date naming as the logger's file names, so the planted files count as kept days.
     */
    private static String day(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /** The row of the screen whose label is this string (the rows carry onClick, not ids). */
    private static View row(View view, String label) {
        // Depth-first search: the parent of the first TextView whose text equals the label, or
        // null when no view matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label))
            return (View) view.getParent();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    private static void click(DebugInfo debug, int label) {
        // Labels are resolved from string resources, so the search follows the device's language.
        row(debug.getWindow().getDecorView(), debug.getString(label)).performClick();
    }

    private static void sendNow(DebugInfo debug) {
        click(debug, R.string.send_logs_now);
        // Sending shows the progress dialog; its disappearance marks the upload's end, whether it
        // succeeded or failed.
        AppTestSupport.waitFor(() -> !debug.progressDialogInstance.progressDialog.isShowing());
    }

    private static String s3(String key) {
        byte[] data = AppTestSupport.SERVER.model.s3Object(key);
        // null when the server holds no object under the key.
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static String logPrefix(SharedPreferences preferences) {
        // With user 5 and device id "abc" the prefix is "app-logs/5/daldaren-android/abc/".
        return "app-logs/" + CurrentUser.first(CurrentUser.class).user_id + "/daldaren-android/"
                + preferences.getString("device_id", "") + "/";
    }

    @Test
    public void previewShowsTodaysLinesAndSendNowUploadsEachKeptDay() throws Exception {
        AppTestSupport.signInNewAdmin();
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        // The debug row is on the pager's last page.
        tabs.viewPager.setCurrentItem(tabs.viewPager.getAdapter().getCount() - 1);
        tabs.findViewById(R.id.debug).performClick();
        DebugInfo debug = Robolectric.buildActivity(DebugInfo.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        // Days the app wrote before: yesterday's is kept, the one of eight days ago is dropped.
        File dir = new File(debug.getFilesDir(), "simple_logs");
        // Yesterday's name is among the KEPT_DAYS kept days, so it is uploaded as written.
        Files.write(new File(dir, day(1) + ".txt").toPath(), "12:00:00.000 yesterday\n".getBytes(StandardCharsets.UTF_8));
        File old = new File(dir, day(8) + ".txt");
        // Eight days ago lies beyond KEPT_DAYS of 7, so sending deletes it instead.
        Files.write(old.toPath(), "12:00:00.000 old\n".getBytes(StandardCharsets.UTF_8));

        click(debug, R.string.preview_logs);
        PreviewLogs preview = Robolectric.buildActivity(PreviewLogs.class, shadowOf(debug).getNextStartedActivity()).setup().get();
        ListView list = preview.findViewById(R.id.listview);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown.add((String) list.getAdapter().getItem(i));
        // Signing in already logged requests today, one of them ending with the users/my path.
        assertTrue(shown.stream().anyMatch(line -> line.endsWith("/api/v4/users/my")));
        sendNow(debug);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(debug);
        String prefix = logPrefix(preferences);
        // the previewed lines, then the device and diagnostics lines that sending adds
        assertTrue(s3(prefix + day(0) + ".txt").startsWith(String.join("\n", shown) + "\n"));
        // Yesterday's object matches the planted file byte for byte.
        assertEquals("12:00:00.000 yesterday\n", s3(prefix + day(1) + ".txt"));
        assertNull(s3(prefix + day(8) + ".txt"));
        // The old day is neither uploaded nor kept on the device.
        assertFalse(old.exists());
        // A successful send records when it happened.
        assertTrue(preferences.getLong("last_amazon_upload", 0) > 0);
        // No toast means no failure was reported.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedKeyFetchesTheKeysAgainAndAFailureIsShown() {
        String email = AppTestSupport.signInNewAdmin();
        // Built without an intent, directly after sign-in.
        DebugInfo debug = Robolectric.buildActivity(DebugInfo.class).setup().get();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(debug);
        sendNow(debug);
        // The first send fetched keys and cached them in preferences.
        String refused = preferences.getString("amazon_access_key", "");

        // Rotating makes the cached key refused; the next send fetches the current keys and
        // succeeds without a toast.
        AppTestSupport.SERVER.model.rotateS3Keys();
        sendNow(debug);
        assertNotEquals(refused, preferences.getString("amazon_access_key", ""));
        assertEquals(AppTestSupport.SERVER.model.s3AccessKey, preferences.getString("amazon_access_key", ""));
        assertNull(ShadowToast.getTextOfLatestToast());

        // the key is refused and the ended trial refuses new keys
        AppTestSupport.SERVER.model.rotateS3Keys();
        // With the trial ended the server refuses new keys, so the send fails and shows
        // upload_logs_error.
        AppTestSupport.SERVER.model.endTrial(email);
        sendNow(debug);
        assertEquals(debug.getString(R.string.upload_logs_error, debug.getString(R.string.try_again)), ShadowToast.getTextOfLatestToast());
    }

    private static WorkInfo.State state(WorkManager workManager, String name) throws Exception {
        // The first WorkInfo under the unique work name.
        return workManager.getWorkInfosForUniqueWork(name).get().get(0).getState();
    }

    /** The host's part of a started service: create it, deliver the start, wait until it stops. */
    private static void runService(Intent intent) {
        // Creates the service and delivers one start (flags 0, startId 1), as the system would.
        UploadAmazonLogsForegroundService service = Robolectric.buildService(UploadAmazonLogsForegroundService.class, intent)
                .create().startCommand(0, 1).get();
        // The service stops itself once its upload has ended.
        AppTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sendAutomaticallyUploadsEveryDayRetriesAfterAFailureAndStopsWhenOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: a device's connected network is validated, and its package names the
        // default process (Robolectric leaves ApplicationInfo.processName empty).
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Marks the active network as validated.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        // A single-thread executor runs the work off the main looper, and the default process name
        // is the package.
        Configuration configuration = new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor())
                .setDefaultProcessName(app.getPackageName()).build();
        // Installing the delegate makes WorkManager.getInstance return this instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        WorkManager workManager = WorkManager.getInstance(app);
        String email = AppTestSupport.signInNewAdmin();
        DebugInfo debug = Robolectric.buildActivity(DebugInfo.class).setup().get();

        // Clicking the row turns on the switch and schedules the worker.
        click(debug, R.string.send_logs_automatically);
        assertTrue(((CompoundButton) debug.findViewById(R.id.sw1)).isChecked());
        // the worker runs at once (then every 24 h) and starts the upload service
        AppTestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // The worker's started service is captured so the test can run it itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UploadAmazonLogsForegroundService.class.getName(), started.getComponent().getClassName());
        runService(started);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(debug);
        // Today's object holds the line the automatic run logged.
        assertTrue(s3(logPrefix(preferences) + day(0) + ".txt").contains("Automatic log upload started"));
        assertTrue(preferences.getLong("last_amazon_upload", 0) > 0);
        // The periodic work is queued again for its next run.
        assertEquals(WorkInfo.State.ENQUEUED, state(workManager, DebugInfo.AUTO_UPLOAD_LOGS));

        AppTestSupport.SERVER.model.rotateS3Keys();
        AppTestSupport.SERVER.model.endTrial(email);
        // With a refused key and the trial ended, the run fails and queues the retry work.
        runService(started);
        assertEquals(WorkInfo.State.ENQUEUED, state(workManager, DebugInfo.AUTO_UPLOAD_LOGS_RETRY));

        click(debug, R.string.send_logs_automatically);
        // Switching off stores false and cancels both the periodic work and the retry.
        assertFalse(preferences.getBoolean("send_logs_automatically", true));
        assertEquals(WorkInfo.State.CANCELLED, state(workManager, DebugInfo.AUTO_UPLOAD_LOGS));
        assertEquals(WorkInfo.State.CANCELLED, state(workManager, DebugInfo.AUTO_UPLOAD_LOGS_RETRY));
    }
}
