/*
 * Receives a broadcast carrying a status, a comment and a notification id, and resends that status
 * update to the server. While the request runs, the widget loading flag stays set. The callback
 * clears it on either outcome and dismisses the given notification. On success it records the new
 * status on the current user and shows a success notification; on failure it shows a notification
 * whose tap opens UpdateStatusActivity prefilled. The context of the current broadcast is kept in
 * a field that the asynchronous callback and the helpers read later.
 */
package com.daldaren.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.daldaren.android.helpers.BackgroundErrorHelper;
import com.daldaren.android.widgets.UpdateWidgetData;
import com.lordabex.Callback;
import com.lordabex.models.CreateStatusResponse;
import com.lordabex.models.Status;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import retrofit2.Response;

public class RetryIntent extends BroadcastReceiver {
    /**
     * Set at the start of each onReceive and read by every helper, including the callback, which
     * runs after onReceive has returned.
     */
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        Bundle bundle = intent.getExtras();
        // A broadcast without extras carries nothing to retry, so it is dropped.
        if (bundle == null) {
            return;
        }

        String status = bundle.getString("status");
        String comment = bundle.getString("comment");
        // getInt yields 0 when the extra is missing, and dismissNotificationIfIdProvided treats 0
        // as no notification.
        int notification_id_to_dismiss = bundle.getInt("notification_id");

        showWidgetLoadingIndicator(true);
        SimpleAmazonLogs.addLog("Retry Intent - { status=" + status + " | comment=" + comment + " | notification_id=" + notification_id_to_dismiss + " }");

        doUpdate(comment, status, notification_id_to_dismiss);
    }

    /**
     * UpdateWidgetData clears "load_widget" before it broadcasts, so the value is written after
     * it: commit() writes synchronously, and the widgets, which redraw when the broadcast is
     * delivered, see the new value.
     */
    protected void showWidgetLoadingIndicator(boolean show) {
        UpdateWidgetData.update(context);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("load_widget", show);
        editor.commit();
    }

    protected void doUpdate(String comment, String status, int notification_id_to_dismiss) {
        ((MyApplication) context.getApplicationContext()).getApi().usersUpdateMyStatus(new Status(status, comment, null, false, false, null, 0L, null, null), "", getUpdateStatusCallback(comment, status, notification_id_to_dismiss));
    }

    protected void dismissNotificationIfIdProvided(int notification_id_to_dismiss) {
        // 0 means no id was given, so nothing is cancelled. For example, an intent sent without
        // notification_id arrives here as 0.
        if (notification_id_to_dismiss == 0) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notification_id_to_dismiss);
    }

    protected Callback<CreateStatusResponse> getUpdateStatusCallback(final String comment, final String status, final int notification_id_to_dismiss) {
        return new Callback<CreateStatusResponse>() {
            @Override
            public void onResponse(Response<CreateStatusResponse> response) {
                SimpleAmazonLogs.addLog("Retry Intent Success");
                PreferenceHelper.put("updateBoard", 0L);

                CurrentUser currentUser = MyApplication.getCurrentUser();
                // The user record takes the status and comment the server returned, while
                // showSuccess below is given the ones that were requested.
                currentUser.status = response.body().statuses.status;
                currentUser.comment = response.body().statuses.comment;
                currentUser.save();

                dismissNotificationIfIdProvided(notification_id_to_dismiss);
                showWidgetLoadingIndicator(false);
                showSuccess(status, comment);
                // Hands the response's meta to a fresh CompareMeta, with the application object as
                // its context.
                getCompareMeta().compare((MyApplication) context.getApplicationContext(), response.body().meta);
            }

            @Override
            public void onFailure(Throwable error) {
                SimpleAmazonLogs.addLog("Retry Intent Failed");
                dismissNotificationIfIdProvided(notification_id_to_dismiss);
                showWidgetLoadingIndicator(false);

                // Fatal errors go to BackgroundErrorHelper instead of a retry notification. Other
                // errors get a notification that lets the user try again by hand.
                if (BackgroundErrorHelper.isFatalError(error)) {
                    BackgroundErrorHelper.parse(error);
                } else {
                    showFailure(comment, status);
                }

            }
        };
    }

    protected CompareMeta getCompareMeta() {
        return new CompareMeta();
    }

    public void showSuccess(String status, String comment) {
        String title = context.getString(R.string.status_updated);
        Toast.makeText(context, title, Toast.LENGTH_SHORT).show();

        // Any status other than "in", ignoring case, is treated as checking out. An empty comment
        // is replaced with the checked-in or checked-out text.
        if (status.equalsIgnoreCase("in")) {
            if (comment.isEmpty()) {
                comment = context.getString(R.string.you_have_been_checked_x, context.getString(R.string.in_lowercase));
            }
            NotificationGenerator.showEnteredNotification(context, title, comment, System.currentTimeMillis());
        }
        else {
            if (comment.isEmpty()) {
                comment = context.getString(R.string.you_have_been_checked_x, context.getString(R.string.out_lowercase));
            }
            NotificationGenerator.showExitedNotification(context, title, comment, System.currentTimeMillis());
        }
    }

    /**
     * Takes comment before status, the reverse of showSuccess, so callers must keep this argument
     * order.
     */
    public void showFailure(String comment, String status) {
        // The current time, cut to an int, serves both as the PendingIntent request code and as
        // the notification id. Each failure therefore gets its own notification and its own intent
        // extras, instead of FLAG_UPDATE_CURRENT overwriting an earlier one's.
        long id = System.currentTimeMillis();
        Intent intent = new Intent(context, UpdateStatusActivity.class);
        intent.putExtra("comment", comment);
        intent.putExtra("status", status);
        // NEW_TASK is needed because the activity is started from a receiver context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntent.getActivity(context, (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = context.getString(R.string.status_update_failed);
        Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
        NotificationGenerator.showErrorNotification(context, title, context.getString(R.string.lost_internet_connection), pending, (int) id);
    }

}
