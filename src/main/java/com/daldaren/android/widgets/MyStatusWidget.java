/*
 * Draws a home-screen widget showing the signed-in user's name, comment, status avatar and in/out
 * buttons. Both onUpdate and onReceive end in updateAppWidget, which runs once for every placed
 * instance of this provider. updateAppWidget reads the tokens and flags from default
 * SharedPreferences and picks a dark or light layout. It then shows one of five states: loading,
 * limbo error, the user's status, missing permission, or not logged in. In the status state it
 * draws a placeholder avatar and pushes it at once. loadImage then fetches the picture with Glide,
 * and the target redraws the avatar into the same RemoteViews and pushes them again.
 */
package com.daldaren.android.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.daldaren.android.CurrentUser;
import com.daldaren.android.MainActivity;
import com.daldaren.android.MyApplication;
import com.daldaren.android.R;
import com.daldaren.android.RetryIntent;
import com.daldaren.android.ThemeActivityHelper;
import com.daldaren.android.helpers.LimboHelper;
import com.lordabex.roundedstatusavatar.RoundedAvatarView;

public class MyStatusWidget extends AppWidgetProvider {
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
        // super.onReceive dispatches the standard widget broadcasts, so an update broadcast
        // reaches onUpdate there and then again below. Every broadcast, whatever its action, ends
        // in a full redraw.
        super.onReceive(context, intent);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Looks up every instance of this provider that is currently placed; with none the array
        // is empty and onUpdate's loop does nothing.
        onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, MyStatusWidget.class)));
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

    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Missing tokens default to "", which fails the length check below and leads to the
            // not-logged-in state.
            String authToken = sharedPref.getString("accessToken", "");
            String refreshToken = sharedPref.getString("refreshToken", "");

            RemoteViews views = getRemoteViews(context);

            // Starts with no click on the failure overlay; only the limbo, permission and
            // not-logged-in states attach the launch intent to it.
            views.setOnClickPendingIntent(R.id.failure, null);

            Intent intent = new Intent(context, MainActivity.class);
            // This one intent opens MainActivity and is reused for the failure overlay and the
            // launch_app view.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            // A token counts as present only when it is longer than four characters, so "abcd" or
            // the empty default shows the not-logged-in state.
            if (authToken.length() > 4 && refreshToken.length() > 4) {
                boolean loadWidget = sharedPref.getBoolean("load_widget", false);
                int myCurrentLimboError = sharedPref.getInt("current_limbo_error", LimboHelper.NOT_IN_LIMBO);

                // load_widget takes precedence over a stored limbo error; the loading state shows
                // the spinner, a "please wait" title and blank body text.
                if (loadWidget) {
                    views.setViewVisibility(R.id.failure, View.VISIBLE);
                    views.setViewVisibility(R.id.progress, View.VISIBLE);
                    views.setViewVisibility(R.id.error_icon, View.GONE);
                    views.setViewVisibility(R.id.failuretitle, View.VISIBLE);
                    views.setViewVisibility(R.id.failuretext, View.VISIBLE);
                    views.setTextViewText(R.id.failuretitle, context.getString(R.string.please_wait));
                    views.setTextViewText(R.id.failuretext, " ");
                } else if (myCurrentLimboError != LimboHelper.NOT_IN_LIMBO) {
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
                    // Users whose role lacks manage_own_status get the error overlay in the else
                    // branch instead of the buttons.
                    if (currentUser.role().manage_own_status) {
                        views.setViewVisibility(R.id.failure, View.GONE);

                        Intent intentRefresh = new Intent(context, RefreshWidget.class);
                        intentRefresh.putExtra("recentsSelected", true);
                        // A fresh time-based action makes this intent differ from earlier ones,
                        // and FLAG_UPDATE_CURRENT replaces the extras of any matching
                        // PendingIntent.
                        intentRefresh.setAction(Long.toString(System.currentTimeMillis()));
                        PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setOnClickPendingIntent(R.id.refresh, pendingIntentRefresh);

                        Intent intentRetryIntentIn = new Intent(context, RetryIntent.class);
                        intentRetryIntentIn.putExtra("status", "in");
                        intentRetryIntentIn.putExtra("comment", context.getString(R.string.in));
                        intentRetryIntentIn.setAction("" + System.currentTimeMillis());
                        PendingIntent pendingIntentRetryIntentIn = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intentRetryIntentIn, PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setOnClickPendingIntent(R.id.in_button, pendingIntentRetryIntentIn);

                        Intent intentRetryIntentOut = new Intent(context, RetryIntent.class);
                        intentRetryIntentOut.putExtra("status", "out");
                        intentRetryIntentOut.putExtra("comment", context.getString(R.string.out));
                        // The out intent adds 1 ms to both its action and request code so it
                        // cannot match the in intent built in the same millisecond. Casting the
                        // long time to int keeps only its low 32 bits.
                        intentRetryIntentOut.setAction("" + (System.currentTimeMillis() + 1l));
                        PendingIntent pendingIntentRetryIntentOut = PendingIntent.getBroadcast(context, (int) (System.currentTimeMillis() + 1l), intentRetryIntentOut, PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setOnClickPendingIntent(R.id.out_button, pendingIntentRetryIntentOut);

                        views.setOnClickPendingIntent(R.id.launch_app, pendingIntent);

                        String myName = "";
                        String myComment = "";
                        String myImage = "";
                        String myStatus = "";
                        // If reading the user's fields throws, the views are pushed with the
                        // buttons and handlers already set and the method returns early.
                        try {
                            currentUser = MyApplication.getCurrentUser();
                            myName = currentUser.name;
                            myComment = currentUser.comment;
                            myImage = currentUser.image;
                            myStatus = currentUser.status;
                        } catch (Exception e) {
                            // Without user data only the buttons are shown
                            e.printStackTrace();
                            appWidgetManager.updateAppWidget(appWidgetId, views);
                            return;
                        }
                        String name = "";

                        try {
                            // Takes the upper-cased first letter; an empty or null name throws,
                            // the exception is ignored and name stays "".
                            name += myName.toUpperCase().charAt(0);
                        } catch (Exception e) {
                        }

                        // Any exception in this block is only printed; control still reaches the
                        // final updateAppWidget, so the views set so far are pushed.
                        try {
                            views.setTextViewText(R.id.name, myName);
                            views.setTextViewText(R.id.comment, myComment);

                            // Status matches "in" in any case; every other value takes the out
                            // branch. A null, empty or literal "null" comment is replaced by the
                            // localized in or out label.
                            if (myStatus.equalsIgnoreCase("in")) {
                                if (myComment == null) {
                                    views.setTextViewText(R.id.comment, context.getResources().getString(R.string.in));
                                } else if (myComment.equalsIgnoreCase("") || myComment.equalsIgnoreCase("null")) {
                                    views.setTextViewText(R.id.comment, context.getResources().getString(R.string.in));
                                }
                                views.setViewVisibility(R.id.mask, View.GONE);
                            } else {
                                if (myComment == null) {
                                    views.setTextViewText(R.id.comment, context.getResources().getString(R.string.out));
                                } else if (myComment.equalsIgnoreCase("") || myComment.equalsIgnoreCase("null")) {
                                    views.setTextViewText(R.id.comment, context.getResources().getString(R.string.out));
                                }
                                // The mask is shown only when the status is not "in".
                                views.setViewVisibility(R.id.mask, View.VISIBLE);
                            }

                            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                            float density = metrics.density;
                            // Converts 50 dp to pixels, rounded; at density 2.75 that is 137.5 +
                            // 0.5, truncated to 138.
                            int px = (int) (50f * density + 0.5);

                            RoundedAvatarView myView = new RoundedAvatarView(context);
                            // No bitmap is passed, so this first avatar is drawn only from the
                            // name and status while the picture loads.
                            myView.setData(myName, myStatus, null);

                            // The view is never attached to a window, so it is measured, laid out
                            // to a px square and drawn onto a bitmap by hand.
                            myView.measure(px, px);
                            myView.layout(0, 0, px, px);
                            Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            myView.draw(canvas);

                            views.setImageViewBitmap(R.id.image, bitmap);

                            // Loads asynchronously. This method goes on to push the placeholder
                            // version, and the target later pushes the same views object again
                            // with the real picture.
                            loadImage(context, myImage, px, myView, myName, myStatus, views, appWidgetManager, appWidgetId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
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
                views.setViewVisibility(R.id.failure, View.VISIBLE);
                views.setOnClickPendingIntent(R.id.failure, pendingIntent);
                views.setViewVisibility(R.id.progress, View.GONE);
                views.setViewVisibility(R.id.error_icon, View.VISIBLE);
                views.setViewVisibility(R.id.failuretitle, View.VISIBLE);
                views.setViewVisibility(R.id.failuretext, View.VISIBLE);
                views.setTextViewText(R.id.failuretitle, context.getString(R.string.error));
                views.setTextViewText(R.id.failuretext, context.getString(R.string.you_are_not_logged_in));
            }

            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the image at imageUrl as a circle-cropped bitmap and hands it to the target built
     * below.
     */
    public void loadImage(Context context, String imageUrl, int width, RoundedAvatarView view, String name, String status, RemoteViews views, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Requests the image as a circle-cropped bitmap; the target's px by px size sets the size
        // Glide delivers.
        Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .apply(RequestOptions.circleCropTransform())
                .into(
                getSimpleTarget(width, view, name, status, views, appWidgetManager, appWidgetId));
    }

    public SimpleTarget<Bitmap> getSimpleTarget(int px, RoundedAvatarView myView, String name, String status, RemoteViews views, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Captures the caller's view, RemoteViews and widget id; the callback runs after
        // updateAppWidget has returned.
        return new SimpleTarget<Bitmap>(px, px) {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // Redraws the same avatar view with the loaded picture, using the same measure,
                // layout and draw steps as the placeholder. Only success is handled here, so a
                // failed load leaves the placeholder in place.
                myView.setData(name, status, resource);

                myView.measure(px, px);
                myView.layout(0, 0, px, px);
                Bitmap avatar = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(avatar);
                myView.draw(canvas);

                views.setImageViewBitmap(R.id.image, avatar);

                // Pushes the whole RemoteViews again; the earlier settings are still held in the
                // object, so only the image changes.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        };
    }

    /**
     * Subclasses can override these two getters to swap layouts; getRemoteViews calls them.
     */
    public int getDarkLayout()
    {
        return R.layout.mystatuswidget_dark;
    }

    public int getLightLayout()
    {
        return R.layout.mystatuswidget;
    }
}
