/*
 * Wraps one reusable, non-cancelable progress dialog for an activity. show creates the dialog on
 * its first call and redisplays it afterwards, and dismiss hides it if it exists.
 */
package com.daldaren.android;

import android.app.ProgressDialog;

public class ProgressDialogInstance {
    SIOActivity activity;
    ProgressDialog progressDialog;

    public ProgressDialogInstance(SIOActivity activity) {
        this.activity = activity;
    }

    public void show() {
        // Nothing is shown for a null or finishing activity.
        if(activity == null || activity.isFinishing()) return;

        if (progressDialog == null) {
            progressDialog = showNewProgressDialog();
        } else {
            progressDialog.show();
        }
    }

    public void dismiss() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
    }

    private ProgressDialog showNewProgressDialog() {
        // Title and message are null because the custom progress layout replaces the content; the
        // transparent window background leaves only that layout visible.
        ProgressDialog dialog = ProgressDialog.show(activity, null, null);
        dialog.setContentView(R.layout.progress);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }
}
