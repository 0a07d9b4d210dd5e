/*
 * Re-registers saved geofences once the location mode becomes high accuracy, then removes the
 * location-disabled notification and stops LocationSettingsDisabledMessage. The default
 * SharedPreferences hold the shared state: the ids to restore ("geofencesToBeEnabled"), the
 * "location" switch, the "readdingGeofencesNow" progress flag and
 * "geofencesToBeEnabled_asu_switch". Registration is delayed 1.5 seconds through a Handler, and
 * goAsync keeps the broadcast open until a listener finishes it. The static methods show the
 * notification, as a foreground service from Android O on and as a plain notification with id 420
 * before that.
 */
package com.daldaren.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bugsnag.android.Bugsnag;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LocationSettingsHaveChanged extends BroadcastReceiver
{

    static String LOCATION_SETTINGS_TAG = "[location_settings]";

    private static final String TAG = "Location Enabled";

    protected int getLocationModePostKitKat(Context context){
        // A missing LOCATION_MODE setting reads as off.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
    }

    /**
     * Maps the allowed-providers string to a mode. Empty means off, gps together with network
     * means high accuracy, and gps alone means sensors only. Anything else, for example "network"
     * alone, means battery saving.
     */
    protected int getLocationModePreKitKat(Context context){


        String locationProviderString = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (TextUtils.isEmpty(locationProviderString)) {
            return Settings.Secure.LOCATION_MODE_OFF;
        } else if (locationProviderString.contains(LocationManager.GPS_PROVIDER) && locationProviderString.contains(LocationManager.NETWORK_PROVIDER)) {
            return Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else if (locationProviderString.contains(LocationManager.GPS_PROVIDER)) {
            return Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
        } else {
            return Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
        }

    }


    protected int getLocationMode(Context context){

        // onReceive acts only on high accuracy, so on older devices both the gps and network
        // providers must be allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? getLocationModePostKitKat(context) : getLocationModePreKitKat(context);

    }

    /**
     * Covers both display paths: it cancels id 420, which is used before O, and stops the
     * foreground service used from O on.
     */
    protected void dismissForegroundNotification(Context context){

            //Turn OFF foreground notification
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(420);

            Bugsnag.leaveBreadcrumb("stopService() called on Location Settings Have Changed");
            context.stopService(new Intent(context, LocationSettingsDisabledMessage.class ) );

    }

    protected void clearPreviouslyEnabledList(SharedPreferences.Editor editor){

        // Storing a null set removes the key. Later reads then return the null default, and
        // enablePreviouslyEnabledGeofences only dismisses the notification.
        editor.putStringSet("geofencesToBeEnabled", null);
        // commit writes synchronously, so the change is on disk before result.finish ends the
        // broadcast.
        editor.commit();

    }


    protected void setEnableProgress(SharedPreferences.Editor editor, boolean inProgress){

        // Set to true before the delayed registration and back to false in both the success and
        // failure listeners.
        editor.putBoolean("readdingGeofencesNow", inProgress);
        editor.commit();

    }

    /**
     * Ids that lookUpGeofenceById cannot find are dropped, so the list can be shorter than the
     * set, or empty.
     */
    protected List<CompanyFences> getListOfFencesFromIds(Set<String> previouslyEnabledList){

        List<CompanyFences> list = new ArrayList<>();

        for (String id : previouslyEnabledList) {
            CompanyFences cf = MyApplication.lookUpGeofenceById(id);
            if (cf != null){
                list.add(cf);
            }
        }

        return list;

    }

    protected void enablePreviouslyEnabledGeofences(final Context context){

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // Null when no list was saved, or after clearPreviouslyEnabledList has removed it.
        final Set<String> previouslyEnabledList = sharedPreferences.getStringSet("geofencesToBeEnabled", null);

        if (previouslyEnabledList == null){

            // Nothing to restore, so only the notification and the service are removed.
            dismissForegroundNotification(context);

        }
        else {

            boolean locationStatus = sharedPreferences.getBoolean("location", false);

            // With the "location" preference off, the ids are copied to
            // "geofencesToBeEnabled_asu_switch" instead of being registered, and the original key
            // is left in place.
            if (!locationStatus) {

                editor.putStringSet("geofencesToBeEnabled_asu_switch", previouslyEnabledList);
                editor.commit();

                dismissForegroundNotification(context);

            } else {

                SimpleAmazonLogs.addLog(LOCATION_SETTINGS_TAG + " - Reenable " + previouslyEnabledList.size() + " " + "geofences.");

                Log.d(TAG, "Re-enable " + previouslyEnabledList.size() + " " + "geofences.");

                setEnableProgress(editor, true);


                // Keeps the broadcast open after onReceive returns; both listeners call
                // result.finish to release it.
                final BroadcastReceiver.PendingResult result = goAsync();

                // new Handler() binds to the looper of the current thread, the one onReceive runs
                // on.
                Handler handler = new Handler();
                handler.postDelayed(getAddGeofenceRunnable(context, editor, previouslyEnabledList, result), 1500);

            }

        }

    }

    protected Runnable getAddGeofenceRunnable(final Context context, final SharedPreferences.Editor editor, final Set<String> previouslyEnabledList, final BroadcastReceiver.PendingResult result){

        return new Runnable(){

            @Override
            public void run(){

                GeofenceRegistration geofenceRegistration = getGeofenceRegistration(context);

                List<CompanyFences> list = getListOfFencesFromIds(previouslyEnabledList);

                // The success listener gets the same list that is registered here, so exactly
                // those fences are marked enabled.
                geofenceRegistration.enableGeofences(
                        list,
                        1,
                        getAddGeofenceSuccessListener(list, editor, context, result),
                        getAddGeofenceFailureListener(context, editor, result)
                );

            }

        };

    }

    protected GeofenceRegistration getGeofenceRegistration(Context context){
        return new GeofenceRegistration(context);
    }

    protected OnFailureListener getAddGeofenceFailureListener(final Context context, final SharedPreferences.Editor editor, final BroadcastReceiver.PendingResult result){

        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

                // The failure path leaves "geofencesToBeEnabled" in place, so a later
                // high-accuracy broadcast tries the same ids again.
                getGeofencesFailedToRegisterBackground(context).registrationFailedOnBoot(e.getMessage(), "Location Broadcast Receiver");


                setEnableProgress(editor, false);

                result.finish();

            }
        };

    }

    protected GeofencesFailedToRegisterBackground getGeofencesFailedToRegisterBackground(Context context){
        return new GeofencesFailedToRegisterBackground(context);
    }

    protected OnSuccessListener getAddGeofenceSuccessListener(final List<CompanyFences> list, final SharedPreferences.Editor editor, final Context context, final PendingResult result) {

        return new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {

                Log.d("SUCCESS", "SUCCESS");

                SimpleAmazonLogs.addLog(LOCATION_SETTINGS_TAG + " - Geofences have been re-enabled");

                // Each restored fence is marked enabled and saved on its own.
                for (CompanyFences cf : list) {
                    cf.enabled = Boolean.TRUE;
                    cf.save();
                }

                // The progress flag and the saved list are cleared before the notification is
                // dismissed and the broadcast is finished.
                setEnableProgress(editor, false);
                clearPreviouslyEnabledList(editor);
                dismissForegroundNotification(context);

                result.finish();

            }
        };
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // String.matches tests the whole action string against the pattern.
        if (!intent.getAction().matches("android.location.PROVIDERS_CHANGED")) //ignore unrelated action
            return;

        int locationMode = getLocationMode(context); // get the current location mode

        Log.d("LOCATION_MODE", ""+locationMode);

        // Sensors-only, battery-saving and off modes do nothing here, so turning location off
        // never shows the notification from this receiver.
        if (locationMode==Settings.Secure.LOCATION_MODE_HIGH_ACCURACY){

            Log.d("LOCATION IS ON", "LOCATION IS ON");

            enablePreviouslyEnabledGeofences(context);


        }

    }

    /**
     * startForegroundService exists only from Android O, which is why showLocationDisabledError
     * calls this method only there. LocationSettingsDisabledMessage then calls startForeground in
     * its onCreate.
     */
    public static void showForegroundNotification(final Context context){



        Bugsnag.leaveBreadcrumb("startForegroundService - LocationSettingsDisabledMessage");
        context.startForegroundService(new Intent(context, LocationSettingsDisabledMessage.class));

    }

    public static void showLocationDisabledError(Context mContext){

        SimpleAmazonLogs.addLog("Show Location Disabled Error");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            showForegroundNotification(mContext);

        }
        else {

            long when = System.currentTimeMillis();

            Intent intent = new Intent(mContext, AutoUpdatesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("from_disabled_location", true);

            // The current time sets both the action and the request code (cast to int), so each
            // PendingIntent is distinct.
            intent.setAction("" + when);

            PendingIntent pIntent = PendingIntent.getActivity(mContext, (int) when, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            String title = mContext.getString(R.string.disabled_item, mContext.getString(R.string.geofences));

            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder =

                    NotificationGenerator.getForegroundNotification(
                            mContext,
                            title,
                            mContext.getString(R.string.location_services_must_not_be_turned_off),
                            pIntent
                    );

            // Uses the same fixed id that dismissForegroundNotification cancels, so a repeated
            // call replaces the earlier notification instead of adding one.
            notificationManager.notify(420, builder.build());

        }


    }

}
