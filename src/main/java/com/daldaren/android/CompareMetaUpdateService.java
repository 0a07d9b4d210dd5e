/*
 * Foreground service that carries out the refresh CompareMeta requests. onStartCommand first tries
 * to re-enable geofences that previously failed to register. Whichever listener fires then calls
 * getLatestCompanyInformation, which fetches the company with the expand list and saves it through
 * CompanySettingsStorage. Each path shown ends in updateComplete, which clears inProgress and
 * stops the service. While inProgress is set, any further start request returns at once without
 * doing work.
 */
package com.daldaren.android;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lordabex.Callback;
import com.lordabex.models.Company;
import com.lordabex.models.CreateCompanyResponse;
import com.lordabex.models.Meta;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.util.List;

import retrofit2.Response;

public class CompareMetaUpdateService extends Service {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Set in onStartCommand and cleared only in updateComplete, so at most one run is active at a
     * time.
     */
    boolean inProgress = false;

    @Override
    public void onCreate() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // startForeground has to follow startForegroundService promptly. The current time,
        // truncated to int, serves as the notification id.
        startForeground((int) System.currentTimeMillis(), getNotificationBuilder().build());
        Bugsnag.leaveBreadcrumb("startForeground - CompareMeta");
        SimpleAmazonLogs.addLog("Compare Meta Service Created");
        editor = preferences.edit();
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        // Uses the stored company name as the notification title and falls back to the app name
        // when none is stored.
        String contentTitle = preferences.getString("companyName", getString(R.string.app_name_sio));
        String contentText = getString(R.string.compare_meta_notification_text);
        return NotificationGenerator.getForegroundNotification(this, contentTitle, contentText, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (inProgress) {
            // A start that arrives during a run is dropped, so its expand extra is never used; the
            // running pass keeps its own list.
            return START_NOT_STICKY;
        }
        inProgress = true;

        // Can be null when CompareMeta found nothing stale and started the service only because of
        // failed geofences.
        String expand = intent.getStringExtra("expand");
        GeofencesFailedToRegisterBackground failedGeofencesStorage = getGeofencesFailedToRegisterBackground();
        List<CompanyFences> failedFences = failedGeofencesStorage.getCompanyFenceObjectsFromIds(failedGeofencesStorage.getMetaFailedListIds());
        boolean shouldEnableFailedFences = !failedFences.isEmpty();
        if (shouldEnableFailedFences) {
            SimpleAmazonLogs.addLog("Compare Meta - Enable Previously Failed Geofences");
            GeofenceRegistration geofenceRegistration = getGeofenceRegistration();
            OnSuccessListener onSuccessEnableListener = getFailedGeofencesReRegisterOnSuccessListener(failedFences, expand);
            OnFailureListener onFailureEnableListener = getFailedGeofencesReRegisterOnFailureListener(expand);
            // Both listeners go on to the company fetch, so a failed re-registration does not stop
            // the refresh.
            geofenceRegistration.enableGeofences(failedFences, 0, onSuccessEnableListener, onFailureEnableListener);
        } else {
            getLatestCompanyInformation(expand);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // with a null intent.
        return START_NOT_STICKY;
    }

    protected OnSuccessListener getFailedGeofencesReRegisterOnSuccessListener(final List<CompanyFences> failedFences, final String expand) {
        return new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                SimpleAmazonLogs.addLog("Successfully re-enabled broken meta Geofences");
                String message = "Automatically enabling the broken meta Geofences success";
                MyApplication.addBugsnagEvent(message, Severity.INFO);
                for (CompanyFences companyFence : failedFences) {
                    // Fences are marked enabled only after registration has succeeded, and each
                    // fence is saved on its own.
                    companyFence.enabled = true;
                    companyFence.save();
                }
                getLatestCompanyInformation(expand);
            }
        };
    }

    protected OnFailureListener getFailedGeofencesReRegisterOnFailureListener(final String expand) {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                SimpleAmazonLogs.addLog("Failed to automatically re-enable broken meta Geofences");
                Bugsnag.leaveBreadcrumb("ERROR = " + e.getMessage());
                String message = "Automatically enabling the broken meta Geofences failed";
                MyApplication.addBugsnagEvent(message, Severity.WARNING);
                // On failure the fences' enabled flags are left unchanged, and the run continues
                // to the fetch.
                getLatestCompanyInformation(expand);
            }
        };
    }

    protected void getLatestCompanyInformation(String expand) {
        // A null expand means nothing is stale, so the service finishes without making a network
        // call.
        if (expand != null) {
            SimpleAmazonLogs.addLog("Compare Meta - Get Company Information");
            MyApplication app = ((MyApplication) getApplication());
            app.getApi().companyMy(expand, getCompanyCallback());
        } else {
            updateComplete();
        }
    }

    protected GeofenceRegistration getGeofenceRegistration() {
        return new GeofenceRegistration(this);
    }

    public GeofencesFailedToRegisterBackground getGeofencesFailedToRegisterBackground() {
        return new GeofencesFailedToRegisterBackground(this);
    }

    protected Callback<CreateCompanyResponse> getCompanyCallback() {
        return new Callback<CreateCompanyResponse>() {
            @Override
            public void onResponse(Response<CreateCompanyResponse> response) {
                // The response carries both the company and a fresh Meta. The save callback ends
                // the service once storage reports that it is done.
                Meta meta = response.body().meta;
                Company company = response.body().companies;
                CompanySettingsStorage companySettingsStorage = getCompanySettingsStorage();
                CompanySettingsStorage.CompanySaveCallback callback = getCompanySaveCallback();
                companySettingsStorage.save(company, meta, callback);
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed fetch ends the run without a retry.
                updateComplete();
            }
        };
    }

    protected CompanySettingsStorage getCompanySettingsStorage() {
        return new CompanySettingsStorage(this);
    }

    protected CompanySettingsStorage.CompanySaveCallback getCompanySaveCallback() {
        return new CompanySettingsStorage.CompanySaveCallback() {
            @Override
            public void complete(boolean success) {
                SimpleAmazonLogs.addLog("Compare Meta Service Save Success = " + success);
                // Runs whether the save succeeded or not, so the service always stops once saving
                // reports back.
                updateComplete();
            }
        };
    }

    protected void updateComplete() {
        // The flag is cleared before stopSelf, so a start command that arrives later can begin a
        // new run.
        inProgress = false;
        SimpleAmazonLogs.addLog("Compare Meta Service Completed");
        stopSelf();
    }

    @Override
    public void onDestroy() {
        SimpleAmazonLogs.addLog("Compare Meta Service Service Destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only and does not support binding.
        return null;
    }
}
