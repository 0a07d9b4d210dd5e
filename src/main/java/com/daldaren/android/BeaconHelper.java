/*
 * Wraps the application-wide AltBeacon BeaconManager with this app's scan timing and parser setup.
 * configureBeaconSettings is the setup entry point: it applies the scan periods, registers the
 * beacon layout, and turns off scheduled scan jobs in one case. setScanPeriods pushes changed
 * period fields to a running scanner. The two mode methods then choose between the background
 * (monitoring) and foreground (ranging) timings.
 */
package com.daldaren.android;

import android.content.Context;
import android.os.Build;
import android.os.RemoteException;

import com.lordabex.libraries.ContextHelper;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;

public class BeaconHelper {

    public BeaconManager beaconManager;
    /**
     * All periods are in milliseconds. A region counts as exited only after 90 s without a
     * sighting.
     */
    public long exitPeriod = 90000L; // 90 seconds
    /**
     * In background mode this gives a 4.1 s scan followed by a 40.1 s pause.
     */
    public long betweenScanPeriod = 40100L;
    public long scanPeriod = 4100L;

    /**
     * In foreground (ranging) mode this gives a 2.1 s scan followed by a 1.1 s pause.
     */
    public long ranging_betweenScanPeriod = 1100L;
    public long ranging_scanPeriod = 2100L;

    protected Context context;

    public BeaconHelper(Context context) {
        beaconManager = BeaconManager.getInstanceForApplication(context);
        this.context = context;
    }

    /**
     * The parser is appended on every call, so calling this more than once adds duplicate parsers.
     */
    public void configureBeaconSettings() {
        BeaconManager.setAndroidLScanningDisabled(true);
        setScanPeriods();
        beaconManager.getBeaconParsers().add(
                new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        if(shouldDisableScanJobs()){
            beaconManager.setEnableScheduledScanJobs(false);
        }
    }

    public void setScanPeriods(){
        beaconManager.setBackgroundBetweenScanPeriod(betweenScanPeriod);
        beaconManager.setBackgroundScanPeriod(scanPeriod);
        BeaconManager.setRegionExitPeriod(exitPeriod);

        beaconManager.setForegroundBetweenScanPeriod(ranging_betweenScanPeriod);
        beaconManager.setForegroundScanPeriod(ranging_scanPeriod);

        applyScanPeriodChanges();

    }

    /**
     * True only on Android O or later, when no consumer is bound yet and scheduled scan jobs are
     * still on. Scanning is then left to the foreground service set up by
     * BeaconMonitoringInstance.
     */
    private boolean shouldDisableScanJobs(){
        return (!beaconManager.isAnyConsumerBound()
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                && beaconManager.getScheduledScanJobsEnabled());
    }

    public void setToMonitoringMode(){
        beaconManager.setBackgroundMode(true);
    }

    public void setToRangingMode(){
        beaconManager.setBackgroundMode(false);
    }

    /**
     * A RemoteException is logged and swallowed, so the new periods may not take effect until the
     * scanner next picks them up.
     */
    public void applyScanPeriodChanges(){
        try {
            beaconManager.updateScanPeriods();
        }catch (RemoteException e){
            SimpleAmazonLogs.addLog("Failed to update scan periods");
            e.printStackTrace();
        }
    }

    /**
     * checkAvailability throws when Bluetooth LE is unavailable, and any exception here maps to
     * false.
     */
    public static boolean areBeaconsSupported(){
        boolean supported = false;

        try {
            BeaconManager.getInstanceForApplication(ContextHelper.get()).checkAvailability();
            supported = true;
        }catch (Exception e){}

        return supported;
    }
}
