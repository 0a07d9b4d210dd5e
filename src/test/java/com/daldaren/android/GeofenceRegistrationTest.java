/*
 * Drives GeofenceRegistration against the ShadowGeofencingClient shadow and records what reaches
 * its success and failure listeners. Each test sets the device's location switch through the
 * shadow LocationManager, calls enableGeofences or disableGeofences, then idles the main looper so
 * the listeners have run before the assertions. Besides the listeners, the tests check the
 * "geofencesToBeEnabled" preference, the services the application started and the shadow's static
 * registered collection, which setUp empties because it outlives each test.
 */
package com.daldaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * How GeofenceRegistration handles Play services' answers. The host's part is ShadowGeofencingClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeofencingClient.class, instrumentedPackages = "com.google.android.gms.location")
public class GeofenceRegistrationTest extends StandInServerTestBase {

    Application app;
    /**
     * Every onSuccess and onFailure call is appended here; JUnit creates a new test instance for
     * each test method, so both lists start empty in every test.
     */
    List<Object> successes = new ArrayList<>();
    List<Exception> failures = new ArrayList<>();

    OnSuccessListener<Object> success = new OnSuccessListener<Object>() {
        @Override
        public void onSuccess(Object o) {
            successes.add(o);
        }
    };
    OnFailureListener failure = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            failures.add(e);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowGeofencingClient.registered.clear();
    }

    /**
     * Builds count fences with consecutive ids from firstId, all at the same point and radius;
     * fences(7, 2) yields ids 7 and 8.
     */
    private static List<CompanyFences> fences(int firstId, int count) {
        List<CompanyFences> list = new ArrayList<>();
        for (int id = firstId; id < firstId + count; id++) {
            CompanyFences fence = new CompanyFences();
            fence.fence_id = id;
            fence.lat = 41.88;
            fence.lon = -87.63;
            fence.radius = 150;
            list.add(fence);
        }
        return list;
    }

    private void setLocationEnabled(boolean enabled) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(enabled);
    }

    /**
     * Each getNextStartedService call removes the intent it returns, so the loop drains the queue;
     * a later call sees only services started since.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void locationOffKeepsTheFencesForLaterAndWarnsTheUser() {
        setLocationEnabled(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("geofencesToBeEnabled", new HashSet<>(Arrays.asList("3"))).commit();

        new GeofenceRegistration(app).enableGeofences(fences(7, 2), 1, success, failure);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, successes.size());
        assertEquals(1, failures.size());
        // ParseError.parseGeofenceErrorCode reads the code from the message.
        assertTrue(failures.get(0).getMessage().contains("1000"));
        // The two new fences' ids, as strings, join the "3" stored before the call, so fences are
        // kept for later rather than dropped or replaced.
        assertEquals(new HashSet<>(Arrays.asList("3", "7", "8")),
                PreferenceManager.getDefaultSharedPreferences(app).getStringSet("geofencesToBeEnabled", null));
        // With location off, the location-settings warning service is started and nothing is
        // registered with the client.
        assertTrue(startedServices().contains(LocationSettingsDisabledMessage.class.getName()));
        assertTrue(ShadowGeofencingClient.registered.isEmpty());
    }

    @Test
    public void otherFailuresOnlyReachTheFailureListener() {
        setLocationEnabled(true);

        // With location on, 101 fences end in a failure whose message carries 1001; unlike the
        // location-off case, nothing is saved for later and no warning service starts.
        new GeofenceRegistration(app).enableGeofences(fences(1, 101), 0, success, failure);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, successes.size());
        assertEquals(1, failures.size());
        assertTrue(failures.get(0).getMessage().contains("1001"));
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getStringSet("geofencesToBeEnabled", null));
        assertFalse(startedServices().contains(LocationSettingsDisabledMessage.class.getName()));
    }

    @Test
    public void emptyListsStillEndInTheSuccessListener() {
        setLocationEnabled(false);
        GeofenceRegistration registration = new GeofenceRegistration(app);

        // Empty lists reach the success listener even with location off, once for enable and once
        // for disable, hence the count of 2.
        registration.enableGeofences(new ArrayList<CompanyFences>(), 1, success, failure);
        registration.disableGeofences(new ArrayList<CompanyFences>(), success, failure);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, successes.size());
        assertEquals(0, failures.size());
    }
}
