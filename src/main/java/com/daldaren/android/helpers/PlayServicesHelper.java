/*
 * Queries Google Play services availability for the application context through
 * GoogleApiAvailability. Each method asks again rather than caching, so results follow installs or
 * updates between calls. showResolutionDialog shows the library's error dialog for the current
 * code, with requestCode passed to the activity's result callback.
 */
package com.daldaren.android.helpers;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lordabex.libraries.ContextHelper;

public class PlayServicesHelper {
    private PlayServicesHelper() {}

    public static int getAvailabilityCode() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ContextHelper.get());
    }

    public static boolean isAvailable() {
        int availabilityCode = getAvailabilityCode();
        return availabilityCode == ConnectionResult.SUCCESS;
    }

    /**
     * True when the current code is an error the user can fix, for example by updating or enabling
     * Play services.
     */
    public static boolean isResolvable() {
        int availabilityCode = getAvailabilityCode();
        return GoogleApiAvailability.getInstance().isUserResolvableError(availabilityCode);
    }

    public static void showResolutionDialog(Activity activity, int requestCode) {
        int availabilityCode = getAvailabilityCode();
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, availabilityCode, requestCode);
        dialog.show();
    }
}
