/*
 * Writes a company's settings from the API into local storage: single values go to the default
 * SharedPreferences, while favorites, networks, beacons and geofences go to record tables, each
 * followed by its last-updated time under a "lua_" key. save runs the stores in a fixed order and
 * then reports through CompanySaveCallback. Networks and beacons are merged by id: matching
 * records are edited, stored records with no match are deleted and new API entries are added. For
 * geofences, enabled stored fences that are gone or have a changed radius or position are first
 * removed from the OS and then registered again, and only the listeners at the end of that chain
 * write the fence table and timestamp and call the callback. A null list skips its section,
 * timestamp included.
 */
package com.daldaren.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.daldaren.android.models.CompanyGroups;
import com.daldaren.android.models.CompanyRoles;
import com.daldaren.android.widgets.UpdateWidgetData;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.models.Beacon;
import com.lordabex.models.Company;
import com.lordabex.models.Favorite;
import com.lordabex.models.Fence;
import com.lordabex.models.Meta;
import com.lordabex.models.Network;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompanySettingsStorage {

    /**
     * One editor is kept for the object's lifetime; each store method commits its own changes.
     */
    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    
    /**
     * Called with true on the synchronous path or after geofences register, and with false when
     * registering geofences fails.
     */
    public interface CompanySaveCallback {
        void complete(boolean success);
    }

    public CompanySettingsStorage(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    /**
     * A null callback is replaced by one that only logs. Meta and its last_updated_at are
     * dereferenced without checks, so they must be present.
     */
    public void save(Company company, Meta meta, CompanySaveCallback complete) {

        if(complete == null) {
            complete = getDefaultCallback();
        }

        storeCompanyData(company, meta.last_updated_at.settings);

        CompanyGroups.updateList(company.groups, meta.last_updated_at.groups);
        storeFavorites(company.favorites, meta.last_updated_at.favorites);

        CompanyRoles.updateList(company.roles, meta.last_updated_at.roles);

        storeNetworks(company.networks, meta.last_updated_at.networks);
        storeBeacons(company.beacons, meta.last_updated_at.beacons);

        MyApplication application = (MyApplication)context.getApplicationContext();
        application.startOrStopScanningForegroundService();
        // When this returns true, the callback is left to the geofence listeners; otherwise it is
        // called at the end of this method.
        boolean async = storeGeofences_DoesHaveAsyncWork(company.fences, meta.last_updated_at.fences, complete);

        if(!async) {
            complete.complete(true);
        }
    }

    private CompanySaveCallback getDefaultCallback() {
        return new CompanySaveCallback() {
            @Override
            public void complete(boolean success) {
                SimpleAmazonLogs.addLog("Company Saved - success = " + success);
            }
        };
    }

    // MARK: Init Stores


    protected void storeCompanyData(Company company, long lua_settings) {

        // The push flag is only written when billing is present; otherwise the earlier stored
        // value stays.
        if(company.billing != null) {
            editor.putBoolean("company_has_push", company.billing.plan.push);
        }
        
        editor.putString("company_id", company.id);
        editor.putString("companyName", company.name);
        editor.putString("badgeSalt", company.badge_salt);
        editor.putBoolean("scheduled_statuses", company.scheduled_statuses);
        editor.putString("default_role_id", company.default_role_id);
        editor.putLong("lua_settings", lua_settings);
        editor.commit();
    }
    
    /**
     * A null list leaves records and timestamp untouched, while an empty list deletes every stored
     * favorite. After saving, the widget is updated, the timestamp committed and observers are
     * given the API list.
     */
    protected void storeFavorites(List<Favorite> apiFavorites, long lua_favorites) {
        if (apiFavorites == null) return;

        CompanyFavorites.deleteAll(CompanyFavorites.class);

        for (int i = 0; i < apiFavorites.size(); i++) {
            CompanyFavorites favorite = buildCompanyFavoriteFromApiObject(apiFavorites.get(i));
            favorite.save();
        }

        UpdateWidgetData.update(context);

        editor.putLong("lua_favorites", lua_favorites);
        editor.commit();

        // The application comes from ContextHelper rather than the context passed to the
        // constructor.
        MyApplication application = (MyApplication)ContextHelper.get();
        application.getObservables().favorites().notify(apiFavorites);
    }

    protected CompanyFavorites buildCompanyFavoriteFromApiObject(Favorite apiFavorite) {
        return new CompanyFavorites(apiFavorite.status, apiFavorite.comment);
    }

    protected void storeNetworks(List<Network> api_networks, long lua_networks) {
        if(api_networks == null) return;

        updateCompanyNetworks(api_networks);

        editor.putLong("lua_networks", lua_networks);
        editor.commit();
    }

    protected void storeBeacons(List<Beacon> api_beacons, long lua_beacons) {
        if(api_beacons == null) return;

        updateCompanyBeacons(api_beacons);

        editor.putLong("lua_beacons", lua_beacons);
        editor.commit();
    }

    // MARK: - Networks

    public void updateCompanyNetworks(List<Network> api_networks) {
        // Merges by id. Example: stored ids 1 and 2 with API ids 2 and 3 edits 2, deletes 1 and
        // adds 3. Matched entries are removed from the caller's api_networks list, so afterwards
        // it holds only the networks that were added.
        List<CompanyNetworks> companyNetworks = CompanyNetworks.listAll(CompanyNetworks.class);

        Iterator<CompanyNetworks> networkIterator = companyNetworks.iterator();
        while (networkIterator.hasNext()){
            CompanyNetworks network = networkIterator.next();
            Iterator<Network> apiNetworksIterator = api_networks.iterator();
            while(apiNetworksIterator.hasNext()) {
                Network apiNetwork = apiNetworksIterator.next();
                // The API id is a string parsed to int; a non-numeric id throws
                // NumberFormatException and stops the merge part way.
                if(network.network_id == Integer.parseInt(apiNetwork.id)) {
                    //If it matches an API network then edit/update it with the new details
                    editNetwork(network, apiNetwork);
                    //Then remove both the api network and the company network, to indicate that the network exists.
                    //The remaining stored networks can be deleted.
                    apiNetworksIterator.remove();
                    networkIterator.remove();
                    // Only the first API entry with a matching id is used for each stored network.
                    break;
                }
            }
        }
        //Now delete all stored networks that didn't match an API network.
        CompanyNetworks.deleteInTx(companyNetworks);
        
        //Now add all the new networks from the API call that didn't have stored entries.
        for(Network api_network : api_networks) {
            addNetwork(api_network);
        }
    }

    public CompanyNetworks constructCompanyNetworkObjectFromApiObject(Network incoming_network) {
        return new CompanyNetworks(incoming_network);
    }

    public void addNetwork(Network incoming_network) {
        CompanyNetworks company_network = constructCompanyNetworkObjectFromApiObject(incoming_network);
        company_network.save();
    }

    /**
     * Overwrites the descriptive and trigger fields but leaves the stored network_id as it was.
     */
    public void editNetwork(CompanyNetworks stored_network, Network incoming_network) {

        stored_network.name = incoming_network.name;
        stored_network.ssid = incoming_network.ssid;
        stored_network.comment_on_entry = incoming_network.comment_on_entry;
        stored_network.comment_on_exit = incoming_network.comment_on_exit;
        stored_network.status_on_entry = incoming_network.status_on_entry;
        stored_network.status_on_exit = incoming_network.status_on_exit;
        stored_network.dwell_time_on_entry = incoming_network.dwell_time_on_entry;
        stored_network.dwell_time_on_exit = incoming_network.dwell_time_on_exit;

        stored_network.save();
    }

    // MARK: - Beacons

    public void updateCompanyBeacons(List<Beacon> api_beacons) {
        List<CompanyBeacons> companyBeacons = CompanyBeacons.listAll(CompanyBeacons.class);

        Iterator<CompanyBeacons> beaconIterator = companyBeacons.iterator();
        while (beaconIterator.hasNext()){
            CompanyBeacons beacon = beaconIterator.next();

            Iterator<Beacon> apiBeaconsIterator = api_beacons.iterator();
            while(apiBeaconsIterator.hasNext()) {
                Beacon apiBeacon = apiBeaconsIterator.next();
                if(beacon.beacon_id == Integer.parseInt(apiBeacon.id)) {
                    //If it matches an API beacon then edit/update it with the new details
                    editBeacon(beacon, apiBeacon);
                    //Then remove both the api beacon and the company beacon, to indicate that the beacon exists.
                    //The remaining stored beacons can be deleted.
                    apiBeaconsIterator.remove();
                    beaconIterator.remove();
                    break;
                }
            }
        }
        //Now delete all stored beacons that didn't match an API beacon.
        CompanyBeacons.deleteInTx(companyBeacons);

        //Now add all the new beacons from the API call that didn't have stored entries.
        for(Beacon api_beacon : api_beacons) {
            addBeacon(api_beacon);
        }
        
    }

    protected CompanyBeacons constructCompanyBeaconObjectFromApiObject(Beacon incoming_beacon) {
        return new CompanyBeacons(incoming_beacon);
    }

    public void addBeacon(Beacon incoming_beacon) {
        CompanyBeacons company_beacon = constructCompanyBeaconObjectFromApiObject(incoming_beacon);
        company_beacon.save();
    }

    public void editBeacon(CompanyBeacons stored_beacon, Beacon incoming_beacon) {
        // The old uuid is copied before being overwritten, because the running scan was started
        // for it and must be stopped by that value.
        String old_uuid = new String(stored_beacon.uuid);

        stored_beacon.name = incoming_beacon.name;
        stored_beacon.uuid = incoming_beacon.uuid;
        stored_beacon.comment_on_entry = incoming_beacon.comment_on_entry;
        stored_beacon.comment_on_exit = incoming_beacon.comment_on_exit;
        stored_beacon.status_on_entry = incoming_beacon.status_on_entry;
        stored_beacon.status_on_exit = incoming_beacon.status_on_exit;
        stored_beacon.dwell_time_on_entry = incoming_beacon.dwell_time_on_entry;
        stored_beacon.dwell_time_on_exit = incoming_beacon.dwell_time_on_exit;

        stored_beacon.save();

        // The comparison ignores case, so a change only in letter case does not restart scanning;
        // disabled beacons are saved but not rescanned.
        boolean uuidHasChanged = !old_uuid.equalsIgnoreCase(incoming_beacon.uuid);
        if(uuidHasChanged && stored_beacon.enabled) {
            // A temporary record holding only the old uuid and the same id is enough to stop the
            // scan started for it.
            CompanyBeacons old_beacon = new CompanyBeacons();
            old_beacon.uuid = old_uuid;
            old_beacon.beacon_id = stored_beacon.beacon_id;

            MyApplication application = (MyApplication)context.getApplicationContext();
            application.getBeaconMonitoringInstance().stopScanForBeacon(old_beacon);
            application.getBeaconMonitoringInstance().startScanForBeacon(stored_beacon);
        }
    }

    // MARK: - Geofences

    protected boolean storeGeofences_DoesHaveAsyncWork(List<Fence> fences, long lua_fences, final CompanySaveCallback complete) {
        // Returns true when OS registration was started and the callback will be called later, and
        // false when everything was written here.
        if (fences == null) return false;

        if(updateGeofencesWithOS(fences, lua_fences, complete)) {
            SimpleAmazonLogs.addLog("Compare Meta - Update Fences with OS");
            return true;
        } else {
            SimpleAmazonLogs.addLog("Compare Meta - No critical changes, don't Update Fences with OS");
            // Synchronous path: stored fences absent from the API list are deleted before the list
            // is added or updated, then the timestamp is written.
            deleteDisabledFences(fences);

            updateCompanyFences(fences);

            editor.putLong("lua_fences", lua_fences);
            editor.commit();

            return false;
        }

    }

    protected CompanyFences constructCompanyFenceFromApiObject(Fence incoming_fence) {
        return new CompanyFences(incoming_fence);
    }

    public void addGeofence(Fence incoming_fence) {
        CompanyFences company_fence = constructCompanyFenceFromApiObject(incoming_fence);
        company_fence.save();
    }

    public void editGeofence(CompanyFences stored_geofence, Fence incoming_geofence) {
        stored_geofence.radius = incoming_geofence.radius;
        stored_geofence.name = incoming_geofence.name;
        stored_geofence.lat = Double.parseDouble(incoming_geofence.latitude);
        stored_geofence.lon = Double.parseDouble(incoming_geofence.longitude);
        stored_geofence.comment_on_entry = incoming_geofence.comment_on_entry;
        stored_geofence.comment_on_exit = incoming_geofence.comment_on_exit;
        stored_geofence.status_on_entry = incoming_geofence.status_on_entry;
        stored_geofence.status_on_exit = incoming_geofence.status_on_exit;

        stored_geofence.save();
    }

    protected Fence findAPIFenceForStoredFence(CompanyFences stored_fence, List<Fence> fences) {
        for (Fence checking_fence : fences) {
            // Matches by parsed id and returns the first hit; null means the stored fence no
            // longer exists on the server.
            if (Integer.parseInt(checking_fence.id) == stored_fence.fence_id) {
                return checking_fence;
            }
        }

        //not found
        return null;
    }

    /**
     * Unlike updateGeofencesWithOS, this checks every stored fence, enabled or not, and deletes
     * each one whose id is absent from the list.
     */
    public void deleteDisabledFences(List<Fence> fences) {

        List<CompanyFences> companyFences = CompanyFences.listAll(CompanyFences.class);
        for (CompanyFences fence : companyFences) {
            Fence api_fence = findAPIFenceForStoredFence(fence, fences);

            if(api_fence == null) {
                fence.delete();
            }

        }
    }

    public void updateCompanyFences(List<Fence> fences) {
        List<CompanyFences> companyFences;
        for (Fence fence : fences) {
            // The id is used as a string argument to the "fenceId" column; when several records
            // match, only the first is edited.
            companyFences = CompanyFences.find(CompanyFences.class, "fenceId = ?", "" + fence.id);

            if (companyFences.size() == 0) {
                addGeofence(fence);
                continue;
            }

            // Values come from the API fence, so geometry copied onto the enabled records earlier
            // is saved here as well.
            editGeofence(companyFences.get(0), fence);
        }
    }

    // MARK: Geofence with Android

    protected boolean hasGeofenceBeenCriticallyChanged(CompanyFences stored_fence, Fence incoming_fence) {

        // Only radius and position count as critical; a change of name, comment or status alone
        // does not trigger OS registration. Coordinates are compared as exact doubles.
        if(stored_fence.radius != incoming_fence.radius) {
            return true;
        }

        if(stored_fence.lat != Double.parseDouble(incoming_fence.latitude)) {
            return true;
        }

        if(stored_fence.lon != Double.parseDouble(incoming_fence.longitude)) {
            return true;
        }

        return false;
    }
    
    protected boolean updateGeofencesWithOS(List<Fence> apiFences, long lua_fences, final CompanySaveCallback complete) {
        // Only enabled fences are registered with the OS, so only they can need disabling or
        // registering again.
        List<CompanyFences> enabled_fences = CompanyFences.find(CompanyFences.class, "enabled = ?", "1");

        List<CompanyFences> enabledFencesToUpdate = new ArrayList<CompanyFences>();
        List<CompanyFences> disabledFencesToUpdate = new ArrayList<CompanyFences>();

        for(CompanyFences stored_fence : enabled_fences) {
            Fence api_fence = findAPIFenceForStoredFence(stored_fence, apiFences);

            if(api_fence == null) {
                disabledFencesToUpdate.add(stored_fence);
                continue;
            }

            // While force_geofence_os_update is true, every enabled fence still on the server is
            // registered again; the flag is cleared only by the enable listeners.
            boolean forceUpdate = preferences.getBoolean("force_geofence_os_update", false);
            if(hasGeofenceBeenCriticallyChanged(stored_fence, api_fence) || forceUpdate) {
                // The new geometry is set on the in-memory record, not saved, so registration uses
                // the new values.
                stored_fence.radius = api_fence.radius;
                stored_fence.lat = Double.parseDouble(api_fence.latitude);
                stored_fence.lon = Double.parseDouble(api_fence.longitude);

                enabledFencesToUpdate.add(stored_fence);
            }
        }

        boolean anyFencesNeedUpdating = doAnyFencesNeedToBeUpdatedOrDeleted(
                disabledFencesToUpdate.size(),
                enabledFencesToUpdate.size()
        );

        if(anyFencesNeedUpdating) {
            // Removal comes first; both its success and failure listeners go on to delete stale
            // records and register the changed fences, so a failed removal does not stop
            // registration.
            CompanyFences.deleteList(
                disabledFencesToUpdate,
                getDisableSuccessListener(complete, enabledFencesToUpdate, apiFences, lua_fences),
                getDisableFailureListener(complete, enabledFencesToUpdate, apiFences, lua_fences)
            );
        } else {
            // Nothing is registered, so the caller writes the fences synchronously.
            return false;
        }

        return true;
    }

    protected OnSuccessListener getEnableSuccessListener(final CompanySaveCallback complete, final List<Fence> api_fences, final long last_updated_at) {
        return new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                SimpleAmazonLogs.addLog("Update Geofences with OS Success");

                updateCompanyFences(api_fences);

                // Written only after registration succeeds, so an interrupted chain leaves the
                // older timestamp in place.
                editor.putLong("lua_fences", last_updated_at);
                editor.putBoolean("force_geofence_os_update", false);
                editor.commit();

                complete.complete(true);
            }
        };
    }

    protected OnFailureListener getEnableFailureListener(final CompanySaveCallback complete, final List<Fence> api_fences, final long last_updated_at, final List<CompanyFences> enabledFencesToUpdate) {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // On failure the table and timestamp are still written and the force flag cleared,
                // then the failed fences are handed on with the error and the callback gets false.
                updateCompanyFences(api_fences);

                editor.putLong("lua_fences", last_updated_at);
                editor.putBoolean("force_geofence_os_update", false);
                editor.commit();

                getGeofencesFailedToRegisterBackground().registrationFailedOnMeta(enabledFencesToUpdate, e.getMessage(), "Compare Meta");

                complete.complete(false);
            }
        };
    }

    protected GeofencesFailedToRegisterBackground getGeofencesFailedToRegisterBackground() {
        return new GeofencesFailedToRegisterBackground(context);
    }

    protected OnSuccessListener getDisableSuccessListener(final CompanySaveCallback complete, final List<CompanyFences> enabledFencesToUpdate, final List<Fence> api_fences, final long last_updated_at) {
        return new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                SimpleAmazonLogs.addLog("Disable Geofences with OS Success");

                // Runs only after the OS removal finished, so stored records are deleted after
                // they are unregistered.
                deleteDisabledFences(api_fences);

                GeofenceRegistration geofenceRegistration = new GeofenceRegistration(context);
                geofenceRegistration.enableGeofences(enabledFencesToUpdate, 0, getEnableSuccessListener(complete, api_fences, last_updated_at), getEnableFailureListener(complete, api_fences, last_updated_at, enabledFencesToUpdate));
            }
        };
    }

    protected OnFailureListener getDisableFailureListener(final CompanySaveCallback complete, final List<CompanyFences> enabledFencesToUpdate, final List<Fence> api_fences, final long last_updated_at) {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The failure is logged and reported, then the same steps as the success path run.
                SimpleAmazonLogs.addLog("Disable Geofences with OS Failed - " + e.getMessage());

                Bugsnag.leaveBreadcrumb("ERROR: " + e.getMessage());
                MyApplication.addBugsnagEvent("Compare Meta - Geofence Disable Failure", Severity.WARNING);

                deleteDisabledFences(api_fences);

                GeofenceRegistration geofenceRegistration = new GeofenceRegistration(context);
                geofenceRegistration.enableGeofences(enabledFencesToUpdate, 0, getEnableSuccessListener(complete, api_fences, last_updated_at), getEnableFailureListener(complete, api_fences, last_updated_at, enabledFencesToUpdate));
            }
        };
    }

    /**
     * Example: (0, 0) gives false, while (1, 0) or (0, 3) gives true.
     */
    public boolean doAnyFencesNeedToBeUpdatedOrDeleted(int disable_count, int enable_count) {
        return disable_count != 0 || enable_count != 0;
    }

}
