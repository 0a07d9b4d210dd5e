/*
 * Shows snackbars on the activity's root content view and keeps the last one made, so hide can
 * dismiss it.
 */
package com.daldaren.android.helpers;

import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.daldaren.android.SIOActivity;

public class SnackbarHelper {
    SIOActivity activity;
    Snackbar snackbar;

    public SnackbarHelper(SIOActivity activity) {
        this.activity = activity;
    }

    public void show(String text, int length) {
        // length is passed straight to Snackbar.make as its duration; each call replaces the
        // stored snackbar.
        snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, length);
        snackbar.show();
    }

    public void showWithAction(String text, int length, String actionLabel, View.OnClickListener listener) {
        snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, length);
        snackbar.setAction(actionLabel, listener);
        snackbar.show();
    }

    /**
     * Only the most recent snackbar is tracked; nothing happens if none was shown yet or it is no
     * longer visible.
     */
    public void hide() {
        if (snackbar == null) {
            Log.d("SnackbarHelper", "No snackbar to hide");
            return;
        }

        if (!snackbar.isShown())
            return;

        snackbar.dismiss();
    }
}
