package com.daldaren.android;

import android.content.Intent;

import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.daldaren.android.adapters.AsuFeatureListAdapter;
import com.daldaren.android.adapters.GeofenceListAdapter;
import com.lordabex.Callback;
import com.lordabex.models.ListFenceResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Lists the company's geofences from the local store. A tap edits one, the add button starts
 * AddFence, pull-to-refresh syncs with the server, and a long press starts selecting fences to
 * enable or disable together.
 */
public class GeofenceSettings extends AsuListSettingsActivity<CompanyFences> {

    /**
     * Result codes of AddFence and EditGeofenceActivity: the local list changed, or it no longer
     * matches the server. Both differ from RESULT_OK and RESULT_CANCELED.
     */
    static final int GEOFENCE_LIST_MODIFIED_DATA = 100;
    static final int GEOFENCE_LIST_OUT_OF_SYNC = 101;

    public GeofenceSettings() {
        super(CompanyFences.class, R.layout.activity_geofence_settings, R.string.geofences, GEOFENCE_LIST_MODIFIED_DATA, GEOFENCE_LIST_OUT_OF_SYNC);
    }

    @Override
    protected AsuFeatureListAdapter<CompanyFences> createAdapter(ArrayList<CompanyFences> items) {
        return new GeofenceListAdapter(this, items);
    }

    @Override
    public void onRefresh() {
        ((MyApplication) getApplication()).getApi().fencesListAll(new Callback<ListFenceResponse>() {
            @Override
            public void onResponse(Response<ListFenceResponse> response) {
                // Changed enabled fences are registered with the OS again before the rows are stored.
                boolean async = new CompanySettingsStorage(GeofenceSettings.this).storeGeofences_DoesHaveAsyncWork(
                        response.body().fences, response.body().meta.last_updated_at.fences, new CompanySettingsStorage.CompanySaveCallback() {
                            @Override
                            public void complete(boolean success) {
                                refreshComplete();
                            }
                        });
                if (!async) refreshComplete();
            }

            @Override
            public void onFailure(Throwable t) {
                refreshFailed(t);
            }
        });
    }

    @Override
    protected Intent getAddIntent() {
        return new Intent(this, AddFence.class);
    }

    @Override
    protected Intent getEditIntent(CompanyFences fence) {
        return new Intent(this, EditGeofenceActivity.class).putExtra("geofence_id", fence.fence_id);
    }

    @Override
    protected boolean isChecked(CompanyFences fence) {
        return fence.isMultiselectChecked;
    }

    @Override
    protected void setChecked(CompanyFences fence, boolean checked) {
        fence.isMultiselectChecked = checked;
    }

    @Override
    protected void setCheckedEnabled(boolean enabled) {
        List<CompanyFences> checked = getCheckedItems();
        // The OS takes no empty request, and there is nothing to change.
        if (checked.isEmpty()) {
            cancelMultiselect(null);
            return;
        }
        progressDialogInstance.show();
        if (enabled) new GeofenceRegistration(this).enableGeofences(checked, GeofencingRequest.INITIAL_TRIGGER_ENTER, getOnSuccessListener(checked, true), getOnFailureListener());
        else new GeofenceRegistration(this).disableGeofences(checked, getOnSuccessListener(checked, false), getOnFailureListener());
    }

    /**
     * The stored flags change only once the OS has accepted the change.
     */
    protected OnSuccessListener getOnSuccessListener(final List<CompanyFences> checked, final boolean enabled) {
        return new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                for (CompanyFences fence : checked) {
                    fence.enabled = enabled;
                    fence.save();
                }
                progressDialogInstance.dismiss();
                cancelMultiselect(null);
            }
        };
    }

    protected OnFailureListener getOnFailureListener() {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                progressDialogInstance.dismiss();
                ParseError.parseGeofenceErrorCode(e.getMessage(), GeofenceSettings.this);
            }
        };
    }
}
