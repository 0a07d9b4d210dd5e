/*
 * Decides whether a geofence, beacon or network trigger should lead to an automatic status update
 * and, if so, starts AutomaticUpdateEventService with the event details. regionDidTrigger first
 * checks the active-hours window, then looks the region up through MyApplication, stopping early
 * for unknown or disabled regions. Disabled or unknown geofences are also unregistered with the
 * OS, and disabled beacons are passed to AutomaticUpdatesManager. The listener, manager and check
 * methods are protected, so subclasses can override them.
 */
package com.daldaren.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.util.ArrayList;
import java.util.Arrays;

public class AutomaticUpdateEventHelper {

    Context context;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    public AutomaticUpdateEventHelper(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    /**
     * The type is compared case-insensitively with "Fence" and "Beacon", and any other value is
     * treated as a network id. A null type throws NullPointerException at the first
     * equalsIgnoreCase.
     */
    public void regionDidTrigger(String type, String entryOrExit, String id) {
        SimpleAmazonLogs.addLog("START UPDATE: type=" + type + ", direction=" + entryOrExit + ", id=" + id);
        // The time is read once, so the active-hours check and the service extra use the same
        // instant.
        long triggerTime = System.currentTimeMillis();

        //Check Active Hours
        if(!isAllowedByActiveTime(triggerTime)) {
            SimpleAmazonLogs.addLog("STOP UPDATE: Outside of Active Time Window");
            return;
        }

        //Makes sure that this hasn't been disabled
        if(type.equalsIgnoreCase("Fence")) {
            CompanyFences fenceFound;
            fenceFound = MyApplication.lookUpGeofenceById(id);
            if (fenceFound == null) {
                SimpleAmazonLogs.addLog("STOP UPDATE: Geofence not found in database");
                //This geofence doesn't exist in the database, so just remove it from the OS and return
                CompanyFences missingFence = new CompanyFences();
                // Only fence_id is set on this placeholder fence. parseInt throws
                // NumberFormatException if a geofence id is not numeric.
                missingFence.fence_id = Integer.parseInt(id);
                disableGeofenceWithOS(missingFence);
                return;
            } else if (!fenceFound.enabled) {
                SimpleAmazonLogs.addLog("STOP UPDATE: Geofence is disabled");
                disableGeofenceWithOS(fenceFound);
                return;
            }
        } else if(type.equalsIgnoreCase("Beacon")) {
            CompanyBeacons beaconFound = MyApplication.lookUpBeaconById(id);
            // Unlike geofences, an unknown beacon is not unregistered; the update simply stops.
            if(beaconFound == null) {
                SimpleAmazonLogs.addLog("STOP UPDATE: Beacon not found in database");
                return;
            } else if(!beaconFound.enabled) {
                SimpleAmazonLogs.addLog("STOP UPDATE: Beacon is disabled");
                getAutomaticUpdatesManager().disableBeacon(beaconFound);
                return;
            }
        } else {
            // Networks are only checked for existence, because no enabled flag is consulted here.
            CompanyNetworks networkFound = MyApplication.lookUpNetworkById(id);
            if(networkFound == null) {
                SimpleAmazonLogs.addLog("STOP UPDATE: Network not found in database");
                return;
            }
        }

        if(performPostliminaryChecks()) {
            startUpdateStatusService(type, entryOrExit, id, triggerTime);
        }
    }

    private void disableGeofenceWithOS(CompanyFences geofenceDisabled) {
        GeofenceRegistration geofenceRegistration = new GeofenceRegistration(context);
        // The single fence is wrapped in a list because disableGeofences takes an ArrayList.
        ArrayList<CompanyFences> allFences = new ArrayList<>(Arrays.asList(geofenceDisabled));
        geofenceRegistration.disableGeofences(allFences, getGeofenceDisabledOnSuccessListener(), getGeofenceDisabledOnFailureListener());
    }

    protected OnSuccessListener getGeofenceDisabledOnSuccessListener() {
        return new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                SimpleAmazonLogs.addLog("Geofence Disabled - Success");
            }
        };
    }
    protected OnFailureListener getGeofenceDisabledOnFailureListener() {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                SimpleAmazonLogs.addLog("Geofence Disabled - Failed - " + e.getMessage());
                MyApplication.addBugsnagEvent("AutomaticUpdateEventHelper Fence Disabled Failed", Severity.INFO);
            }
        };
    }

    protected void startUpdateStatusService(String type, String entryOrExit, String id, long triggerTime) {
        Intent updateStatusIntent = new Intent(context, AutomaticUpdateEventService.class);
        updateStatusIntent.putExtra("type", type);
        updateStatusIntent.putExtra("entryOrExit", entryOrExit);
        updateStatusIntent.putExtra("id", id);
        updateStatusIntent.putExtra("triggerTime", triggerTime);

        // From API 26 a background app must use startForegroundService, and the started service
        // must then call startForeground promptly or Android stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bugsnag.leaveBreadcrumb("startForegroundService - AutomaticUpdateEventHelper");
            context.startForegroundService(updateStatusIntent);
        } else {
            context.startService(updateStatusIntent);
        }
    }

    protected AutomaticUpdatesManager getAutomaticUpdatesManager() {
        // A new manager is built on every call, so no manager state carries over between events.
        return new AutomaticUpdatesManager(context);
    }
    protected boolean performPostliminaryChecks() {
        //Returns whether it is ok to proceed with automatic updates

        //Check Automatic Updates Switch
        if(!preferences.getBoolean("location", true)) {
            SimpleAmazonLogs.addLog("STOP UPDATE: Automatic Status Updates switch turned off");
            getAutomaticUpdatesManager().disableAutomaticStatusUpdates(true);
            return false;
        }

        return true;
    }

    protected boolean isAllowedByActiveTime(long triggerTime) {
        // Active hours restrict updates only when both "at_enabled" (default false) and
        // "at_triggers_auto_updates" (default true) are true. For example, with at_enabled true
        // and at_triggers_auto_updates false, this returns true without asking ActiveHoursHelper.
        if(!preferences.getBoolean("at_enabled", false) || !preferences.getBoolean("at_triggers_auto_updates", true)) {
            //Active time is not being used, so it is ok to proceed
            return true;
        }

        return ActiveHoursHelper.isDateActive(triggerTime, context);
    }
}
