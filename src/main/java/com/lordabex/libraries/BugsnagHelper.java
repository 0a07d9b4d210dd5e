/*
 * Wraps Bugsnag error reporting for an Android app. init starts the client with ANR detection off,
 * sends only from the production release stage, and registers a before-notify callback. For each
 * report, the callback first decides whether to drop it, using device-data fields, the subclass's
 * user id and a live battery reading. Kept reports then get a grouping hash for a few known cases,
 * plus the user id.
 */
package com.lordabex.libraries;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.DeadSystemException;

import com.bugsnag.android.BeforeNotify;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.bugsnag.android.Error;

import java.util.Map;

public abstract class BugsnagHelper
{
    /**
     * Used both to start Bugsnag and to read the sticky battery broadcast in
     * hasSuspiciousBatteryLevel.
     */
    private Application application;

    /**
     * Null or empty means no logged-in user; any other value is attached to reports and exempts
     * them from the jailbreak and battery filter.
     */
    abstract public String getCurrentUserId();

    public BugsnagHelper(Application app)
    {
        this.application = app;
    }

    /**
     * The static Bugsnag calls after init act on the client it has just created, so init must run
     * first.
     */
    public void init(String apiKey)
    {
        Configuration configuration = new Configuration(apiKey);
        configuration.setDetectAnrs(false);
        Bugsnag.init(application, configuration);
        Bugsnag.setNotifyReleaseStages("production");
        Bugsnag.beforeNotify(beforeErrorCallback());
    }

    private boolean hasValidUserId()
    {
        String userID = getCurrentUserId();
        return userID != null && !userID.isEmpty();
    }

    private BeforeNotify beforeErrorCallback()
    {
        return new BeforeNotify()
        {
            @Override
            public boolean run(Error error)
            {
                // Returning false drops the report, so the drop check runs before the error is
                // modified.
                if (shouldIgnoreReport(error))
                    return false;
                setCustomGroupingHash(error);
                final boolean isUserLoggedIn = hasValidUserId();
                if (isUserLoggedIn)
                    error.setUserId(getCurrentUserId());

                return true;
            }
        };
    }

    private void setCustomGroupingHash(Error error)
    {
        // Only the first match sets a hash, so a DeadSystemException on one of the named models
        // still groups as DeadSystemException; with no match the default grouping stays.
        if (isDeadSystemException(error.getException().getCause()))
            error.setGroupingHash("DeadSystemException");
        else if (checkDeviceDataForKeyValue(error, "model", "Trustlook"))
            error.setGroupingHash("Trustlook");
        else if (checkDeviceDataForKeyValue(error, "model", "WindsongAOB"))
            error.setGroupingHash("WindsongAOB");
    }

    private Class<? extends Throwable> getObjectClass(Throwable throwable)
    {
        return throwable.getClass();
    }

    private boolean isDeadSystemException(Throwable throwable)
    {
        if (throwable == null)
            return false;

        return isCauseDeadSystemException(throwable);
    }

    /**
     * Compares exact classes with ==, so subclasses don't match, and checks only the given
     * throwable and its direct cause; since the caller passes getCause(), this covers the reported
     * exception's first and second cause.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private boolean isCauseDeadSystemException(Throwable throwable)
    {
        // DeadSystemException exists only from API 24 (N), so older devices return false before
        // the class is referenced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return false;

        if (getObjectClass(throwable) == DeadSystemException.class)
            return true;

        if (throwable.getCause() != null && getObjectClass(throwable.getCause()) == DeadSystemException.class)
            return true;

        return false;
    }

    private boolean shouldIgnoreReport(Error error)
    {
        // Any report whose manufacturer contains this text is dropped, even one from a logged-in
        // user.
        if (checkDeviceDataForKeyValue(error, "manufacturer", "Batmobile"))
            return true;

        //Reports from logged-in users are always kept.
        if (hasValidUserId())
            return false;

        if (!isJailbroken(error))
            return false;

        return hasSuspiciousBatteryLevel(); //Battery at 0 or 50% (or unreadable) counts as suspicious.
    }

    /**
     * Matching is by substring on the value's toString, so a model of "ABWindsongAOB2" also
     * matches; a missing key gives false.
     */
    private boolean checkDeviceDataForKeyValue(Error error, String key, String value)
    {
        Map deviceData = error.getDeviceData();
        if (deviceData.containsKey(key))
        {
            String deviceValue = deviceData.get(key).toString();
            if (deviceValue.contains(value))
                return true;
        }

        return false;
    }

    private boolean isJailbroken(Error error)
    {
        Map<String, Object> deviceMetaData = error.getDeviceData();
        if (deviceMetaData.containsKey("jailbroken"))
        {
            return (boolean) deviceMetaData.get("jailbroken");
        }

        return false;
    }

    private boolean hasSuspiciousBatteryLevel()
    {
        boolean suspicious = true;
        try
        {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = application.registerReceiver(null, ifilter);
            int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The division is done in integers before conversion to float: level 1 on scale 200
            // gives 100/200 = 0 and counts as suspicious, while 37 on 100 gives 37. A null intent
            // or a zero scale throws, and the catch leaves suspicious true.
            float batteryPercent = batteryLevel * 100 / batteryScale;

            if (batteryPercent != 0 && batteryPercent != 50)
                suspicious = false;
        }
        catch (Exception ignored)
        {
        }

        return suspicious;
    }
}
