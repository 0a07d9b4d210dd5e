/*
 * Keeps the quick picks and status widgets in step with the server. onReceive sets the load_widget
 * preference to true, redraws the widgets, and calls doUpdate. doUpdate fetches either the user's
 * profile with recent statuses or the company's favorites, chosen by the recentsSelected extra. It
 * writes the results into CurrentUser, UserStatus or CompanyFavorites and into preferences. Its
 * callbacks and catch blocks finish with requestCompleted, which sets load_widget back to false
 * and redraws both widgets. That second redraw can use the newly stored rows, which
 * WidgetRemoteViewsFactory reads.
 */
package com.daldaren.android.widgets;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.daldaren.android.CompanyFavorites;
import com.daldaren.android.CurrentUser;
import com.daldaren.android.MyApplication;
import com.daldaren.android.R;
import com.daldaren.android.UserStatus;
import com.lordabex.Callback;
import com.lordabex.models.CreateCompanyResponse;
import com.lordabex.models.CreateUserResponse;
import com.lordabex.models.Favorite;
import com.lordabex.models.Status;
import com.lordabex.models.User;

import retrofit2.Response;

public class RefreshWidget extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // load_widget is written with commit(), which is synchronous, so the flag is already
        // stored when the onUpdate calls below run; requestCompleted is the only place here that
        // clears it.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("load_widget", true);
        editor.commit();

        //tell the quick picks widget to reload
        ComponentName thisWidget = new ComponentName(context, QuickPicksWidget.class);
        // Calling onUpdate directly on a new provider instance redraws every placed quick picks
        // widget now, inside this receiver, rather than through another broadcast.
        int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
        QuickPicksWidget quickPicks = new QuickPicksWidget();
        quickPicks.onUpdate(context, AppWidgetManager.getInstance(context), allWidgetIds);

        //if we're updating the quick picks, we're also updating the status widget
        boolean recents = intent.getBooleanExtra("recentsSelected", true);
        // A missing extra counts as true, so an intent without recentsSelected redraws both
        // widgets and takes the profile branch of doUpdate.
        if (recents) {
            //tell the status widget to reload
            thisWidget = new ComponentName(context, MyStatusWidget.class);
            allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
            MyStatusWidget myStatus = new MyStatusWidget();
            myStatus.onUpdate(context, AppWidgetManager.getInstance(context), allWidgetIds);
        }

        doUpdate(context, recents);
    }

    /**
     * Starts one API call and passes it a Callback instead of returning a result. With recents
     * true it reloads the profile and recent statuses; otherwise it reloads company favorites.
     */
    public void doUpdate(final Context context, boolean recents) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor is shared by both callbacks; it is final so the anonymous classes can use it.
        final SharedPreferences.Editor editor = prefs.edit();

        if (recents) {
            try {

                // A ClassCastException or any other exception thrown while starting the request
                // lands in the outer catch, which shows the retry toast and still calls
                // requestCompleted.
                final MyApplication myApplication = (MyApplication) context.getApplicationContext();

                // The first argument is the Last-Modified header saved from the previous
                // successful response, null before the first one. A not-modified reply comes back
                // through onFailure as "Error Code 304".
                myApplication.getApi().usersMyProfile(prefs.getString("last_modified_my_profile", null), "memberships,memberships.group,phones,status,recents", new Callback<CreateUserResponse>() {
                    @Override
                    public void onResponse(Response<CreateUserResponse> response) {

                        User user = response.body().users;

                        try {

                            // Throws if no CurrentUser row exists. The catch below then shows the
                            // toast, and none of the later steps (language, statuses,
                            // Last-Modified) run.
                            CurrentUser currentUser = CurrentUser.listAll(CurrentUser.class).get(0);
                            //set the user's current status
                            currentUser.status = user.status.status;
                            currentUser.comment = user.status.comment;
                            currentUser.name = user.name;
                            currentUser.email = user.email;
                            currentUser.image = user.image_url;
                            currentUser.details = user.details;
                            currentUser.phones = CurrentUser.phonesToString(user.phones);
                            currentUser.groups = CurrentUser.groupsToString(user.memberships);
                            //save it all
                            currentUser.save();

                            //set their language
                            editor.putString("user_lang", user.lang);
                            editor.commit();

                            //delete their old statuses
                            UserStatus.deleteAll(UserStatus.class);
                            //insert all of their new statuses
                            for (int i = 0; i < user.recents.size(); i++) {
                                Status s = user.recents.get(i);
                                // UserStatus takes comment first and then status, the reverse of
                                // CompanyFavorites below. The favorite flag is kept with each
                                // recent status.
                                new UserStatus(s.comment, s.status, s.favorite).save();
                            }

                            //save the last modified date
                            editor.putString("last_modified_my_profile", response.headers().get("Last-Modified"));
                            // Written last on purpose. If the loop above fails after deleteAll,
                            // for example because recents is null, the old Last-Modified stays in
                            // place, so the next refresh does not ask only for changes to data
                            // that was never saved.
                            editor.commit();
                            requestCompleted(context);
                        } catch (Exception e) {
                            // Any failure while copying or saving the profile ends here, but rows
                            // already saved stay saved. For example, currentUser.save() may have
                            // run before the statuses failed.
                            Toast.makeText(context, context.getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                            requestCompleted(context);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        //a 304 means nothing changed, so no error message is shown for it
                        if (t == null || t.getMessage() == null || !t.getMessage().equalsIgnoreCase("Error Code 304")) {
                            Toast.makeText(context, context.getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                        }
                        // A 304 also reaches this call, so the loading flag is cleared and the
                        // widgets redraw from the data already stored.
                        requestCompleted(context);
                    }
                });

            } catch (Exception e) {
                // Handles exceptions thrown while starting the request, before any callback runs.
                e.printStackTrace();
                Toast.makeText(context, context.getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                requestCompleted(context);
            }
        } else {
            try {

                MyApplication myApplication = (MyApplication) context.getApplicationContext();

                // No Last-Modified value is sent here, so favorites are fetched in full on every
                // refresh.
                myApplication.getApi().companyMy("favorites", new Callback<CreateCompanyResponse>() {
                    @Override
                    public void onResponse(Response<CreateCompanyResponse> response) {
                        // A null favorites list leaves the stored favorites and lua_favorites
                        // untouched; the widgets stop loading either way.
                        if (response.body().companies.favorites != null) {
                            //delete all of the current favorites
                            CompanyFavorites.deleteAll(CompanyFavorites.class);
                            // The lua_favorites timestamp and the favorites table are replaced
                            // together, and only when the response carries a list.
                            editor.putLong("lua_favorites", response.body().meta.last_updated_at.favorites);
                            editor.commit();

                            //save all of the new favorites
                            for (int i = 0; i < response.body().companies.favorites.size(); i++) {
                                Favorite f = response.body().companies.favorites.get(i);
                                new CompanyFavorites(f.status, f.comment).save();
                            }
                        }
                        requestCompleted(context);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Unlike the profile branch, no 304 message is filtered out here, so every
                        // failure shows the toast.
                        Toast.makeText(context, context.getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                        requestCompleted(context);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, context.getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                requestCompleted(context);
            }
        }
    }

    /**
     * Redraws both widgets whichever branch ran, so the status widget refreshes even when
     * onReceive redrew only quick picks.
     */
    public void requestCompleted(Context context) {
        //make sure we're not reloading anymore
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("load_widget", false);
        editor.commit();

        //tell the widgets to reload
        ComponentName thisWidget = new ComponentName(context, QuickPicksWidget.class);
        int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
        QuickPicksWidget quickPicks = new QuickPicksWidget();
        quickPicks.onUpdate(context, AppWidgetManager.getInstance(context), allWidgetIds);

        thisWidget = new ComponentName(context, MyStatusWidget.class);
        allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
        MyStatusWidget myStatus = new MyStatusWidget();
        myStatus.onUpdate(context, AppWidgetManager.getInstance(context), allWidgetIds);
    }
}
