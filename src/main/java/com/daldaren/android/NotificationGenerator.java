package com.daldaren.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.daldaren.android.activities.SelectedSafetyActivity;
import com.daldaren.android.helpers.RandomHelper;
import com.daldaren.android.models.notifications.SioEnterNotification;
import com.daldaren.android.models.notifications.SioErrorNotification;
import com.daldaren.android.models.notifications.SioExitNotification;
import com.daldaren.android.models.notifications.SioFollowedUserNotification;
import com.daldaren.android.models.notifications.SioForegroundNotification;
import com.daldaren.android.models.notifications.SioGenericNotification;
import com.daldaren.android.models.notifications.SioReminderNotification;
import com.daldaren.android.models.notifications.SioSafetyNotification;
import com.daldaren.android.models.notifications.SioSkippedUpdateNotification;

/**
 * Builds and posts every notification the app shows. Each kind goes through its Sio*Notification
 * builder, which owns the channel, sound and importance.
 */
public class NotificationGenerator {

    private NotificationGenerator() {}

    /**
     * Ongoing, silent notification for a foreground service. contentIntent may be null.
     */
    public static NotificationCompat.Builder getForegroundNotification(Context context, String title, String text, PendingIntent contentIntent) {
        return getForegroundNotification(context, title, text, contentIntent, null);
    }

    public static NotificationCompat.Builder getForegroundNotification(Context context, String title, String text, PendingIntent contentIntent, NotificationCompat.Action action) {
        return new SioForegroundNotification.Builder(title, text)
                .setPendingIntent(contentIntent)
                .setAction(action)
                .build()
                .getNotificationBuilder();
    }

    /**
     * Reusing notificationId replaces an earlier error shown under it. pendingIntent may be null.
     */
    public static void showErrorNotification(Context context, String title, String text, PendingIntent pendingIntent, int notificationId) {
        new SioErrorNotification.Builder(title, text)
                .setPendingIntent(pendingIntent)
                .build()
                .show(notificationId);
    }

    /**
     * Opens the history screen when tapped, as the builder sets by default.
     */
    public static void showEnteredNotification(Context context, String title, String text, long timestamp) {
        new SioEnterNotification.Builder(title, text).setTimestamp(timestamp).build().show();
    }

    public static void showExitedNotification(Context context, String title, String text, long timestamp) {
        new SioExitNotification.Builder(title, text).setTimestamp(timestamp).build().show();
    }

    /**
     * Tapping opens the safety notification with the given id.
     */
    public static void showSafetyNotification(Context context, String title, String body, String safetyId, long timestamp) {
        Intent intent = new Intent(context, SelectedSafetyActivity.class);
        intent.putExtra("id", safetyId);

        new SioSafetyNotification.Builder(title, body)
                .setPendingIntent(getActivityPendingIntent(context, intent))
                .setTimestamp(timestamp)
                .build()
                .show();
    }

    /**
     * Shows the followed user's avatar and opens their screen with the same extras the board uses.
     */
    public static void showFollowedUserNotification(Context context, String title, String body, String status, String imageUrl,
                                                    int userId, String userName, String comment, Bitmap avatar, long timestamp) {
        Intent intent = new Intent(context, SelectedUserActivity.class);
        intent.putExtra("id", "" + userId);
        intent.putExtra("status", status);
        intent.putExtra("name", userName);
        intent.putExtra("comment", comment);
        intent.putExtra("image", imageUrl);

        new SioFollowedUserNotification.Builder(title, body)
                .setPendingIntent(getActivityPendingIntent(context, intent))
                .setBitmap(avatar)
                .setTimestamp(timestamp)
                .build()
                .show();
    }

    /**
     * Tapping opens the update screen with the reminded status selected.
     */
    public static void showReminderNotification(Context context, String title, String body, String status, long timestamp) {
        new SioReminderNotification.Builder(title, body)
                .setPendingIntent(UpdateStatusActivity.getActivityPendingIntent(status))
                .setTimestamp(timestamp)
                .build()
                .show();
    }

    /**
     * retryIntent resends the skipped update and dismisses the notification by notificationId.
     */
    public static void showSkippedUpdateNotification(Context context, String title, String body, PendingIntent retryIntent, int notificationId, long timestamp) {
        new SioSkippedUpdateNotification.Builder(title, body)
                .setPendingIntent(retryIntent)
                .setTimestamp(timestamp)
                .build()
                .show(notificationId);
    }

    public static void showGenericNotification(Context context, String title, String body, long timestamp) {
        new SioGenericNotification.Builder(title, body).setTimestamp(timestamp).build().show();
    }

    /**
     * A random action and request code keep each PendingIntent distinct, so FLAG_UPDATE_CURRENT
     * cannot overwrite the extras of another notification's intent.
     */
    private static PendingIntent getActivityPendingIntent(Context context, Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(RandomHelper.newString());
        return PendingIntent.getActivity(context, RandomHelper.newInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
