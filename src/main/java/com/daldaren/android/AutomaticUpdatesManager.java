/*
 * Turns the automatic status update triggers (networks, beacons and geofences) off and later back
 * on, using default SharedPreferences as the record of what to restore. Disabling runs networks,
 * then beacons, then geofences, and can save each type's enabled IDs as a string set under its own
 * key. Re-enabling reads all three sets, deletes each key it finds and switches those triggers
 * back on. Only the geofence steps notify the StatusCallback, directly when there is nothing to do
 * or from the registration success and failure listeners. Geofences therefore go last, so the
 * callback marks the end of a whole switch-off or switch-on.
 */
package com.daldaren.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AutomaticUpdatesManager {

    /**
     * Used for preferences and for reaching the application object, which disableBeacon casts to
     * MyApplication, so this must resolve to that application.
     */
    Context context;
    /**
     * Null is allowed; notifyWorkCompletedCallback then drops completion events.
     */
    StatusCallback callback = null;

    public AutomaticUpdatesManager(Context c){
        context = c;
    }

    public void setCallback(StatusCallback cb){
        callback = cb;
    }

    /**
     * When storeStateOfTriggers is false, triggers are still disabled but no IDs are saved, so
     * enablePreviousAutomaticStatusUpdates has nothing of that type to turn back on.
     */
    public void disableAutomaticStatusUpdates(boolean storeStateOfTriggers) {
        SimpleAmazonLogs.addLog("ASU Manager - Disable Automatic Status Updates");

        disableNetworks(storeStateOfTriggers);
        disableBeacons(storeStateOfTriggers);
        disableGeofences(storeStateOfTriggers);

    }

    protected GeofencesFailedToRegisterBackground getGeofencesFailedToRegisterBackground(){
        return new GeofencesFailedToRegisterBackground(context);
    }

    /**
     * Clears the key and then writes the new set, committing each step synchronously, so the
     * stored set fully replaces any earlier one rather than adding to it.
     */
    protected void storeListToBeEnabledOnSwitch(String key, Set<String> triggerIds){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(key).commit();
        editor.putStringSet(key, triggerIds).commit();
    }

    /**
     * Only enabled fences are unregistered; their flags are cleared and IDs saved in the success
     * listener, so a failed removal leaves them marked enabled.
     */
    protected void disableGeofences(boolean storeStateOfTriggers){
        List<CompanyFences> enabledGeofences = CompanyFences.find(CompanyFences.class, "enabled = ?", "1");

        // With no enabled fences, the IDs of fences that failed background registration are still
        // saved, but only when that merged set is non-empty. An empty result writes nothing and
        // leaves any earlier stored set in place.
        if(enabledGeofences.size() == 0){

            // Geofences that failed to register in the background.
            //  Get them and add them to our store list so that they are enabled when the feature is switched on.
            GeofencesFailedToRegisterBackground helper = getGeofencesFailedToRegisterBackground();
            Set<String> failedGeofencesIds = helper.getMergedSet(helper.getBootFailedListIds(), helper.getMetaFailedListIds());
            if(!failedGeofencesIds.isEmpty() && storeStateOfTriggers){
                storeListToBeEnabledOnSwitch("geofencesToBeEnabled_asu_switch", failedGeofencesIds);
            }

            // Completion is reported here because no registration listener will fire on this path.
            notifyWorkCompletedCallback();
            return;
        }

        GeofenceRegistration geofenceRegistration = getGeofenceRegistration();
        geofenceRegistration.disableGeofences(enabledGeofences,
                disableGeofencesOnSuccess(enabledGeofences, storeStateOfTriggers),
                disableGeofencesOnFailure());

    }

    /**
     * Example: enabled fences 3 and 7 plus failed-in-background {9} stores {"3","7","9"}. The
     * failed IDs are folded in so that the next switch-on retries them as well.
     */
    protected OnSuccessListener disableGeofencesOnSuccess(final List<CompanyFences> enabledGeofences,
                                                          final boolean storeStateOfTriggers){
        return new OnSuccessListener() {
            @Override
            public void onSuccess(Object object) {

                Set<String> beingEnabledGeofenceIds = new HashSet<String>();
                for(CompanyFences fence : enabledGeofences){
                    beingEnabledGeofenceIds.add("" + fence.fence_id);
                    fence.enabled = false;
                    fence.save();
                }

                if(storeStateOfTriggers){
                    GeofencesFailedToRegisterBackground helper = getGeofencesFailedToRegisterBackground();
                    Set<String> failedGeofencesIds = helper.getMergedSet(helper.getBootFailedListIds(), helper.getMetaFailedListIds());
                    beingEnabledGeofenceIds = helper.getMergedSet(failedGeofencesIds, beingEnabledGeofenceIds);
                    storeListToBeEnabledOnSwitch("geofencesToBeEnabled_asu_switch", beingEnabledGeofenceIds);
                }

                SimpleAmazonLogs.addLog("ASU Manager - Successfully removed Geofences");
                notifyWorkCompletedCallback();
            }
        };
    }

    /**
     * The failure is only logged; fences keep enabled = true, and the callback is still notified
     * so the caller is not left waiting.
     */
    protected OnFailureListener disableGeofencesOnFailure(){
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                SimpleAmazonLogs.addLog("ASU Manager - Failed to remove Geofences - " + e.getMessage());
                notifyWorkCompletedCallback();
            }
        };
    }

    /**
     * Unlike geofences, this path never notifies the callback, and an empty result returns before
     * any preferences are written.
     */
    protected void disableBeacons(boolean storeStateOfTriggers){
        List<CompanyBeacons> enabledBeacons = CompanyBeacons.find(CompanyBeacons.class, "enabled = ?", "1");
        if(enabledBeacons.size() == 0){
            return;
        }

        Set<String> beaconIds = new HashSet<String>();
        for(CompanyBeacons beacon : enabledBeacons){
            beaconIds.add("" + beacon.beacon_id);
            // Each beacon's DB flag is cleared and its region monitoring stopped one by one,
            // before the ID set is stored.
            disableBeacon(beacon);
        }

        if(storeStateOfTriggers) {
            storeListToBeEnabledOnSwitch("beaconsToBeEnabled_asu_switch", beaconIds);
        }
    }

    protected void disableBeacon(CompanyBeacons beacon){
        beacon.enabled = false;
        beacon.save();

        // Goes through the application's shared BeaconMonitoringInstance so the region is removed
        // from the same RegionBootstrap that is monitoring it.
        BeaconMonitoringInstance beaconInstance = ((MyApplication) context.getApplicationContext()).getBeaconMonitoringInstance();
        beaconInstance.stopScanForBeacon(beacon);
    }

    /**
     * Only the DB flag changes for networks; nothing else is unregistered here.
     */
    protected void disableNetworks(boolean storeStateOfTriggers){
        List<CompanyNetworks> enabledNetworks = CompanyNetworks.find(CompanyNetworks.class, "enabled = ?", "1");
        if(enabledNetworks.size() == 0){
            return;
        }

        Set<String> networkIds = new HashSet<String>();
        for(CompanyNetworks network : enabledNetworks){
            networkIds.add("" + network.network_id);
            disableNetwork(network);
        }

        if(storeStateOfTriggers){
            storeListToBeEnabledOnSwitch("networksToBeEnabled_asu_switch", networkIds);
        }
    }

    protected void disableNetwork(CompanyNetworks network){
        network.enabled = false;
        network.save();
    }

    protected void notifyWorkCompletedCallback(){
        if(callback != null){
            callback.complete();
        }
    }

    /**
     * All three sets are read before any key is removed. Geofences are handled last because that
     * step is the one that notifies the callback, even when its set is null.
     */
    public void enablePreviousAutomaticStatusUpdates(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> geofencesToBeEnabled = prefs.getStringSet("geofencesToBeEnabled_asu_switch", null);
        Set<String> beaconsToBeEnabled = prefs.getStringSet("beaconsToBeEnabled_asu_switch", null);
        Set<String> networksToBeEnabled = prefs.getStringSet("networksToBeEnabled_asu_switch", null);

        enablePreviousBeacons(beaconsToBeEnabled, editor);
        enablePreviousNetworks(networksToBeEnabled, editor);
        enablePreviousGeofences(geofencesToBeEnabled, editor);

    }

    /**
     * The key is removed before registration is attempted, so a failed registration does not bring
     * the stored set back. IDs that no longer resolve to a fence are dropped silently.
     */
    protected void enablePreviousGeofences(Set<String> geofencesToBeEnabled, SharedPreferences.Editor editor){
        if(geofencesToBeEnabled == null){
            notifyWorkCompletedCallback();
            return;
        }

        SimpleAmazonLogs.addLog("Re-Enable Old Geofences");
        editor.remove("geofencesToBeEnabled_asu_switch").commit();

        List<CompanyFences> fences = new ArrayList<CompanyFences>();
        for(String geofenceId : geofencesToBeEnabled){
            CompanyFences fence = MyApplication.lookUpGeofenceById(geofenceId);
            if(fence != null){
                fences.add(fence);
            }
        }

        GeofenceRegistration geofenceRegistration = getGeofenceRegistration();
        // INITIAL_TRIGGER_ENTER asks Play Services to fire an entry event at once for any fence
        // the device is already inside.
        geofenceRegistration.enableGeofences(fences,
                GeofencingRequest.INITIAL_TRIGGER_ENTER,
                enableGeofencesOnSuccessListener(fences),
                enableGeofencesOnFailureListener()
        );
    }

    protected GeofenceRegistration getGeofenceRegistration(){
        return new GeofenceRegistration(context);
    }

    /**
     * Flags are set to true only after registration succeeds, so the DB reflects only fences that
     * actually registered.
     */
    protected OnSuccessListener enableGeofencesOnSuccessListener(final List<CompanyFences> fences){
        return new OnSuccessListener() {
            @Override
            public void onSuccess(Object object) {
                SimpleAmazonLogs.addLog("Old Geofences Restored Successfully");

                for(CompanyFences fence : fences){
                    fence.enabled = true;
                    fence.save();
                }
                notifyWorkCompletedCallback();
            }
        };
    }

    protected OnFailureListener enableGeofencesOnFailureListener(){
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The failure is recorded with the master-switch label as its source, and the
                // error code is passed to ParseError. The fences' enabled flags stay unchanged.
                GeofencesFailedToRegisterBackground failedRegistrationFromBoot = getGeofencesFailedToRegisterBackground();
                failedRegistrationFromBoot.registrationFailedOnBoot(e.getMessage(), "Automatic Updates Master Switch");
                ParseError.parseGeofenceErrorCode(e.getMessage(), context);

                notifyWorkCompletedCallback();
            }
        };
    }

    /**
     * Each resolved beacon is saved as enabled and added to region monitoring. IDs with no
     * matching beacon are skipped.
     */
    protected void enablePreviousBeacons(Set<String> beaconsToBeEnabled, SharedPreferences.Editor editor){
        if(beaconsToBeEnabled == null){
            return;
        }

        SimpleAmazonLogs.addLog("Re-Enable Old Beacons");
        editor.remove("beaconsToBeEnabled_asu_switch").commit();

        MyApplication app = (MyApplication) context.getApplicationContext();
        BeaconMonitoringInstance beaconInstance = app.getBeaconMonitoringInstance();

        for(String beaconId : beaconsToBeEnabled){
            CompanyBeacons beacon = MyApplication.lookUpBeaconById(beaconId);
            if(beacon != null){
                beacon.enabled = true;
                beacon.save();

                beaconInstance.startScanForBeacon(beacon);
            }
        }
    }

    protected void enablePreviousNetworks(Set<String> networksToBeEnabled, SharedPreferences.Editor editor){
        if(networksToBeEnabled == null){
            return;
        }

        SimpleAmazonLogs.addLog("Re-Enable Old Networks");
        editor.remove("networksToBeEnabled_asu_switch").commit();

        NetworkHelper networkHelper = getNetworkHelper();
        // The current SSID is stored once, before any network is re-enabled.
        networkHelper.storeCurrentSSID();

        for(String networkId : networksToBeEnabled){
            CompanyNetworks network = MyApplication.lookUpNetworkById(networkId);
            if(network != null){
                network.enabled = true;
                network.save();
            }
        }
    }

    protected NetworkHelper getNetworkHelper(){
        return new NetworkHelper(context);
    }

    /**
     * A missing LOCATION_MODE setting is treated as high accuracy, so this returns true in that
     * case. Only LOCATION_MODE_OFF gives false.
     */
    protected boolean isAnyLocationModeEnabled(Context c){
        int mode;
        try {
            mode = Settings.Secure.getInt(c.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            mode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        }

        return (mode != Settings.Secure.LOCATION_MODE_OFF);
    }

    /**
     * Invoked through notifyWorkCompletedCallback, once per geofence outcome.
     */
    public interface StatusCallback {
        void complete();
    }
}
