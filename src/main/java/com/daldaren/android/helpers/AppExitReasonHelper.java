/*
 * Writes the most recent recorded exit of this app's process (reason code, description and
 * timestamp) to the app log, and does nothing below Android 11, where the exit history API does
 * not exist.
 */
package com.daldaren.android.helpers;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.util.List;

public class AppExitReasonHelper {
    private AppExitReasonHelper() {}

    public static void addLastExitLog(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null package name means this app's own package, pid 0 matches any process, and a limit
        // of 1 keeps only the newest entry, which is index 0.
        List<ApplicationExitInfo> exitReasons = am.getHistoricalProcessExitReasons(null,0, 1);
        if (exitReasons.isEmpty())
            return;

        ApplicationExitInfo exitInfo = exitReasons.get(0);
        SimpleAmazonLogs.addLog("Last App Exit Reason: " + exitInfo.getReason());
        SimpleAmazonLogs.addLog("Last App Exit Description: " + exitInfo.getDescription());
        SimpleAmazonLogs.addLog("Last App Exit Timestamp: " + exitInfo.getTimestamp());
    }
}
