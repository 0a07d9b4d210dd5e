package com.daldaren.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.daldaren.android.helpers.LimboHelper;

/**
 * Implementation of App Widget functionality.
 */
public class UpdateStatusHomeWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast this receiver gets, of any action, refreshes all instances of this
        // widget after the base handling.
        super.onReceive(context, intent);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, UpdateStatusHomeWidget.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        onUpdate(context, appWidgetManager, allWidgetIds);
    }

    public RemoteViews getRemoteViews(String packageName) {
        return new RemoteViews(packageName, R.layout.update_status_home_widget);
    }

    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Any exception is only printed, and the widget keeps its previous look.
        try {
            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing token reads as empty and so counts as logged out. Each token must be
            // longer than 4 characters.
            String savedAccessToken = sharedpreferences.getString("accessToken", "");
            String savedRefreshToken = sharedpreferences.getString("refreshToken", "");

            // Construct the RemoteViews object
            RemoteViews views = getRemoteViews(context.getPackageName());

            // Set default view on failure case
            final PendingIntent failureActionController = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
            views.setOnClickPendingIntent(R.id.failure, failureActionController);

            // Set progress bar to be invisible
            views.setViewVisibility(R.id.progress, View.GONE);

            // Check whether the user is logged in
            if (savedAccessToken.length() > 4 && savedRefreshToken.length() > 4) {
                // Check for limbo status
                boolean loadWidget = sharedpreferences.getBoolean("load_widget", false);
                int limboStatus = sharedpreferences.getInt("current_limbo_error", LimboHelper.NOT_IN_LIMBO);

                // load_widget takes precedence over limbo: the progress bar is shown, and the
                // failure view and buttons are both hidden.
                if (loadWidget) {
                    views.setViewVisibility(R.id.progress, View.VISIBLE);
                    views.setViewVisibility(R.id.failure, View.GONE);
                    views.setViewVisibility(R.id.buttons, View.GONE);
                } else if (limboStatus != LimboHelper.NOT_IN_LIMBO) {
                    // In limbo
                    views.setViewVisibility(R.id.failure, View.VISIBLE);
                    views.setViewVisibility(R.id.buttons, View.GONE);
                } else {
                    // Check to make sure the user is still allowed to use the in/out buttons
                    if(MyApplication.getCurrentUser().role().manage_own_status) {
                        // Logged into app and allowed
                        views.setViewVisibility(R.id.failure, View.GONE);
                        views.setViewVisibility(R.id.buttons, View.VISIBLE);

                        // Actually now configure the buttons if we are in the happy case

                        // In Button
                        // Unique action and request code so each pending intent is distinct
                        Intent inIntent = new Intent(context, RetryIntent.class);
                        inIntent.putExtra("status", "in");
                        inIntent.putExtra("comment", "");
                        inIntent.setAction(Long.toString(System.currentTimeMillis()));
                        // The int cast keeps only the low 32 bits of the clock, which is enough
                        // for a distinct request code.
                        PendingIntent inPendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), inIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setOnClickPendingIntent(R.id.in_button, inPendingIntent);

                        // Out Button
                        // Unique action and request code so each pending intent is distinct
                        Intent outIntent = new Intent(context, RetryIntent.class);
                        outIntent.putExtra("status", "out");
                        outIntent.putExtra("comment", "");
                        // The +1 keeps out's action and request code different from in's, even
                        // when both clock reads fall in the same millisecond.
                        outIntent.setAction(Long.toString(System.currentTimeMillis() + 1));
                        PendingIntent outPendingIntent = PendingIntent.getBroadcast(context, (int) (System.currentTimeMillis() + 1), outIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setOnClickPendingIntent(R.id.out_button, outPendingIntent);
                    } else {
                        // Logged in but not allowed
                        views.setViewVisibility(R.id.failure, View.VISIBLE);
                        views.setViewVisibility(R.id.buttons, View.GONE);
                    }
                }

            } else {
                // Not logged in
                views.setViewVisibility(R.id.failure, View.VISIBLE);
                views.setViewVisibility(R.id.buttons, View.GONE);
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
