/*
 * Handles the outcome of a contacts permission request. PermissionResult.resolve() calls
 * onPermissionsGranted, which opens the BulkAddUsers screen, or onPermissionDenied, which shows a
 * long toast saying the permission is required.
 */
package com.daldaren.android.permissions;

import android.content.Intent;
import android.widget.Toast;

import com.daldaren.android.BulkAddUsers;
import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;

public class ContactsPermissionResult extends PermissionResult {

    public ContactsPermissionResult(SIOActivity activity, String[] requestedPermissions, int[] grantResults) {
        super(activity, requestedPermissions, grantResults);
    }

    /**
     * Reached only when at least one result exists and every result was granted.
     */
    protected void onPermissionsGranted() {
        Intent intent = new Intent(activity, BulkAddUsers.class);
        activity.startActivity(intent);
    }

    protected void onPermissionDenied() {
        Toast.makeText(
                activity,
                activity.getString(R.string.contacts_permission_required),
                Toast.LENGTH_LONG
        ).show();
    }
}
