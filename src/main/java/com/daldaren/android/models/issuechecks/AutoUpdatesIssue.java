/*
 * Gives every auto-update issue check the same shape. Subclasses report a title, description,
 * category, launch-critical flag, resolution state and click handler, and the list classes in this
 * package filter and count issues through those methods. The constants are the values for
 * getCategory and getResolutionState, and the helpers let a subclass read the device maker, format
 * a feature-needs-setting message, ask for confirmation or open a settings screen without
 * crashing.
 */
package com.daldaren.android.models.issuechecks;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.lordabex.libraries.ContextHelper;

public abstract class AutoUpdatesIssue
{
    public static final int CATEGORY_GEOFENCES = 0;
    public static final int CATEGORY_BEACONS = 1;
    public static final int CATEGORY_NETWORKS = 2;
    public static final int CATEGORY_GENERIC = 3;

    /**
     * AutoUpdatesIssueList reads these values: RESOLVE_REQUIRED makes areCriticalResolved false
     * and is counted by getRequiredCount, and RESOLVE_GONE drops an issue from getCritical.
     */
    public static final int RESOLVE_REQUIRED = 0;
    public static final int RESOLVE_RECOMMENDED = 1;
    public static final int RESOLVE_ALREADY_RESOLVED = 2;
    public static final int RESOLVE_GONE = 3;

    public abstract String getTitle();
    public abstract String getDescription();
    public abstract int getCategory();
    public abstract boolean isAppLaunchCritical();
    public abstract int getResolutionState();
    public abstract View.OnClickListener getOnClickListener(final SIOActivity activity);

    public String getManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public String featureWillNotWorkWithoutSetting(String feature, String setting)
    {
        return ContextHelper.get().getString(R.string.blank_will_not_work, feature, setting);
    }

    public void showEnableDialog(SIOActivity activity, DialogInterface.OnClickListener onClickListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getTitle());
        builder.setMessage(getDescription());
        builder.setCancelable(true);
        builder.setPositiveButton(activity.getString(R.string.enable), onClickListener);
        // Back has a null listener, so it only dismisses the dialog; only Enable runs the caller's
        // listener.
        builder.setNegativeButton(activity.getString(R.string.back), null);
        builder.show();
    }

    public void startActivityWithFallback(SIOActivity activity, Intent intent)
    {
        try
        {
            activity.startActivity(intent);
        }
        catch (Exception e)
        {
            // Any exception from startActivity, such as no app handling the intent, becomes a long
            // toast instead of a crash.
            Toast.makeText(activity, activity.getString(R.string.asu_item_nag), Toast.LENGTH_LONG).show();
        }
    }
}
