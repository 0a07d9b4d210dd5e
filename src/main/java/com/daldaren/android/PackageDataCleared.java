package com.daldaren.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lordabex.simple_logger_android.SimpleAmazonLogs;

/**
 * This service is run when the user clears the app data for the package in which this class
 * is contained. We use this BroadcastReceiver to detect if Google Play Services data has been
 * cleared by monitoring the UID of the package that had data cleared. The UID for GPS is:
 * com.google.uid.shared
 * This BroadcastReceiver allows the app to know when Geofences are most likely to not be firing.
 */

public class PackageDataCleared extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            if ("android.intent.action.PACKAGE_DATA_CLEARED".equals(intent.getAction())) {
                // Integer.MIN_VALUE is the value used when the intent carries no UID extra.
                int uid = intent.getIntExtra("android.intent.extra.UID", Integer.MIN_VALUE);

                /**
                 * Get the name of the package that had data cleared
                 */
                PackageManager pm = context.getPackageManager();
                // getNameForUid returns null for a UID with no package. The startsWith call below
                // then throws, and the catch logs it as an unknown package.
                String packageName = pm.getNameForUid(uid);
                SimpleAmazonLogs.addLog("[package-cleared] Package Data Cleared: " + packageName);

                // This is a prefix match rather than equals, so any name that begins with this id
                // counts as Google Play Services.
                if (packageName.startsWith("com.google.uid.shared")) {
                    /**
                     * Google Play Services Data Cleared, current geofences have been removed
                     */
                    getGeofencesFailedToRegisterBackground(context).registrationFailedOnBoot("Google Play Services Data Cleared",
                            "Google Play Services");

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            SimpleAmazonLogs.addLog("[package-cleared] Unknown Package Data Cleared");
        }


    }

    /**
     * Protected so a subclass can supply its own instance.
     */
    protected GeofencesFailedToRegisterBackground getGeofencesFailedToRegisterBackground(Context context) {
        return new GeofencesFailedToRegisterBackground(context);
    }
}
