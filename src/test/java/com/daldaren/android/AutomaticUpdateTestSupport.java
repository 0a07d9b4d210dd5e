package com.daldaren.android;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lordabex.models.Fence;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.Model;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the automatic-update job tests (all with the same @Config, so they share a sandbox):
 * the device's part (settings, permissions, geocoder, the services the OS starts) and triggers
 * made on the server through the app's API.
 */
final class AutomaticUpdateTestSupport {

    private AutomaticUpdateTestSupport() {}

    /** The device's geocoder: it knows one address. */
    @Implements(Geocoder.class)
    public static class ShadowAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            if (name.startsWith("233 S Wacker Dr")) {
                Address address = new Address(Locale.US);
                address.setLatitude(41.8789);
                address.setLongitude(-87.6359);
                found.add(address);
            }
            return found;
        }
    }

    /** A device where automatic updates can work: location on, permissions granted, no battery limits. */
    static Application readyDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        setLocation(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(true);
        return app;
    }

    static void setLocation(boolean on) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        shadowOf(locationManager).setLocationEnabled(on);
    }

    /** Fences made on the server through the app's API, then enabled from the geofence list (the OS registers them). */
    static GeofenceSettings enabledFences(String... names) {
        for (String name : names) {
            Fence fence = new Fence();
            fence.name = name;
            fence.latitude = "41.88";
            fence.longitude = "-87.63";
            fence.radius = 200;
            AppTestSupport.call(callback -> ((MyApplication) RuntimeEnvironment.getApplication()).getApi().fencesCreate(fence, callback));
        }
        GeofenceSettings settings = Robolectric.buildActivity(GeofenceSettings.class).setup().get();
        ListView list = settings.findViewById(R.id.listView);
        settings.onRefresh();
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == names.length);
        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        for (int i = 1; i < names.length; i++) list.performItemClick(list.getChildAt(i), i, 0);
        settings.findViewById(R.id.enable_selected).performClick();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** The name shown on a feature list's row. */
    static String rowText(ListView list, int position) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(R.id.textview)).getText().toString();
    }

    static String fenceId(String name) {
        return "" + CompanyFences.find(CompanyFences.class, "name = ?", name).get(0).fence_id;
    }

    /** The OS's part: the next start of this service, which is created if it does not run yet, is delivered. */
    static <T extends Service> T runService(Class<T> service) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(service.getName()))
                return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    static void dropStartedServices() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
    }

    /** Waits until the service has sent everything and stopped itself. */
    static void waitStopped(Service service) {
        AppTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** The user's status on the server, as "status / comment". */
    static String status(String email) {
        Model.Status status = AppTestSupport.SERVER.model.user(email).status;
        return status.status + " / " + status.comment;
    }
}
