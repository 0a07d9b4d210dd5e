/*
 * Base for handling the answer to a runtime permission request. It keeps the activity, the
 * requested permissions and the matching result array for subclasses. resolve() calls
 * onPermissionsGranted only when there is at least one result and every result is
 * PERMISSION_GRANTED; otherwise it calls onPermissionDenied.
 */
package com.daldaren.android.permissions;

import android.content.pm.PackageManager;

import com.daldaren.android.SIOActivity;

abstract class PermissionResult {

    protected SIOActivity activity;
    protected String[] requestedPermissions;
    protected int[] requestResults;

    protected PermissionResult(SIOActivity activity, String[] requestedPermissions, int[] requestResults) {
        this.activity = activity;
        this.requestedPermissions = requestedPermissions;
        this.requestResults = requestResults;
    }

    public void resolve() {
        if (arePermissionsGranted()) {
            onPermissionsGranted();
        } else {
            onPermissionDenied();
        }
    }

    private boolean arePermissionsGranted() {
        // Android delivers an empty result array when the request is interrupted, and this counts
        // as denied.
        if (requestResults.length < 1) {
            return false;
        }
        // The first non-granted entry ends the check; for example, [GRANTED, DENIED] returns false
        // at index 1.
        for (int result : requestResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    protected abstract void onPermissionsGranted();

    protected abstract void onPermissionDenied();
}
