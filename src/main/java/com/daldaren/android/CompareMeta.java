/*
 * Decides, after a server response that carries a Meta object, whether the app needs a background
 * refresh. compare first records the out-of-date flag and resets the limbo flags. It then builds a
 * comma-separated expand list by comparing locally stored "lua_" timestamps against the Meta's
 * last_updated_at values. If that list is non-null, or some geofences previously failed to
 * register, it starts CompareMetaUpdateService and passes the list as the "expand" extra.
 */
package com.daldaren.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.bugsnag.android.Bugsnag;
import com.daldaren.android.helpers.LimboHelper;
import com.lordabex.models.Meta;

import java.util.List;

public class CompareMeta {

    public void compare(MyApplication app, Meta meta) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = preferences.edit();

        // Runs before the staleness check, so the out-of-date marker is committed even when no
        // service start follows.
        checkIfOutOfDate(meta.update_available, editor);
        LimboHelper.resetLimboFlags();

        String expand = getExpandString(meta, preferences);
        GeofencesFailedToRegisterBackground failedGeofencesStorage = getGeofencesFailedToRegisterBackground(app);
        // The failed fence list is used here only to decide whether to start the service; the
        // service loads the list again itself.
        List<CompanyFences> failedFences = failedGeofencesStorage.getCompanyFenceObjectsFromIds(failedGeofencesStorage.getMetaFailedListIds());

        // Either reason is enough: a null expand together with failed fences still starts the
        // service, which then only re-registers the fences.
        boolean shouldDoBackgroundService =  (expand != null || !failedFences.isEmpty());
        if (shouldDoBackgroundService) {
            startBackgroundMetaService(app, expand);
        }
    }

    public GeofencesFailedToRegisterBackground getGeofencesFailedToRegisterBackground(Context context) {
        return new GeofencesFailedToRegisterBackground(context);
    }

    public void checkIfOutOfDate(boolean outOfDate, SharedPreferences.Editor editor) {
        if (outOfDate) {
            // remember the version code that was reported as out of date
            editor.putInt("out_of_date_version_code", 115);
            // commit writes synchronously; when outOfDate is false the editor is left untouched
            // and any previously stored value remains.
            editor.commit();
        }
    }

    public void startBackgroundMetaService(MyApplication app, String expand) {
        final Intent metaService = new Intent(app, CompareMetaUpdateService.class);
        metaService.putExtra("expand", expand);
        // From Android O onward a background app has to use startForegroundService, and the
        // service must then call startForeground, which it does in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bugsnag.leaveBreadcrumb("startForegroundService - CompareMeta");
            app.startForegroundService(metaService);
        } else {
            app.startService(metaService);
        }
    }

    /**
     * Returns null rather than an empty string when nothing is stale, because compare and the
     * service both test expand for null.
     */
    public String getExpandString(Meta meta, SharedPreferences preferences) {
        long luaBeacons = preferences.getLong("lua_beacons", 0);
        long luaFavorites = preferences.getLong("lua_favorites", 0);
        long luaFences = preferences.getLong("lua_fences", 0);
        long luaGroups = preferences.getLong("lua_groups", 0);
        long luaSettings = preferences.getLong("lua_settings", 0);
        long luaNetworks = preferences.getLong("lua_networks", 0);
        long luaRoles = preferences.getLong("lua_roles", 0);

        // Example: stored lua_beacons 100 and lua_roles 50 against server values 200 and 50 build
        // "beacons,", which is trimmed to "beacons". Missing keys default to 0, so any positive
        // server timestamp counts as stale.
        String expand = "";
        if (meta != null) {
            boolean beaconsOutOfDate = luaBeacons < meta.last_updated_at.beacons;
            boolean networksOutOfDate = luaNetworks < meta.last_updated_at.networks;
            boolean favoritesOutOfDate = luaFavorites < meta.last_updated_at.favorites;
            boolean fencesOutOfDate = luaFences < meta.last_updated_at.fences;
            boolean groupsOutOfDate = luaGroups < meta.last_updated_at.groups;
            boolean settingsOutOfDate = luaSettings < meta.last_updated_at.settings;
            boolean rolesOutOfDate = luaRoles < meta.last_updated_at.roles;

            if (beaconsOutOfDate) {
                expand += "beacons,";
            }
            if (networksOutOfDate) {
                expand += "networks,";
            }
            if (favoritesOutOfDate) {
                expand += "favorites,";
            }
            if (fencesOutOfDate) {
                expand += "fences,";
            }
            if (groupsOutOfDate) {
                expand += "groups,";
            }
            if (settingsOutOfDate) {
                // A stale settings timestamp requests the "billing" expansion, not "settings".
                expand += "billing,";
            }
            if (rolesOutOfDate) {
                expand += "roles,";
            }
        }

        // Drops the trailing comma. A string with no comma means no category was stale or meta was
        // null, and both cases yield null.
        if (expand.contains(",")) {
            expand = expand.substring(0, expand.length() - 1);
        }else{
            expand = null;
        }

        return expand;
    }
}
