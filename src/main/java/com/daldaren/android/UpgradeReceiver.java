package com.daldaren.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On this broadcast, the app decides again whether the scanning foreground service should run.
 */
public class UpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ((MyApplication)context.getApplicationContext()).startOrStopScanningForegroundService();
    }
}
