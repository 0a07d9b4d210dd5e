/*
 * Builds the persistent notification the foreground service shows. The body text names what is
 * being scanned, chosen from the application's beacon and network flags. Tapping the notification
 * opens AutoUpdatesActivity, and an extra action opens a help page. NotificationGenerator
 * assembles the builder from the title, text and both intents.
 */
package com.daldaren.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

public class ForegroundServiceOreoNotification {

    /**
     * The service passes this ID to startForeground, so another notification posted with the same
     * ID would replace the service's one.
     */
    static int FOREGROUNDNOTIFICATION_ID = 855;


    protected static String getForegroundServiceNotificationTitle(Context context) {
        boolean beaconsEnabled = ((MyApplication) context.getApplicationContext()).areAnyBeaconsEnabled();
        boolean networksEnabled = ((MyApplication) context.getApplicationContext()).areAnyNetworksEnabled();

        // If neither beacons nor networks are enabled, no branch matches and this initial value is
        // returned unchanged.
        String title = "";
        if (beaconsEnabled && networksEnabled) {
            title = context.getString(R.string.beacons_and_networks);
        } else if (beaconsEnabled) {
            title = context.getString(R.string.beacons);
        } else if (networksEnabled) {
            title = context.getString(R.string.networks);
        }
        return title;
    }

    public static NotificationCompat.Builder getForegroundNotificationBuilder(Context context) {
        String title = context.getString(R.string.automatic_status_updates);
        String text = context.getString(R.string.scanning_for, getForegroundServiceNotificationTitle(context));
        Intent learnMoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/article/264-why-do-i-have-a-permanent-notification-when-using-beacons-or-networks"));
        // The current time in milliseconds, cast to int, serves as the request code.
        // FLAG_UPDATE_CURRENT then refreshes the extras of any matching PendingIntent rather than
        // keeping stale ones.
        int tapHereID = (int) System.currentTimeMillis();
        PendingIntent tapHereIntent = PendingIntent.getActivity(context, tapHereID, learnMoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // An icon of 0 gives the action no icon.
        NotificationCompat.Action tapHereAction = new NotificationCompat.Action(0, context.getString(R.string.tap_here_to_learn_more), tapHereIntent);
        Intent clickIntent = new Intent(context, AutoUpdatesActivity.class);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int startID = (int) System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(context, startID, clickIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        return NotificationGenerator.getForegroundNotification(context, title, text, contentIntent, tapHereAction);
    }

}
