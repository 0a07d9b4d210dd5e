package com.daldaren.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * On this broadcast, the app decides again whether the scanning foreground service should run.
 * Android drops every geofence at boot, so the enabled ones are then registered again; when that
 * fails they are disabled and kept in the boot failure list.
 */
public class UpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ((MyApplication)context.getApplicationContext()).startOrStopScanningForegroundService();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

        final PendingResult result = goAsync();
        new GeofenceRegistration(context).enableGeofences(CompanyFences.find(CompanyFences.class, "enabled = ?", "1"), 0,
                new OnSuccessListener<Object>() {
                    @Override
                    public void onSuccess(Object o) {
                        result.finish();
                    }
                }, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        new GeofencesFailedToRegisterBackground(context).registrationFailedOnBoot(e.getMessage(), "Boot Complete");
                        result.finish();
                    }
                });
    }
}
