/*
 * Keeps the "limbo" state in preferences: "current_limbo_error" holds the error code or -1 when
 * not in limbo, and "limbo_notification_shown" records whether its notification was posted.
 * disable stores the code and refreshes the widget; disableFromBackground also posts one
 * notification per limbo period. resetLimboFlags clears both keys, refreshes the widget and
 * cancels the notification, which lets the next limbo notify again.
 */
package com.daldaren.android.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.daldaren.android.MainActivity;
import com.daldaren.android.NotificationGenerator;
import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.activities.CompanyDisabledActivity;
import com.daldaren.android.widgets.UpdateWidgetData;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.preferencehelper.PreferenceHelper;

public class LimboHelper {
    /**
     * Sentinel for "current_limbo_error" meaning no limbo; also the read default, so an unset key
     * reads as not in limbo.
     */
    public static int NOT_IN_LIMBO = -1;
    /**
     * A fixed id means a repeated notification replaces the old one and resetLimboFlags can cancel
     * it.
     */
    private static int LIMBO_NOTIFICATION_ID = 1010;

    private LimboHelper() {}

    public static void disable(int errorCode) {
        PreferenceHelper.put("current_limbo_error", errorCode);
        UpdateWidgetData.update(ContextHelper.get());
    }

    public static void disableFromBackground(int errorCode) {
        disable(errorCode);

        // The code is always stored; only the notification is skipped once the flag is set, until
        // resetLimboFlags clears it.
        if(PreferenceHelper.get("limbo_notification_shown", false))
            return;

        showLimboNotification(errorCode);
    }

    private static void showLimboNotification(int errorCode) {
        Context context = ContextHelper.get();
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, RandomHelper.newInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String notificationTitle = getNotificationTitleFromCode(errorCode);
        String notificationText = getNotificationTextFromCode(errorCode);
        NotificationGenerator.showErrorNotification(context, notificationTitle, notificationText, pendingIntent, LIMBO_NOTIFICATION_ID);

        // Set after posting, so disableFromBackground shows nothing more until a reset.
        PreferenceHelper.put("limbo_notification_shown", true);
    }

    public static void resetLimboFlags() {
        int currentLimboCode = PreferenceHelper.get("current_limbo_error", LimboHelper.NOT_IN_LIMBO);
        // Already out of limbo: returns without touching the widget or notifications.
        if (currentLimboCode == LimboHelper.NOT_IN_LIMBO)
            return;

        PreferenceHelper.put("current_limbo_error", LimboHelper.NOT_IN_LIMBO);
        PreferenceHelper.put("limbo_notification_shown", false);

        Context context = ContextHelper.get();
        UpdateWidgetData.update(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(LIMBO_NOTIFICATION_ID);
    }

    private static String getNotificationTitleFromCode(int code) {
        Context context = ContextHelper.get();
        // Fills the disabled_item format string with the localised company word.
        return context.getString(R.string.disabled_item, context.getString(R.string.company));
    }

    public static String getNotificationTextFromCode(int code) {
        return ContextHelper.get().getString(R.string.your_trial_or_sub_has_expired);
    }

    public static void openLimboScreenForCode(SIOActivity currentActivity, int errorCode) {
        Intent intent = new Intent(currentActivity, CompanyDisabledActivity.class);
        currentActivity.startActivity(intent);
        // Finishing the current activity removes it from the back stack, so Back does not return
        // to it.
        currentActivity.finish();
    }
}
