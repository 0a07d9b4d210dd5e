/*
 * Keeps two sets of geofence ids in default shared preferences: fences that failed to register at
 * boot, and fences that failed during meta comparison. It also retries them.
 * registrationFailedOnBoot disables every enabled fence, adds their ids to the boot set and posts
 * a notification that opens the troubleshooting screen. registrationFailedOnMeta only adds the
 * given fences' ids to the meta set. enableFailedFences joins both sets and resolves the ids to
 * fences through MyApplication.lookUpGeofenceById. It then re-registers them through
 * GeofenceRegistration while a progress dialog is shown, and one of the two listeners dismisses
 * it. removeFromLists drops validated ids from both sets, and hasOutOfSyncGeofences looks only at
 * the boot set.
 */
package com.daldaren.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeofencesFailedToRegisterBackground {

    Context context;

    SharedPreferences preferences;
    /**
     * Every setter writes through this one editor and commits synchronously.
     */
    SharedPreferences.Editor editor;

    /**
     * Preference key for the boot-failure id set.
     */
    static String PREF_KEY_BOOT = "background_geofence_registration_failure_list_boot";
    /**
     * Preference key for the meta-comparison failure id set.
     */
    static String PREF_KEY_META = "background_geofence_registration_failure_list_meta";

    public GeofencesFailedToRegisterBackground(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }


    /**
     * Ids missing from a set are ignored, and both sets are rewritten even when nothing was
     * removed.
     */
    public void removeFromLists(List<String> geofenceIdsToValidate) {
        Set<String> bootFailedIds = getBootFailedListIds();
        Set<String> metaFailedIds = getMetaFailedListIds();
        bootFailedIds.removeAll(geofenceIdsToValidate);
        metaFailedIds.removeAll(geofenceIdsToValidate);

        setBootFailedList(bootFailedIds);
        setMetaFailedList(metaFailedIds);
    }




    /**
     * Boot failed list
     */
    public void setBootFailedList(Set<String> failedIds) {
        // The key is removed and committed first, then the given set is written and committed
        // again, so the stored value is replaced as a whole.
        SimpleAmazonLogs.addLog("Boot Complete Failed List Stored - " + failedIds.toString());
        editor.remove(PREF_KEY_BOOT);
        editor.commit();

        editor.putStringSet(PREF_KEY_BOOT, failedIds);
        editor.commit();
    }

    /**
     * Union of stored and new ids; for example, stored {1,2} plus {2,3} stores {1,2,3}.
     */
    public void addToBootFailedList(Set<String> ids) {
        Set<String> failedIds = getBootFailedListIds();
        setBootFailedList(getMergedSet(failedIds, ids));
    }

    /**
     * Gives an empty set when nothing has been stored under the key yet.
     */
    public Set<String> getBootFailedListIds() {
        return preferences.getStringSet(PREF_KEY_BOOT, getEmptyStringSet());
    }

    /**
     * Compare Meta failed list
     */
    public void setMetaFailedList(Set<String> failedIds) {
        SimpleAmazonLogs.addLog("Compare Meta Failed List Stored - " + failedIds.toString());
        editor.remove(PREF_KEY_META);
        editor.commit();

        editor.putStringSet(PREF_KEY_META, failedIds);
        editor.commit();
    }

    public void addToMetaFailedList(Set<String> ids) {
        Set<String> failedIds = getMetaFailedListIds();
        setMetaFailedList(getMergedSet(failedIds, ids));
    }

    public Set<String> getMetaFailedListIds() {
        return preferences.getStringSet(PREF_KEY_META, getEmptyStringSet());
    }

    /**
     * Adds into the first set itself and returns that same instance, so callers that need the
     * original intact must pass a copy.
     */
    public Set<String> getMergedSet(Set<String> original, Set<String> addition) {
        for (String toAdd : addition) {
            if (!original.contains(toAdd)) {
                original.add(toAdd);
            }
        }
        return original;
    }

    /**
     * Ids with no matching fence are dropped, so the list can be shorter than the id set; an empty
     * set gives an empty list.
     */
    public List<CompanyFences> getCompanyFenceObjectsFromIds(Set<String> ids) {
        List<CompanyFences> geofences = new ArrayList<>();
        if (ids.isEmpty()) {
            return geofences;
        }

        for (String id : ids) {
            CompanyFences geofence = MyApplication.lookUpGeofenceById(id);
            if (geofence != null) {
                geofences.add(geofence);
            }
        }
        
        return geofences;
    }


    /**
     * Boot Failure
     */
    public void registrationFailedOnBoot(String errorCode, String tag) {
        Set<String> fenceIds = new HashSet<String>();
        // Only enabled fences are affected; with none, the method returns before logging, storing
        // or notifying.
        List<CompanyFences> userGeofences = CompanyFences.find(CompanyFences.class, "enabled = ?", "1");
        if (userGeofences.isEmpty()) {
            return;
        }
        logErrorDetails(errorCode, tag);

        // Each fence is marked disabled and saved, and its numeric id is stored as a string.
        for (CompanyFences f : userGeofences) {
            fenceIds.add(f.fence_id + "");
            f.enabled = false;
            f.save();
        }

        // The time-derived int serves as notification id, request code and intent action, so each
        // notification gets its own PendingIntent rather than overwriting an earlier one.
        int notificationId = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, AutoUpdatesTroubleshootingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(notificationId + "");

        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        addToBootFailedList(fenceIds);

        NotificationGenerator.showErrorNotification(context, context.getString(R.string.error),
                context.getString(
                        R.string.geofences_background_add_failure,
                        context.getString(R.string.tap_here_to_resolve_this_problem)), pendingIntent, notificationId);
    }

    /**
     * Compare Meta Failure
     */
    public void registrationFailedOnMeta(List<CompanyFences> failedFences, String errorCode, String tag) {
        // Unlike the boot path, the fences' enabled flags are not touched here.
        logErrorDetails(errorCode, tag);
        Set<String> ids = new HashSet<String>();
        for (CompanyFences geofence : failedFences) {
            ids.add(geofence.fence_id + "");
        }
        addToMetaFailedList(ids);
    }

    protected void logErrorDetails(String errorCode, String tag) {
        SimpleAmazonLogs.addLog("Failed to enable Geofences - " + tag + " - ERROR #: " + errorCode );
        Bugsnag.leaveBreadcrumb("Geofence Error Code: "+errorCode);
        // Any code containing "1000" anywhere is reported under its own event name; all others
        // share the "Other" event.
        if (errorCode.contains("1000")) {
            MyApplication.addBugsnagEvent(tag + " - Geofence Enable Failure (1000)", Severity.WARNING);
        } else {
            MyApplication.addBugsnagEvent(tag + " - Geofence Enable Failure (Other)", Severity.WARNING);
        }
    }

    public static boolean hasOutOfSyncGeofences() {
        GeofencesFailedToRegisterBackground unsynced = new GeofencesFailedToRegisterBackground(
                ContextHelper.get());

        // A stored id counts only if it still resolves to a fence, so stale ids alone give false.
        return !unsynced.getCompanyFenceObjectsFromIds(unsynced.getBootFailedListIds()).isEmpty();
    }


    /**
     * Retries boot and meta failures together; for example, boot {1} and meta {2} retry fences 1
     * and 2.
     */
    public void enableFailedFences(final SIOActivity activity) {
        Set<String> bootFailedIds = getBootFailedListIds();
        // Merge into a copy so the boot list itself is left unchanged
        Set<String> allFailedIds = getMergedSet(new HashSet<String>(bootFailedIds), getMetaFailedListIds());
        List<CompanyFences> fences = getCompanyFenceObjectsFromIds(allFailedIds);
        // Nothing to retry means no log entry and no dialog.
        if (fences.isEmpty()) {
            return;
        }
        SimpleAmazonLogs.addLog("GeofencesFailedToRegisterBackground - Attempt to enable previously broken Geofences");
        activity.progressDialogInstance.show();

        // The failure listener gets only the boot ids, so error parsing depends on whether boot
        // failures were part of this retry.
        new GeofenceRegistration(context).enableGeofences(
                fences, 0,
                getFailedGeofencesReRegisterOnSuccessListener(fences, activity),
                getFailedGeofencesReRegisterOnFailureListener(activity, bootFailedIds)
        );
    }

    /**
     * Only the fences' enabled flags change on success; the stored id sets are left as they are.
     */
    private OnSuccessListener getFailedGeofencesReRegisterOnSuccessListener(
            final List<CompanyFences> failedFences,
            final SIOActivity activity
    ) {
        return new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                SimpleAmazonLogs.addLog("Successfully enabled previously broken Geofences");

                for (CompanyFences fence : failedFences) {
                    fence.enabled = true;
                    fence.save();
                }
                activity.progressDialogInstance.dismiss();
            }
        };
    }

    private OnFailureListener getFailedGeofencesReRegisterOnFailureListener(final SIOActivity activity, final Set<String> bootFailedIds) {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                String error = e.getMessage();

                SimpleAmazonLogs.addLog("Failed to enable previously broken Geofences - " + error);
                Bugsnag.leaveBreadcrumb("ERROR = " + error);
                MyApplication.addBugsnagEvent("GeofencesFailedToRegisterBackground - Failed to enable previously broken Geofences", Severity.WARNING);
                // The error is passed to ParseError only when boot failures were among the retried
                // ids; the dialog is dismissed either way.
                if (!bootFailedIds.isEmpty()) {
                    ParseError.parseGeofenceErrorCode(error, activity);
                }
                activity.progressDialogInstance.dismiss();
            }
        };
    }

    /**
     * Stores an empty set under the boot key rather than removing it.
     */
    public void clearBootFailedIdsList() {
        setBootFailedList(getEmptyStringSet());
    }

    /**
     * A new mutable set on each call, so callers can add to it without sharing state.
     */
    private Set<String> getEmptyStringSet() {
        return new HashSet<String>();
    }
}
