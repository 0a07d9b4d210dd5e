/*
 * Keeps AltBeacon region monitoring in step with the beacons marked enabled in the CompanyBeacons
 * table. Each region uses the beacon_id string as its unique ID and the UUID as id1, with major
 * and minor left null so any value matches. The constructor configures scanning and starts a
 * RegionBootstrap with this object as the notifier. Entry and exit events go to
 * AutomaticUpdateEventHelper, and each event then checks whether the monitored regions still match
 * the table. A mismatch is reported to Bugsnag and the smaller side is corrected.
 */
package com.daldaren.android;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconMonitoringInstance implements BootstrapNotifier {

    protected Context context;
    protected RegionBootstrap regionBootstrap;

    /**
     * Foreground-service scanning is enabled before RegionBootstrap is created, because AltBeacon
     * expects it to be set before a consumer binds. Background mode is chosen so that the
     * monitoring scan periods apply.
     */
    public BeaconMonitoringInstance(Context context){
        this.context = context;
        BeaconHelper beaconHelper = new BeaconHelper(context);
        beaconHelper.configureBeaconSettings();

        List<Region> enabledRegions = getCurrentlyEnabledRegions();
        startForegroundService();
        beaconHelper.setToMonitoringMode();

        regionBootstrap = new RegionBootstrap(this, enabledRegions);
    }

    protected List<Region> getCurrentlyEnabledRegions(){
        List<Region> regions = new ArrayList<Region>();

        List<CompanyBeacons> enabledBeacons = CompanyBeacons.find(CompanyBeacons.class, "enabled = ?", "1");
        for(CompanyBeacons beacon : enabledBeacons){
            Region region = new Region("" + beacon.beacon_id, Identifier.parse(beacon.uuid), null, null);
            regions.add(region);
        }

        return regions;
    }
    protected void startForegroundService(){
        //only start a Foreground Service on Android Oreo and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bugsnag.leaveBreadcrumb("startForegroundService - BeaconManager");

            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);

            // Scan for beacons from a foreground service with its own notification
            beaconManager.enableForegroundServiceScanning(ForegroundServiceOreoNotification.getForegroundNotificationBuilder(context).build(), ForegroundServiceOreoNotification.FOREGROUNDNOTIFICATION_ID);
        }
    }

    /**
     * AltBeacon compares regions by unique ID, so a region rebuilt from the same beacon_id matches
     * the one already registered, both here and in stopScanForBeacon.
     */
    public void startScanForBeacon(CompanyBeacons beacon){
        Region region = new Region("" + beacon.beacon_id, Identifier.parse(beacon.uuid), null, null);

        regionBootstrap.addRegion(region);
        Log.d("BEACON MONITORING", "BEACON MONITORING - added region");
        SimpleAmazonLogs.addLog("Region Bootstrap - Start Monitoring Region");
        ((MyApplication) getApplicationContext()).notifyApplicationOfBeaconChanges();
    }

    public void stopScanForBeacon(CompanyBeacons beacon){
        Region region = new Region("" + beacon.beacon_id, Identifier.parse(beacon.uuid), null, null);

        regionBootstrap.removeRegion(region);
        Log.d("BEACON MONITORING", "BEACON MONITORING - removed region");
        SimpleAmazonLogs.addLog("Region Bootstrap - Stop Monitoring Region");
        ((MyApplication) getApplicationContext()).notifyApplicationOfBeaconChanges();
    }

    @Override
    public void didEnterRegion(Region region) {
        SimpleAmazonLogs.addLog("Entered Beacon Region");
        // The region's unique ID is the beacon_id, which lets the helper identify the beacon that
        // fired.
        getAutomaticUpdateEventHelper().regionDidTrigger("Beacon", "entry", region.getUniqueId());
        checkForBeaconMonitoringIssues();
    }

    @Override
    public void didExitRegion(Region region) {
        SimpleAmazonLogs.addLog("Exited Beacon Region");
        getAutomaticUpdateEventHelper().regionDidTrigger("Beacon", "exit", region.getUniqueId());
        checkForBeaconMonitoringIssues();
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {

    }

    /**
     * Triggers when more than one monitoring notifier exists or when the enabled count differs
     * from the monitored count. Example: 3 enabled beacons against 2 monitored regions logs both
     * lists and a Bugsnag error, then re-adds the missing region.
     */
    protected void checkForBeaconMonitoringIssues(){
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        List<CompanyBeacons> enabledBeacons = CompanyBeacons.find(CompanyBeacons.class, "enabled = ?", "1");
        Collection<Region> registeredRegions = beaconManager.getMonitoredRegions();
        int regionNotifierSize = beaconManager.getMonitoringNotifiers().size();


        logEnabledBeaconIds(enabledBeacons);

        if(regionNotifierSize > 1 || enabledBeacons.size() != registeredRegions.size()){
            List<String> enabledListString = new ArrayList<String>();
            for(CompanyBeacons beacon : enabledBeacons){
                enabledListString.add("(" + beacon.beacon_id + ":" + beacon.uuid + ")");
            }

            List<String> registeredListString = new ArrayList<String>();
            for(Region region : registeredRegions){
                registeredListString.add("(" + region.getUniqueId() + ":" + region.getId1().toString() + ")");
            }

            Bugsnag.leaveBreadcrumb("Enabled = " + enabledListString.toString());
            Bugsnag.leaveBreadcrumb("Registered = " + registeredListString.toString());
            Bugsnag.leaveBreadcrumb("Notifiers = " + regionNotifierSize);

            MyApplication.addBugsnagEvent("Beacon Monitoring Mismatch", Severity.ERROR);
            resolveBeaconMonitoringIssues(enabledBeacons, registeredRegions);
        }
    }

    private void logEnabledBeaconIds(List<CompanyBeacons> enabledBeacons){
        List<String> listIds = new ArrayList<String>();
        for(CompanyBeacons beacon : enabledBeacons){
            listIds.add("" + beacon.beacon_id);
        }

        SimpleAmazonLogs.addLog("Enabled Beacons = " + listIds.toString());
    }

    /**
     * Only counts are compared. Equal counts, such as a notifier-only problem or swapped IDs, are
     * reported but not changed.
     */
    protected void resolveBeaconMonitoringIssues(List<CompanyBeacons> enabledBeacons,
                                                 Collection<Region> registeredRegions){

        if(enabledBeacons.size() == registeredRegions.size()){
            return;
        }

        if(enabledBeacons.size() > registeredRegions.size()){
            enableOutOfSyncBeacons(enabledBeacons, registeredRegions);

        }else{
            disableOutOfSyncBeacons(enabledBeacons, registeredRegions);
        }

    }

    /**
     * Matches on beacon_id as a string. Each enabled beacon with no region is saved again and
     * added through startScanForBeacon.
     */
    protected void enableOutOfSyncBeacons(List<CompanyBeacons> enabledBeacons, Collection<Region> registeredRegions){
        for(CompanyBeacons enabledBeacon : enabledBeacons){
            boolean isBeaconUnregistered = true;
            for(Region registeredRegion : registeredRegions){
                if(registeredRegion.getUniqueId().equals("" + enabledBeacon.beacon_id)){
                    isBeaconUnregistered = false;
                    break;
                }
            }

            if(isBeaconUnregistered){
                enabledBeacon.enabled = true;
                enabledBeacon.save();

                this.startScanForBeacon(enabledBeacon);
            }
        }
    }

    /**
     * For each region with no enabled beacon, a temporary, unsaved CompanyBeacons is built from
     * the region's ID and UUID only so that stopScanForBeacon can rebuild a matching region.
     * Integer.parseInt relies on unique IDs being the numeric beacon_id strings created in this
     * class.
     */
    protected void disableOutOfSyncBeacons(List<CompanyBeacons> enabledBeacons, Collection<Region> registeredRegions){
        for(Region registeredRegion : registeredRegions){
            boolean isRegionStillEnabled = false;
            for(CompanyBeacons enabledBeacon : enabledBeacons){
                if(registeredRegion.getUniqueId().equals("" + enabledBeacon.beacon_id)){
                    isRegionStillEnabled = true;
                    break;
                }
            }

            if(!isRegionStillEnabled){
                CompanyBeacons beacon = new CompanyBeacons();
                beacon.beacon_id = Integer.parseInt(registeredRegion.getUniqueId());
                beacon.uuid = registeredRegion.getId1().toString();

                this.stopScanForBeacon(beacon);
            }
        }
    }

    public AutomaticUpdateEventHelper getAutomaticUpdateEventHelper(){
        return new AutomaticUpdateEventHelper(context);
    }

    /**
     * Returns the context given to the constructor. The casts to MyApplication in the scan methods
     * need it to be that application instance.
     */
    @Override
    public Context getApplicationContext(){
        return this.context;
    }
}
