/*
 * Turns the message of a background failure into a reaction by comparing it, ignoring case,
 * against three fixed texts. parse logs every message, then either disables the company screen,
 * logs the user out with a notification, or drops status-update permission with a notification.
 * isFatalError recognises the same three texts but only logs and returns true, so callers can stop
 * retrying. Any other message, and a null message, causes no action.
 */
package com.daldaren.android.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.daldaren.android.AutomaticUpdatesManager;
import com.daldaren.android.MainActivity;
import com.daldaren.android.MyApplication;
import com.daldaren.android.NotificationGenerator;
import com.daldaren.android.PerformLogout;
import com.daldaren.android.R;
import com.daldaren.android.activities.CompanyDisabledActivity;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

public class BackgroundErrorHelper {
    private BackgroundErrorHelper() {}

    public static void parse(Throwable exception) {
        String errorString = exception.getMessage();
        SimpleAmazonLogs.addLog("[background-error-helper] " + errorString);
        // A null message is still logged, as "null", before returning.
        if (errorString == null)
            return;
        // Matching ignores case, so "Company Is Disabled" also triggers this branch; messages
        // matching none of the three are only logged.
        if (errorString.equalsIgnoreCase("company is disabled")) {
            CompanyDisabledActivity.disableFromBackground();
        } else if (errorString.equalsIgnoreCase("The access token was revoked")) {
            logoutFromBackground();
        } else if (errorString.equalsIgnoreCase("403 Unauthorized")) {
            lostUpdatePermissionFromBackground();
        }
    }

    private static void lostUpdatePermissionFromBackground() {
        // The cast of this context to MyApplication below throws ClassCastException unless
        // ContextHelper returns the application instance.
        Context context = ContextHelper.get();
        // The location preference and automatic updates are switched off before the scanning
        // service is started or stopped, so that call sees the new settings.
        PreferenceHelper.put("location", false);
        new AutomaticUpdatesManager(context).disableAutomaticStatusUpdates(true);
        ((MyApplication) context).startOrStopScanningForegroundService();

        String notificationTitle = context.getString(R.string.you_do_not_have_permission_to_update_your_status);
        String notificationText = context.getString(R.string.no_longer_permission);
        // The current time in milliseconds cut to its low 32 bits (possibly negative) gives calls
        // made in different milliseconds different ids, so a later notification does not replace
        // an earlier one.
        int notificationId = (int) System.currentTimeMillis();
        NotificationGenerator.showErrorNotification(context, notificationTitle, notificationText, null, notificationId);
    }

    private static void logoutFromBackground() {
        Context context = ContextHelper.get();
        // Logs out before building the notification; tapping it opens MainActivity.
        new PerformLogout().logout();
        Intent intent = new Intent(context, MainActivity.class);
        // A random request code makes each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
        // overwrite one still attached to an older notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, RandomHelper.newInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(R.string.login_expired);
        String message = context.getString(R.string.login_expired_text);
        int notificationId = (int) System.currentTimeMillis();
        NotificationGenerator.showErrorNotification(context, title, message, pendingIntent, notificationId);
    }

    /**
     * Performs no reaction: it returns true only for the three messages parse handles and false
     * for null or anything else.
     */
    public static boolean isFatalError(Throwable exception) {
        String errorString = exception.getMessage();
        if (errorString == null)
            return false;
        if (errorString.equalsIgnoreCase("403 Unauthorized")) {
            SimpleAmazonLogs.addLog("Update Failed - 403 Unauthorized");
            return true;
        } else if (errorString.equalsIgnoreCase("The access token was revoked")) {
            SimpleAmazonLogs.addLog("Update Failed - The access token was revoked");
            return true;
        } else if (errorString.equalsIgnoreCase("company is disabled")) {
            SimpleAmazonLogs.addLog("Update Failed - The company is disabled");
            return true;
        }

        return false;
    }
}
