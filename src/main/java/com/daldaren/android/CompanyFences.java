package com.daldaren.android;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.models.Fence;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.List;

/**
 * Local row for one company geofence. fence_id is the server id (Sugar names its column FENCEID,
 * so queries use "fenceId = ?"). A fence is registered with the OS only while enabled.
 */
public class CompanyFences extends SugarRecord {

    public int fence_id;
    public String name;
    public int radius;
    public double lat, lon;
    public String comment_on_entry, comment_on_exit, status_on_entry, status_on_exit;
    public boolean enabled = false;

    // list screens' multiselect state, never stored
    @Ignore
    public boolean isMultiselectChecked = false;

    public CompanyFences() {
    }

    public CompanyFences(Fence fence) {
        fence_id = Integer.parseInt(fence.id);
        name = fence.name;
        radius = fence.radius;
        lat = Double.parseDouble(fence.latitude);
        lon = Double.parseDouble(fence.longitude);
        comment_on_entry = fence.comment_on_entry;
        comment_on_exit = fence.comment_on_exit;
        status_on_entry = fence.status_on_entry;
        status_on_exit = fence.status_on_exit;
    }

    /**
     * Unregisters the fences from the OS; the listeners delete the rows and go on.
     */
    public static void deleteList(List<CompanyFences> fences, OnSuccessListener onSuccess, OnFailureListener onFailure) {
        new GeofenceRegistration(ContextHelper.get()).disableGeofences(fences, onSuccess, onFailure);
    }
}
