package com.daldaren.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.daldaren.android.models.CurrentActiveTime;
import com.lordabex.models.ActiveTime;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.ZonedDateTime;
import java.util.TimeZone;

/**
 * The active-time rules automatic updates are gated by, on the prefs as CurrentActiveTime stores
 * them. 2024-07-10 is a Wednesday.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveHoursHelperTest {

    Application app;
    TimeZone deviceZone = TimeZone.getDefault();

    @BeforeClass
    public static void server() {
        AppTestSupport.startServer();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        AppTestSupport.settle();
        TimeZone.setDefault(deviceZone);
    }

    private void saveActiveTime(String days, String range, String timeZone) {
        CurrentActiveTime.save(new ActiveTime(true, true, true, true, true, days, range, timeZone));
    }

    private boolean active(String isoTime) {
        return ActiveHoursHelper.isDateActive(ZonedDateTime.parse(isoTime).toInstant().toEpochMilli(), app);
    }

    @Test
    public void selectedDaysAndWindowBoundsDecide() {
        saveActiveTime("12345", "9:00..17:30", "UTC");

        assertTrue(active("2024-07-10T09:00:00Z"));
        assertTrue(active("2024-07-10T17:29:59Z"));
        assertFalse(active("2024-07-10T08:59:59Z"));
        assertFalse(active("2024-07-10T17:30:00Z"));
        // Saturday and Sunday are not selected.
        assertFalse(active("2024-07-13T10:00:00Z"));
        assertFalse(active("2024-07-14T10:00:00Z"));
    }

    @Test
    public void windowAcrossMidnightBelongsToTheDayItStarts() {
        // Friday nights only.
        saveActiveTime("5", "22:00..6:00", "UTC");

        assertTrue(active("2024-07-12T23:00:00Z"));
        assertTrue(active("2024-07-13T05:59:00Z"));
        assertFalse(active("2024-07-13T06:00:00Z"));
        assertFalse(active("2024-07-12T12:00:00Z"));
        // Friday morning is the end of Thursday's night, which is not selected.
        assertFalse(active("2024-07-12T02:00:00Z"));
        assertFalse(active("2024-07-13T23:00:00Z"));
    }

    @Test
    public void dayAndTimeAreReadInTheSelectedTimeZone() {
        saveActiveTime("5", "20:00..23:00", "America/New_York");

        // Saturday 01:00 UTC is Friday 21:00 in New York (UTC-4 in July).
        assertTrue(active("2024-07-13T01:00:00Z"));
        // Friday 21:00 UTC is Friday 17:00 in New York.
        assertFalse(active("2024-07-12T21:00:00Z"));
    }
}
