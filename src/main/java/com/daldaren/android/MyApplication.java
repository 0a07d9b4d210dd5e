package com.daldaren.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.daldaren.android.constants.PreferenceConstants;
import com.daldaren.android.helpers.AppExitReasonHelper;
import com.daldaren.android.models.CompanyGroups;
import com.daldaren.android.observables.SioObservables;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.lordabex.ApiLogListener;
import com.lordabex.CallAPI;
import com.lordabex.GetListener;
import com.lordabex.SetListener;
import com.lordabex.libraries.BugsnagHelper;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;
import com.orm.SugarContext;
import com.orm.SugarRecord;

import java.util.List;

/**
 * The process-wide state: the shared API client, the observables, the beacon monitoring and the
 * start-up work (ORM, crash reports, Firebase, log uploads, migrations).
 */
public class MyApplication extends Application implements androidx.work.Configuration.Provider {

    // OAuth client of this app; the same pair goes to the client-credentials grant.
    public String applicationID = "daldaren-android";
    public String secret = "daldaren-android-secret";

    static final String VERSION = "9.9.5";
    // No key and no production build exist here; reports are only sent in the "production" stage.
    static final String BUGSNAG_API_KEY = "00000000000000000000000000000000";
    static final String RELEASE_STAGE = "development";

    private CallAPI api;
    private SioObservables observables;
    private BeaconMonitoringInstance beaconMonitoringInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHelper.set(this);
        SugarContext.init(this);
        initBugsnag();
        initFirebase();
        api = buildApi();

        AppExitReasonHelper.addLastExitLog(this);
        runMigrations();
        if (PreferenceHelper.get(PreferenceConstants.SEND_LOGS_AUTOMATICALLY, false))
            DebugInfo.enableAutomaticUploads(WorkManager.getInstance(this));
        // Monitoring survives a process restart only if the regions are registered again here.
        if (areAnyBeaconsEnabled())
            getBeaconMonitoringInstance();
    }

    private void initBugsnag() {
        new BugsnagHelper(this) {
            @Override
            public String getCurrentUserId() {
                CurrentUser user = CurrentUser.first(CurrentUser.class);
                return user == null ? null : user.user_id;
            }
        }.init(BUGSNAG_API_KEY);
        Bugsnag.setReleaseStage(RELEASE_STAGE);
    }

    private void initFirebase() {
        if (!FirebaseApp.getApps(this).isEmpty())
            return;
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId("1:000000000000:android:0000000000000000")
                .setApiKey("placeholder-api-key")
                .setProjectId("daldaren-placeholder")
                .setGcmSenderId("000000000000")
                .build();
        FirebaseApp.initializeApp(this, options);
    }

    /**
     * The server comes from the system property daldaren.server_url (the start and the tests point
     * it at the stand-in server), else from the server_url resource.
     */
    private CallAPI buildApi() {
        String url = System.getProperty("daldaren.server_url");
        if (url != null)
            SimpleAmazonLogs.setAmazonEndpoint(url);
        else
            url = getString(R.string.server_url);
        if (!url.endsWith("/"))
            url += "/";

        GetListener tokens = new GetListener() {
            @Override
            public String accessToken() {
                return PreferenceHelper.get(PreferenceConstants.ACCESS_TOKEN, "");
            }

            @Override
            public String refreshToken() {
                return PreferenceHelper.get(PreferenceConstants.REFRESH_TOKEN, "");
            }
        };
        SetListener store = new SetListener() {
            @Override
            public void tokensHaveChanged(String access_token, String refresh_token) {
                PreferenceHelper.put(PreferenceConstants.ACCESS_TOKEN, access_token);
                PreferenceHelper.put(PreferenceConstants.REFRESH_TOKEN, refresh_token);
            }
        };
        ApiLogListener log = new ApiLogListener() {
            @Override
            public void apiRequested(String line) {
                SimpleAmazonLogs.addLog(line);
            }
        };
        String userAgent = "daldaren-android/" + VERSION + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        return new CallAPI(applicationID, secret, url, tokens, store, log, VERSION, userAgent, false);
    }

    /**
     * A flag that is absent or true means its one-time reset has not run yet: the section's
     * last-updated time is dropped, so the next meta check fetches it again.
     */
    private void runMigrations() {
        migrate(PreferenceConstants.MIGRATION_COMPANY_ID, "lua_settings");
        migrate(PreferenceConstants.MIGRATION_SETTINGS_ASU_EVENTS, "lua_settings");
        migrate(PreferenceConstants.MIGRATION_FENCES_ASU_EVENTS, "lua_fences");
        migrate(PreferenceConstants.MIGRATION_USER_FOR_ROLES, PreferenceConstants.LAST_UPDATED_AT_ROLES);
    }

    private void migrate(String flag, String lastUpdatedKey) {
        if (!PreferenceHelper.get(flag, true))
            return;
        PreferenceHelper.remove(lastUpdatedKey);
        PreferenceHelper.put(flag, false);
    }

    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    public CallAPI getApi() {
        return api;
    }

    public SioObservables getObservables() {
        if (observables == null)
            observables = new SioObservables();
        return observables;
    }

    public BeaconMonitoringInstance getBeaconMonitoringInstance() {
        if (beaconMonitoringInstance == null)
            beaconMonitoringInstance = new BeaconMonitoringInstance(this);
        return beaconMonitoringInstance;
    }

    /**
     * From Android 8 the Wi-Fi receiver only hears network changes while the foreground service
     * runs, so it runs exactly while networks are enabled. Beacons scan in AltBeacon's own service.
     */
    public void startOrStopScanningForegroundService() {
        Intent intent = new Intent(this, ForegroundServiceOreo.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && areAnyNetworksEnabled())
            ContextCompat.startForegroundService(this, intent);
        else
            stopService(intent);
    }

    public void notifyApplicationOfBeaconChanges() {
        startOrStopScanningForegroundService();
    }

    public void notifyApplicationOfNetworkChanges() {
        startOrStopScanningForegroundService();
    }

    public boolean areAnyGeofencesEnabled() {
        return SugarRecord.count(CompanyFences.class, "enabled = ?", new String[]{"1"}) > 0;
    }

    public boolean areAnyBeaconsEnabled() {
        return SugarRecord.count(CompanyBeacons.class, "enabled = ?", new String[]{"1"}) > 0;
    }

    public boolean areAnyNetworksEnabled() {
        return SugarRecord.count(CompanyNetworks.class, "enabled = ?", new String[]{"1"}) > 0;
    }

    /**
     * Throws when no user is stored.
     */
    public static CurrentUser getCurrentUser() {
        return CurrentUser.listAll(CurrentUser.class).get(0);
    }

    /**
     * Signed in means both tokens are stored (longer than 4 characters, as the widgets check).
     */
    public static boolean isUserLoggedIn(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PreferenceConstants.ACCESS_TOKEN, "").length() > 4
                && prefs.getString(PreferenceConstants.REFRESH_TOKEN, "").length() > 4;
    }

    public static CompanyFences lookUpGeofenceById(String id) {
        return first(CompanyFences.find(CompanyFences.class, "fenceId = ?", id));
    }

    public static CompanyBeacons lookUpBeaconById(String id) {
        return first(CompanyBeacons.find(CompanyBeacons.class, "beaconId = ?", id));
    }

    public static CompanyNetworks lookUpNetworkById(String id) {
        return first(CompanyNetworks.find(CompanyNetworks.class, "networkId = ?", id));
    }

    private static <T> T first(List<T> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static void addBugsnagEvent(String event, Severity severity) {
        Bugsnag.notify(new Exception(event), severity);
    }

    public static void clearStoredDataTables() {
        SugarRecord.deleteAll(CurrentUser.class);
        SugarRecord.deleteAll(UserStatus.class);
        SugarRecord.deleteAll(CompanyGroups.class);
        SugarRecord.deleteAll(CompanyFavorites.class);
        SugarRecord.deleteAll(CompanyFences.class);
        SugarRecord.deleteAll(CompanyBeacons.class);
        SugarRecord.deleteAll(CompanyNetworks.class);
    }
}
