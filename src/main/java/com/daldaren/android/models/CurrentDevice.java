/*
 * Keeps the app's push device record in preferences and brings it in line with the server. find
 * reads the stored device, or a new one with os "android" when no device id is saved, then asks
 * Firebase for the instance-ID token and compares tokens. The server is called only when the
 * tokens differ, or when the token lookup fails for a device without an id. The server then
 * creates or updates the device, and the returned record is cached. Results reaching the caller
 * are 1, 3, 4 or 5.
 */
package com.daldaren.android.models;

import android.content.Context;

import com.bugsnag.android.Severity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.daldaren.android.MyApplication;
import com.daldaren.android.TriggeredUpdateQueueHelper;
import com.lordabex.Callback;
import com.lordabex.models.AutomaticUpdateEvent;
import com.lordabex.models.CreateDeviceResponse;
import com.lordabex.models.Device;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Response;

public class CurrentDevice {
    /**
     * Created lazily by getInstance. It has no fields of its own, so all device state lives in
     * preferences.
     */
    static CurrentDevice instance;
    /**
     * Result codes passed to CurrentDeviceCallback.onReady. RESULT_TOKEN_OUT_OF_SYNC stays private
     * because getTokenCallback always turns it into a server call, which reports
     * RESULT_SUCCESS_API or RESULT_FAILURE_API.
     */
    public static int RESULT_GENERIC_TOKEN_FAILURE = 1;
    private static int RESULT_TOKEN_OUT_OF_SYNC = 2;
    public static int RESULT_SUCCESS_API = 3;
    public static int RESULT_FAILURE_API = 4;
    public static int RESULT_TOKEN_IN_SYNC = 5;

    private CurrentDevice(){}

    private static CurrentDevice getInstance() {
        if (instance == null) {
            instance = new CurrentDevice();
        }
        return instance;
    }

    public static void find(Context context, CurrentDeviceCallback callback) {
        getInstance().findOrCreate(context, callback);
    }

    /**
     * Variant of find whose callback only logs the result code.
     */
    public static void sync(Context context) {
        CurrentDevice.find(context, new CurrentDeviceCallback() {
            @Override
            public void onReady(Device currentDevice, int result) {
                SimpleAmazonLogs.addLog("Device Sync Callback - " + result);
            }
        });
    }

    public static void save(Device currentDevice) {
        getInstance().saveToPreferences(currentDevice);
    }

    private void findOrCreate(Context context, CurrentDeviceCallback callback) {
        checkFirebaseForUpdatedToken(getFromPreferences(), getTokenCallback(context, callback));
    }

    private CurrentDeviceCallback getTokenCallback(final Context context, final CurrentDeviceCallback callback) {
        return new CurrentDeviceCallback() {
            @Override
            public void onReady(Device currentDevice, int result) {
                if (result == RESULT_TOKEN_OUT_OF_SYNC) {
                    SimpleAmazonLogs.addLog("Device has changes for the server");
                    // A device with no id is sent whole to be created. An existing one is sent
                    // under its stored id with only its token and status-notification flag, via
                    // getTrimmedDeviceForTokenUpdate.
                    if (currentDevice.id == null) {
                        ((MyApplication) context.getApplicationContext()).getApi().devicesCreate(currentDevice, getApiCallback(callback, context));
                    } else {
                        ((MyApplication) context.getApplicationContext()).getApi().devicesUpdate(currentDevice.id, getTrimmedDeviceForTokenUpdate(currentDevice), getApiCallback(callback, context));
                    }
                } else {
                    SimpleAmazonLogs.addLog("Device has no changes for the server - #" + result);
                    callback.onReady(currentDevice, result);
                }
            }
        };
    }

    private Device getTrimmedDeviceForTokenUpdate(Device currentDevice) {
        Device d = new Device();
        d.token = currentDevice.token;
        d.deliver_status_notifications = currentDevice.deliver_status_notifications;
        return d;
    }

    private Callback<CreateDeviceResponse> getApiCallback(final CurrentDeviceCallback callback, final Context context) {
        return new Callback<CreateDeviceResponse>() {
            @Override
            public void onResponse(Response<CreateDeviceResponse> response) {
                SimpleAmazonLogs.addLog("CurrentDevice API Success");
                // The server's copy replaces the local one. Queued automatic update events are
                // stamped with the returned id and saved before the device itself is cached.
                Device currentDevice = response.body().devices;
                applyNewDeviceIdToEventsInQueue(context, currentDevice.id);
                saveToPreferences(currentDevice);
                callback.onReady(currentDevice, RESULT_SUCCESS_API);
            }

            @Override
            public void onFailure(Throwable t) {
                SimpleAmazonLogs.addLog("CurrentDevice API Failure");
                // The caller gets the device as stored before this sync, so a token fetched from
                // Firebase in this run is not included.
                callback.onReady(getFromPreferences(), RESULT_FAILURE_API);
            }
        };
    }

    private void applyNewDeviceIdToEventsInQueue(Context context, String newDeviceId) {
        SimpleAmazonLogs.addLog("Apply device id to items in queue");
        TriggeredUpdateQueueHelper helper = new TriggeredUpdateQueueHelper(context);
        // Rewrites the device id on every event in the static queue, then persists the queue
        // through the helper.
        for (AutomaticUpdateEvent e : TriggeredUpdateQueueHelper.triggeredUpdateQueue) {
            e.device_id = newDeviceId;
        }
        helper.saveQueue();
    }

    private void checkFirebaseForUpdatedToken(Device localDevice, CurrentDeviceCallback callback) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(getFirebaseTokenListener(localDevice, callback));
    }

    private OnCompleteListener<InstanceIdResult> getFirebaseTokenListener(final Device localDevice, final CurrentDeviceCallback callback) {
        return new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    String token = task.getResult().getToken();
                    updateTokenIfNeeded(localDevice, token, callback);
                } else {
                    String error = task.getException().getMessage();
                    SimpleAmazonLogs.addLog("Firebase Token Issue - " + error);
                    MyApplication.addBugsnagEvent("Firebase Token Issue - " + error, Severity.WARNING);
                    callback.onReady(localDevice, (localDevice.id == null) ? RESULT_TOKEN_OUT_OF_SYNC : RESULT_GENERIC_TOKEN_FAILURE); // A null id means the device does not exist on the server yet and still has to be created. Otherwise the cached device is passed on.
                }
            }
        };
    }

    private void updateTokenIfNeeded(Device localDevice, String token, CurrentDeviceCallback callback) {
        // A null token always counts as out of sync. On a mismatch, the new token and the
        // "notifications" preference (default true) are copied onto the device before it is sent.
        if (localDevice.token != null && localDevice.token.equals(token)) {
            SimpleAmazonLogs.addLog("Token retrieved - already in sync, no device update needed");
            callback.onReady(localDevice, RESULT_TOKEN_IN_SYNC);
        } else {
            SimpleAmazonLogs.addLog("Token retrieved - out of sync, device needs to be updated");
            localDevice.token = token;
            localDevice.deliver_status_notifications = PreferenceHelper.get("notifications", true);
            callback.onReady(localDevice, RESULT_TOKEN_OUT_OF_SYNC);
        }
    }

    private void saveToPreferences(Device d) {
        // Writes every field that getLocal reads back. follow_users is stored as a JSON array
        // string, so [3, 7] becomes "[3,7]", and the active time goes to its own keys through
        // CurrentActiveTime.
        CurrentActiveTime.save(d.active_time);
        PreferenceHelper.put("following", new Gson().toJson(d.follow_users));
        PreferenceHelper.put("follow_all", d.follow_everyone);
        PreferenceHelper.put("device_id", d.id);
        PreferenceHelper.put("reminders_enabled", d.on_reminder);
        PreferenceHelper.put("notifications", d.deliver_status_notifications);
        PreferenceHelper.put("regid", d.token, String.class);
        PreferenceHelper.put("push", d.notifications_enabled);
    }

    private Device getFromPreferences() {
        // An empty stored id, which is the default when none was saved, means no device is cached
        // yet, so a bare device is returned instead of stored defaults.
        if (getId().isEmpty()) {
            return getNewDevice();
        } else {
            return getLocal();
        }
    }

    private Device getNewDevice() {
        Device d = new Device();
        d.os = "android";
        return d;
    }

    public static String getId() {
        return PreferenceHelper.get("device_id", "");
    }

    public static Device getLocal() {
        Device d = new Device();
        d.active_time = CurrentActiveTime.get();
        // The follow list defaults to "[]", giving an empty list. Wrapping it in an ArrayList
        // gives a resizable copy of the fixed-size Arrays.asList view.
        d.follow_users = new ArrayList<>(Arrays.asList(new Gson().fromJson(PreferenceHelper.get("following", "[]"), Integer[].class)));
        d.follow_everyone = PreferenceHelper.get("follow_all", false);
        d.id = getId();
        d.on_reminder = PreferenceHelper.get("reminders_enabled", true);
        d.deliver_status_notifications = PreferenceHelper.get("notifications", true);
        d.notifications_enabled = PreferenceHelper.get("push", false);
        d.token = PreferenceHelper.get("regid", "");
        return d;
    }

    public static void delete() {
        // Removes the same keys that saveToPreferences writes, active-time keys included. After
        // this, getId returns "" and the next find starts from a new device.
        CurrentActiveTime.delete();
        PreferenceHelper.remove("following");
        PreferenceHelper.remove("follow_all");
        PreferenceHelper.remove("device_id");
        PreferenceHelper.remove("reminders_enabled");
        PreferenceHelper.remove("notifications");
        PreferenceHelper.remove("regid");
        PreferenceHelper.remove("push");
    }

    public interface CurrentDeviceCallback {
        void onReady(Device currentDevice, int result);
    }
}
