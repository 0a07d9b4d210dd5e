/*
 * Draws a widget with a list that switches between two tabs, recents and company. Tapping a tab
 * sends a broadcast to this provider carrying the action "company" or "recents". onReceive stores
 * the choice as recents_selected in default SharedPreferences and redraws every instance.
 * updateAppWidget checks tokens, loading, limbo and role the same way as the status widget. In the
 * normal state it binds the list to WidgetService with a recents extra, sets a RetryIntent
 * broadcast as the click template for list items, and wires the refresh and launch buttons.
 */
package com.daldaren.android.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.daldaren.android.CurrentUser;
import com.daldaren.android.MainActivity;
import com.daldaren.android.MyApplication;
import com.daldaren.android.R;
import com.daldaren.android.RetryIntent;
import com.daldaren.android.ThemeActivityHelper;
import com.daldaren.android.helpers.LimboHelper;

/**
 * Implementation of App Widget functionality.
 */
public class QuickPicksWidget extends AppWidgetProvider {
    /**
     * These action strings are used both to build the tab intents and to match incoming broadcasts
     * in onReceive.
     */
    private final String intentActionCompany;
    private final String intentActionRecents;

    public QuickPicksWidget() {
        intentActionCompany = "company";
        intentActionRecents = "recents";
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];

            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        String action = intent.getAction();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // "company" stores false and "recents" stores true; any other action leaves the choice
        // unchanged but still triggers the redraw below.
        if (action.equalsIgnoreCase(intentActionCompany))
        {
            editor.putBoolean("recents_selected", false);
            // commit writes synchronously, so the onUpdate call below already reads the new tab
            // choice.
            editor.commit();
        } else if (action.equalsIgnoreCase(intentActionRecents)) {
            editor.putBoolean("recents_selected", true);
            editor.commit();
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Redraws every placed instance, so a tab change in one widget switches the tab in all of
        // them.
        onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, QuickPicksWidget.class)));
    }

    public RemoteViews getRemoteViews(Context context)
    {
        RemoteViews remoteViews;

        // Both layouts must define the same view ids, because updateAppWidget sets them without
        // knowing which layout was inflated.
        if(ThemeActivityHelper.isDeviceInDarkMode(context))
        {
            remoteViews = new RemoteViews(context.getPackageName(), getDarkLayout());
        }
        else
        {
            remoteViews = new RemoteViews(context.getPackageName(), getLightLayout());
        }

        return remoteViews;
    }

    /*
    Builds a pending intent that broadcasts the given action to this widget
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        // Targets this class explicitly. Both tab intents share request code 0 and differ only by
        // action, which keeps them distinct PendingIntents.
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String authToken = sharedPref.getString("accessToken", "");
            String refreshToken = sharedPref.getString("refreshToken", "");

            RemoteViews views = getRemoteViews(context);

            views.setOnClickPendingIntent(R.id.failure, null);

            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            // A token counts as present only when it is longer than four characters, so the empty
            // defaults lead to the not-logged-in branch.
            if (authToken.length() > 4 && refreshToken.length() > 4) {
                boolean loadWidget = sharedPref.getBoolean("load_widget", false);
                int myCurrentLimboError = sharedPref.getInt("current_limbo_error", LimboHelper.NOT_IN_LIMBO);

                if (loadWidget) {
                    // INVISIBLE hides the list but keeps its space, so the layout keeps its size
                    // while the overlay sits over it.
                    views.setViewVisibility(R.id.content, View.INVISIBLE);
                    views.setViewVisibility(R.id.failure, View.VISIBLE);
                    views.setViewVisibility(R.id.progress, View.VISIBLE);
                    views.setViewVisibility(R.id.error_icon, View.GONE);
                    views.setViewVisibility(R.id.failuretitle, View.VISIBLE);
                    views.setViewVisibility(R.id.failuretext, View.VISIBLE);
                    views.setTextViewText(R.id.failuretitle, context.getString(R.string.please_wait));
                    views.setTextViewText(R.id.failuretext, " ");
                } else if (myCurrentLimboError != LimboHelper.NOT_IN_LIMBO) {
                    views.setViewVisibility(R.id.content, View.INVISIBLE);
                    views.setViewVisibility(R.id.failure, View.VISIBLE);
                    views.setOnClickPendingIntent(R.id.failure, pendingIntent);
                    views.setViewVisibility(R.id.progress, View.GONE);
                    views.setViewVisibility(R.id.error_icon, View.VISIBLE);
                    views.setViewVisibility(R.id.failuretitle, View.GONE);
                    views.setViewVisibility(R.id.failuretext, View.VISIBLE);
                    views.setTextViewText(R.id.failuretext, LimboHelper.getNotificationTextFromCode(myCurrentLimboError));
                } else {
                    views.setViewVisibility(R.id.progress, View.GONE);

                    CurrentUser currentUser = MyApplication.getCurrentUser();
                    if (currentUser.role().manage_own_status) {
                        views.setViewVisibility(R.id.failure, View.GONE);

                        views.setViewVisibility(R.id.content, View.VISIBLE);

                        // Defaults to true, so a widget shows recents until the company tab is
                        // tapped.
                        boolean recentsSelected = sharedPref.getBoolean("recents_selected", true);

                        if (recentsSelected) {
                            Intent svcIntent = new Intent(context, WidgetService.class);
                            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            svcIntent.putExtra("recents", true);
                            svcIntent.setAction("" + System.currentTimeMillis());
                            // Putting the intent's own URI form in its data puts the extras and
                            // the widget id into the part that intent matching compares. Each
                            // instance and tab therefore gets its own adapter binding instead of a
                            // cached one.
                            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

                            views.setRemoteAdapter(R.id.listView, svcIntent);

                            // The visible tab button is the one for the other list: with recents
                            // shown only the company button can be tapped, and the reverse.
                            views.setViewVisibility(R.id.company_unpressed, View.VISIBLE);
                            views.setViewVisibility(R.id.recents_unpressed, View.GONE);
                        } else {
                            Intent svcIntent = new Intent(context, WidgetService.class);
                            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            svcIntent.putExtra("recents", false);
                            svcIntent.setAction("" + System.currentTimeMillis());
                            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

                            views.setRemoteAdapter(R.id.listView, svcIntent);

                            views.setViewVisibility(R.id.company_unpressed, View.GONE);
                            views.setViewVisibility(R.id.recents_unpressed, View.VISIBLE);
                        }

                        views.setOnClickPendingIntent(R.id.company_unpressed_text, getPendingSelfIntent(context, intentActionCompany));
                        views.setOnClickPendingIntent(R.id.recents_unpressed_text, getPendingSelfIntent(context, intentActionRecents));

                        Intent clickIntent = new Intent(context, RetryIntent.class);
                        clickIntent.setAction(Long.toString(System.currentTimeMillis()));
                        PendingIntent clickPI = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // Sets the base broadcast used when list items are clicked; its time-based
                        // action and request code keep it distinct from earlier templates.
                        views.setPendingIntentTemplate(R.id.listView, clickPI);

                        Intent intentRefresh = new Intent(context, RefreshWidget.class);
                        // Passes the current tab choice to the refresh receiver, whereas the
                        // status widget always sends true.
                        intentRefresh.putExtra("recentsSelected", recentsSelected);
                        intentRefresh.setAction(Long.toString(System.currentTimeMillis()));
                        PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setOnClickPendingIntent(R.id.refresh, pendingIntentRefresh);

                        views.setOnClickPendingIntent(R.id.launch_app, pendingIntent);
                    } else {
                        // Users whose role lacks manage_own_status see an error title and the
                        // to_make_a_status_update text; tapping it opens the app.
                        views.setViewVisibility(R.id.content, View.INVISIBLE);
                        views.setViewVisibility(R.id.failure, View.VISIBLE);
                        views.setOnClickPendingIntent(R.id.failure, pendingIntent);
                        views.setViewVisibility(R.id.error_icon, View.VISIBLE);
                        views.setViewVisibility(R.id.failuretitle, View.VISIBLE);
                        views.setViewVisibility(R.id.failuretext, View.VISIBLE);
                        views.setTextViewText(R.id.failuretitle, context.getString(R.string.error));
                        views.setTextViewText(R.id.failuretext, context.getString(R.string.to_make_a_status_update));
                    }
                }
            } else {
                views.setViewVisibility(R.id.content, View.INVISIBLE);
                views.setViewVisibility(R.id.failure, View.VISIBLE);
                views.setOnClickPendingIntent(R.id.failure, pendingIntent);
                views.setViewVisibility(R.id.progress, View.GONE);
                views.setViewVisibility(R.id.error_icon, View.VISIBLE);
                views.setViewVisibility(R.id.failuretitle, View.VISIBLE);
                views.setViewVisibility(R.id.failuretext, View.VISIBLE);
                views.setTextViewText(R.id.failuretitle, context.getString(R.string.error));
                views.setTextViewText(R.id.failuretext, context.getString(R.string.you_are_not_logged_in));
            }

            // Every branch above reaches this single push; any exception skips it and is only
            // printed, so the widget keeps its last content.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getDarkLayout()
    {
        return R.layout.quickpickswidget_dark;
    }

    public int getLightLayout()
    {
        return R.layout.quickpickswidget;
    }
}
