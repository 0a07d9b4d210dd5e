/*
 * Robolectric tests that drive the three trigger lists (geofences, beacons and Wi-Fi networks)
 * through their activities as a user would. Each test checks the row the list shows and also the
 * company's triggers held by the test server's model. Each test signs in a new admin, so every
 * list starts empty and row 0 is the trigger just made. Screens are chained by taking the intent
 * one activity started, building the next activity from it, and handing its result code back with
 * receiveResult. API replies arrive asynchronously, so the tests poll with waitFor instead of
 * asserting at once.
 */
package com.daldaren.android;

import android.content.Intent;
import android.location.Location;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;
import com.lordabex.Callback;
import com.lordabex.models.Beacon;
import com.lordabex.models.CreateBeaconResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import retrofit2.Response;

import static com.daldaren.android.AutomaticUpdateTestSupport.rowText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering the shadow here makes every FusedLocationProviderClient in this class's tests answer
 * with the fixed location below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutomaticUpdateListsTest.ShadowFusedLocationProviderClient.class)
public class AutomaticUpdateListsTest extends StandInServerTestBase {

    /** Play services' part: the fused provider knows the device's last location. */
    @Implements(FusedLocationProviderClient.class)
    public static class ShadowFusedLocationProviderClient {
        @Implementation
        protected Task<Location> getLastLocation() {
            // The returned Task is already complete, so callers of getLastLocation get this
            // location without any real provider; the geofence test asserts its latitude, 44.5, on
            // the server.
            Location location = new Location("fused");
            location.setLatitude(44.5);
            location.setLongitude(-89.5);
            return Tasks.forResult(location);
        }
    }

    @Test
    public void addGeofenceAtTheCurrentLocationListsItAndTheServerHoldsIt() {
        String admin = AppTestSupport.signInNewAdmin();
        GeofenceSettings settings = Robolectric.buildActivity(GeofenceSettings.class).setup().get();

        settings.findViewById(R.id.add).performClick();
        Intent toAddFence = shadowOf(settings).getNextStartedActivity();
        AddFence addFence = Robolectric.buildActivity(AddFence.class, toAddFence).setup().get();
        // Passing null stands in for the tapped view. The map screen starts only after the
        // location task is handled, hence the wait; peek leaves the intent queued for
        // getNextStartedActivity below.
        addFence.pressCurrentLocation(null);
        AppTestSupport.waitFor(() -> shadowOf(addFence).peekNextStartedActivity() != null);
        Intent toMap = shadowOf(addFence).getNextStartedActivity();
        AddGeofenceActivity map = Robolectric.buildActivity(AddGeofenceActivity.class, toMap).setup().get();
        ((EditText) map.findViewById(R.id.name)).setText("Head office");
        shadowOf(map).clickMenuItem(R.id.save);
        AppTestSupport.waitFor(map::isFinishing);
        // Results flow back in reverse order of the chain: the map's code goes to AddFence, then
        // AddFence's code goes to the list screen. Only result codes are passed, with null data.
        shadowOf(addFence).receiveResult(toMap, shadowOf(map).getResultCode(), null);
        shadowOf(settings).receiveResult(toAddFence, shadowOf(addFence).getResultCode(), null);

        assertEquals("Head office", rowText(settings.findViewById(R.id.listView), 0));
        // The fence is read from the company's "fences" trigger list on the server model, so this
        // checks what was sent as well as what is shown.
        JsonObject fence = AppTestSupport.SERVER.model.company(admin).triggers.get("fences").get(0);
        assertEquals("Head office", fence.get("name").getAsString());
        assertEquals(44.5, fence.get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void beaconListRefreshesFromTheServerAndAfterADelete() {
        String admin = AppTestSupport.signInNewAdmin();
        // A beacon added meanwhile through another device of the company.
        Beacon beacon = new Beacon();
        beacon.name = "Front desk";
        beacon.uuid = "2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6";
        ((MyApplication) RuntimeEnvironment.getApplication()).getApi().beaconsCreate(beacon, new Callback<CreateBeaconResponse>() {
            @Override
            public void onResponse(Response<CreateBeaconResponse> response) {}

            @Override
            public void onFailure(Throwable t) {
                throw new AssertionError(t);
            }
        });
        AppTestSupport.waitFor(() -> AppTestSupport.SERVER.model.company(admin).triggers.get("beacons") != null);
        BeaconSettings settings = Robolectric.buildActivity(BeaconSettings.class).setup().get();
        ListView list = settings.findViewById(R.id.listView);

        // The refresh asks the server again, and the count poll waits for the asynchronous reply
        // to fill the adapter.
        settings.onRefresh();
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Front desk", rowText(list, 0));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent toEdit = shadowOf(settings).getNextStartedActivity();
        AddEditBeaconActivity edit = Robolectric.buildActivity(AddEditBeaconActivity.class, toEdit).setup().get();
        shadowOf(edit).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(edit::isFinishing);
        shadowOf(settings).receiveResult(toEdit, shadowOf(edit).getResultCode(), null);
        // Once the edit screen's result is delivered, the list reloads; the wait ends when the
        // adapter is empty.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 0);

        // The server keeps a "beacons" list, but it is now empty.
        assertEquals(0, AppTestSupport.SERVER.model.company(admin).triggers.get("beacons").size());
    }

    @Test
    public void networkListAddsAndEnablesSelectedNetworks() {
        String admin = AppTestSupport.signInNewAdmin();
        NetworkSettings settings = Robolectric.buildActivity(NetworkSettings.class).setup().get();
        settings.findViewById(R.id.add).performClick();
        Intent toAdd = shadowOf(settings).getNextStartedActivity();
        AddEditNetworkActivity add = Robolectric.buildActivity(AddEditNetworkActivity.class, toAdd).setup().get();
        ((EditText) add.findViewById(R.id.name)).setText("Office Wi-Fi");
        ((EditText) add.findViewById(R.id.ssid)).setText("office-5g");
        shadowOf(add).clickMenuItem(R.id.save);
        AppTestSupport.waitFor(add::isFinishing);
        shadowOf(settings).receiveResult(toAdd, shadowOf(add).getResultCode(), null);
        ListView list = settings.findViewById(R.id.listView);
        assertEquals("Office Wi-Fi", rowText(list, 0));
        List<JsonObject> onServer = AppTestSupport.SERVER.model.company(admin).triggers.get("networks");
        assertEquals("office-5g", onServer.get(0).get("ssid").getAsString());

        // The long press selects row 0, and the enable button then acts on the selection.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        settings.findViewById(R.id.enable_selected).performClick();

        // This checks the locally stored network record and the app-wide flag, not the server.
        assertEquals(true, CompanyNetworks.listAll(CompanyNetworks.class).get(0).enabled);
        assertEquals(true, ((MyApplication) settings.getApplication()).areAnyNetworksEnabled());
    }
}
