/*
 * Manufacturer check that, on tap, shows a dialog instead of launching settings directly. The
 * dialog offers the help article and, when the device can resolve it, a button that opens a
 * battery management screen. That screen is named by an explicit component in a vendor package, so
 * a resolvability test decides whether the resolve button appears. Below API 24 the check is gone;
 * from there on it returns the ManufacturerCheck state.
 */
package com.daldaren.android.issuechecks.generic.manufacturer;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.helpers.IntentURLHelper;
import com.daldaren.android.issuechecks.base.ManufacturerCheck;
import com.lordabex.libraries.ContextHelper;

public class SamsungCheck extends ManufacturerCheck {
    @Override
    public View.OnClickListener getOnClickListener(final SIOActivity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // An explicit component bypasses intent filters, so the launch can only succeed if
                // that exact package and activity are installed.
                intent.setComponent(new ComponentName("com.samsung.android.lool",
                        "com.samsung.android.sm.ui.battery.BatteryActivity"));
                showSamsungAlertDialog(activity, intent);
            }
        };
    }

    private void showSamsungAlertDialog(final SIOActivity activity, final Intent intent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getTitle());
        builder.setMessage(activity.getString(R.string.battery_manager_desc, activity.getString(R.string.battery_manager_samsung)));
        // The learn-more button is always added, so the dialog has a button even when the resolve
        // button is left off.
        builder.setNegativeButton(activity.getString(R.string.tap_here_to_learn_more), getLearnMoreListener(activity));

        // A null result from resolveActivity means no installed activity answers to the component.
        // In that case the dialog shows only the learn-more button.
        if (isIntentResolvable(intent)) {
            builder.setPositiveButton(activity.getString(R.string.resolve), getResolveListener(activity, intent));
        }
        builder.show();
    }

    private DialogInterface.OnClickListener getLearnMoreListener(final SIOActivity activity) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The learn-more button opens this check's help article address in a browser
                // through IntentURLHelper.
                new IntentURLHelper(activity).openURLInWebBrowser(getHelpUrl());
            }
        };
    }

    private DialogInterface.OnClickListener getResolveListener(final SIOActivity activity, final Intent intent) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The resolve button is attached only after the intent resolved. The launch still
                // goes through startActivityWithFallback.
                startActivityWithFallback(activity, intent);
            }
        };
    }

    private boolean isIntentResolvable(Intent intent) {
        // Resolution uses the application context's PackageManager rather than the activity passed
        // to the dialog.
        PackageManager packageManager = ContextHelper.get().getPackageManager();
        return packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    @Override
    public int getResolutionState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return RESOLVE_GONE;
        }
        return super.getResolutionState();
    }

    @Override
    public String getHelpUrl() {
        return "https://docs.example/article/280-samsung-issues";
    }

    @Override
    public String getManufacturerName() {
        return "Samsung";
    }
}
