package com.daldaren.android;

import android.app.Activity;
import android.content.Intent;

import androidx.work.WorkManager;

import com.bugsnag.android.Bugsnag;
import com.daldaren.android.models.CurrentDevice;
import com.daldaren.android.widgets.UpdateWidgetData;
import com.lordabex.Callback;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import retrofit2.Response;

/**
 * Ends the session on the server, in the OS, in local storage and in background work.
 */
public class PerformLogout {



    public void logout() {

        SimpleAmazonLogs.addLog("USER LOGOUT");
        Bugsnag.leaveBreadcrumb("USER LOGOUT");

        // The device delete and the token revoke read the stored device id and access token. They
        // must run before removeAllStoredData clears preferences, or they would send empty values.
        // The revoke waits for the delete's answer, so the delete never meets a revoked token.
        removeDeviceFromServer();
        disableAutomaticStatusUpdatesWithOS(new AutomaticUpdatesManager(ContextHelper.get()));
        removeAllStoredData();
        stopAllBackgroundWorkAndServices();

        // The widget is refreshed last so it shows the cleared state.
        UpdateWidgetData.update(ContextHelper.get());

    }

    protected void removeDeviceFromServer() {

        String deviceID = CurrentDevice.getId();

        // An empty id means no device is registered, so there is nothing to delete.
        if (deviceID.isEmpty()) {
            revokeUserTokensFromServer(PreferenceHelper.get("accessToken", ""));
            return;
        }
        ((MyApplication) ContextHelper.get()).getApi().devicesDelete(deviceID, getDeleteDeviceCallback(PreferenceHelper.get("accessToken", "")));

    }

    /**
     * The result is only logged. Logout goes on whether or not the delete succeeds, and the
     * tokens are revoked either way.
     */
    protected Callback<Object> getDeleteDeviceCallback(final String accessToken) {

        return new Callback<Object>() {
            @Override
            public void onResponse(Response<Object> response) {
                SimpleAmazonLogs.addLog("Device Delete Success=" + response.isSuccessful());
                revokeUserTokensFromServer(accessToken);
            }

            @Override
            public void onFailure(Throwable t) {
                SimpleAmazonLogs.addLog("Failed to delete device - " + t.getMessage());
                revokeUserTokensFromServer(accessToken);
            }
        };
    }

    protected void disableAutomaticStatusUpdatesWithOS(AutomaticUpdatesManager manager) {
        manager.disableAutomaticStatusUpdates(false);
    }


    /**
     * An empty string is sent when no token was stored.
     */
    protected void revokeUserTokensFromServer(String accessToken) {

        ((MyApplication) ContextHelper.get()).getApi().revokeTokens(accessToken);
    }



    public void removeAllStoredData() {

        MyApplication.clearStoredDataTables();


        PreferenceHelper.clear();
        // This must follow clear(), which would otherwise erase the flags it writes.
        saveMigrationFlagStates();
    }


    /**
     * Stores the migration flags again after all preferences have been cleared
     */
    protected void saveMigrationFlagStates() {

        PreferenceHelper.put("reset_settings_for_company_id_limbo", false);
        PreferenceHelper.put("reset_settings_for_asu_events", false);
        PreferenceHelper.put("reset_fences_for_asu_events", false);
        PreferenceHelper.put("reset_user_for_roles", false);
    }


    /**
     * Disables automatic debug uploads, stops the automatic update service and starts or stops
     * the scanning foreground service
     */
    protected void stopAllBackgroundWorkAndServices() {

        DebugInfo.disableAutomaticUploads(WorkManager.getInstance(ContextHelper.get()));

        Bugsnag.leaveBreadcrumb("stopService() called on Logout");
        Intent intent = new Intent(ContextHelper.get(), AutomaticUpdateEventService.class);
        ContextHelper.get().stopService(intent);

        ((MyApplication)ContextHelper.get()).startOrStopScanningForegroundService();

    }


    /**
     * Clears the app stack and goes back to the login/main screen
     */
    public Intent getLoginScreenIntent(Activity activity) {

        Intent intent = new Intent(activity, MainActivity.class);
        // Clearing the task drops every screen behind the login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

}
