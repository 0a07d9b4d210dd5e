/*
 * Runs as a foreground service that briefly asks the fused location provider for high-accuracy
 * fixes. It stops once a fix reports accuracy under 12 or once 10 seconds have passed since
 * connecting. onCreate goes foreground and builds the API client, and onStartCommand connects it.
 * onConnected requests updates every 1–3 seconds and starts a 500 ms polling timer.
 * stopLocationScanning is the shared exit: it cancels the timer, disconnects and stops the
 * service. Readings are only logged and checked for accuracy.
 */
package com.daldaren.android;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.bugsnag.android.Bugsnag;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

public class GetGpsLocation extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Created with the service, so its callbacks run on the thread that constructed the service.
     */
    Handler timerHandler = new Handler();
    final long MAXIMUM_SCAN_TIME = 10000;
    /**
     * Uptime when the client connected; 0 until onConnected runs.
     */
    long startedScanningAt = 0;
    public GoogleApiClient mGoogleApiClient;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        // startForeground is called in onCreate before any work, with a time-derived notification
        // id.
        startForeground((int) System.currentTimeMillis(), getNotificationBuilder().build());
        Bugsnag.leaveBreadcrumb("startForeground - GetGpsLocation");

        // Built through getApiClientBuilder, and the location API is reached through
        // getFusedLocationApi, so either can be replaced by overriding.
        GoogleApiClient.Builder builder = getApiClientBuilder();
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        mGoogleApiClient = builder.build();

    }

    public NotificationCompat.Builder getNotificationBuilder() {
        return NotificationGenerator.getForegroundNotification(
                this, getResources().getString(R.string.enhance_geofence_accuracy), getResources().getString(R.string.enhance_geofence_accuracy),
                null
        );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SimpleAmazonLogs.addLog("Enhanced Geofence Accuracy Started");
        mGoogleApiClient.connect();
        // If the system kills the service, it restarts it and redelivers the intent, which
        // connects the client again.
        return START_REDELIVER_INTENT;
    }

    public GoogleApiClient.Builder getApiClientBuilder() {
        return new GoogleApiClient.Builder(this);
    }


    @Override
    public void onDestroy() {
        SimpleAmazonLogs.addLog("Enhanced Geofence Accuracy onDestroy()");
        stopHandlerTimer();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {

        // The timeout is measured from connection, so time spent connecting does not count against
        // the 10 seconds.
        startedScanningAt = SystemClock.uptimeMillis();


        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(3000); // Update location every 3 seconds
        locationRequest.setFastestInterval(1000); // Update location at most every 1 second

        getFusedLocationApi().requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        startShouldWeStopLocationScanningTimer();

    }

    protected FusedLocationProviderApi getFusedLocationApi() {
        return LocationServices.FusedLocationApi;
    }


    @Override
    public void onConnectionSuspended(int i) {
        // Suspension and connection failure both end the service without a retry.
        stopSelf();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        stopSelf();
    }

    @Override
    public void onLocationChanged(Location location) {
        SimpleAmazonLogs.addLog("Location Result Accuracy = " + location.getAccuracy());
        // Fixes without an accuracy value never stop scanning early; they are left to the timeout.
        if (
            location.hasAccuracy() &&
            location.getAccuracy() < 12
        ) {
            SimpleAmazonLogs.addLog("EGA Stopped due to accurate location reading");
            stopLocationScanning();
        }
    }

    public void stopHandlerTimer() {
        timerHandler.removeCallbacks(shouldWeStopLocationScanning);
    }

    public Runnable shouldWeStopLocationScanning = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself before checking, so when time is up,
            // stopLocationScanning removes the callback just posted; reversing these two calls
            // would leave one tick queued.
            startShouldWeStopLocationScanningTimer();
            stopScanningIfTimeElapsed();
        }
    };


    public void startShouldWeStopLocationScanningTimer() {
        timerHandler.postDelayed(shouldWeStopLocationScanning, 500);
    }

    protected void stopScanningIfTimeElapsed() {
        // For example, scanning that started at uptime 5000 stops at the first 500 ms tick after
        // 15000.
        boolean timeHasElapsed = SystemClock.uptimeMillis() > (startedScanningAt + MAXIMUM_SCAN_TIME );
        if (timeHasElapsed) {
            SimpleAmazonLogs.addLog("EGA Stopped due to time out");
            stopLocationScanning();
        }
    }

    /**
     * Shared by the accuracy and timeout paths; onDestroy then repeats the timer removal and the
     * disconnect.
     */
    public void stopLocationScanning() {
        stopHandlerTimer();
        mGoogleApiClient.disconnect();
        stopSelf();
    }
}
