/*
 * Foreground service that uploads the app's logs once per start and then stops itself.
 * onStartCommand adds extra information logs and starts the upload through AmazonLogHelper. On
 * success the callback records the upload time; on failure it logs the failure and queues a retry
 * job thirty minutes out. It calls stopSelf in both cases, and the foreground notification opens
 * the debug info screen.
 */
package com.daldaren.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bugsnag.android.Bugsnag;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.util.concurrent.TimeUnit;

public class UploadAmazonLogsForegroundService extends Service {

    @Override
    public void onCreate() {
        // Runs in onCreate, before onStartCommand, so the service is already in the foreground
        // with notification id 555 when the upload starts.
        startForeground(555, getNotificationBuilder(getString(R.string.app_name_sio), getString(R.string.periodically_send_logs)).build());
        Bugsnag.leaveBreadcrumb("startForeground - UploadAmazonLogsForegroundService");
    }


    /**
     * Build the foreground notification, which opens the debug info screen when tapped
     */
    public NotificationCompat.Builder getNotificationBuilder(String title, String subtitle) {
        Intent activity = new Intent(getApplicationContext(), DebugInfo.class);
        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Using the current time as the request code keeps each notification's PendingIntent
        // separate.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), activity, PendingIntent.FLAG_UPDATE_CURRENT);
        return NotificationGenerator.getForegroundNotification(getApplicationContext(), title, subtitle, contentIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    public AmazonLogHelper getAmazonLogHelper() {
        return new AmazonLogHelper(getApplicationContext());
    }

    public AmazonLogHelper.AmazonUploadCallback getAmazonCallback() {
        return new AmazonLogHelper.AmazonUploadCallback() {
            @Override
            public void callback(boolean success) {
                if (success) {
                    PreferenceHelper.put("last_amazon_upload", System.currentTimeMillis());
                } else {
                    // Schedule another attempt
                    SimpleAmazonLogs.addLog("Failed to upload logs");
                    scheduleRetryAttempt();
                }

                // Called after either outcome, so the service lives only until this one upload
                // reports back.
                stopSelf();
            }
        };
    }

    /**
     * Try another upload attempt in 30 minutes
     */
    private void scheduleRetryAttempt() {
        // Use the AmazonLogAutoUploader WorkManager
        WorkManager mWorkManager = WorkManager.getInstance(getApplicationContext());
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AmazonLogAutoUploader.class);
        builder.setInitialDelay(30, TimeUnit.MINUTES);
        Constraints myConstraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        builder.setConstraints(myConstraints);
        // With REPLACE under this unique name, a later failure cancels any waiting retry and
        // starts a fresh 30-minute wait instead of adding a second job. The job runs only with a
        // network connection.
        mWorkManager.enqueueUniqueWork(DebugInfo.AUTO_UPLOAD_LOGS_RETRY, ExistingWorkPolicy.REPLACE, builder.build());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AmazonLogHelper amazonLogHelper = getAmazonLogHelper();
        amazonLogHelper.addExtraInformationLogs();
        amazonLogHelper.upload(1, getAmazonCallback());
        // If the system kills the service, it restarts it with the same intent, which runs the
        // upload again.
        return START_REDELIVER_INTENT;
    }
}
