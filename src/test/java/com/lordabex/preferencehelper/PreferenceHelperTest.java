/*
 * Checks that PreferenceHelper stores each value in the default SharedPreferences under the type
 * the value has at run time. Values written by the helper are read back with raw getters, and raw
 * writes are read back with the helper. Null and clear remove entries, and lists of Group are read
 * back by their element array type.
 */
package com.lordabex.preferencehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lordabex.libraries.ContextHelper;
import com.lordabex.models.Group;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Values go into the default preferences by their runtime type, because the app reads many of them
 * back with the raw getInt / getLong / getBoolean / getString.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceHelperTest
{
    private SharedPreferences raw;

    @Before
    public void setUp()
    {
        // ContextHelper gets the application before any PreferenceHelper call in each test.
        ContextHelper.set(RuntimeEnvironment.getApplication());
        raw = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void typedValuesRoundTripThroughTheRawPreferences()
    {
        PreferenceHelper.put("location", false);
        PreferenceHelper.put("group", 7);
        PreferenceHelper.put("lua_groups", 1700000000L);
        PreferenceHelper.put("user_lang", "fr");
        // Written raw as an int, so the helper read with an Integer default must give 115.
        raw.edit().putInt("out_of_date_version_code", 115).commit();

        assertFalse(raw.getBoolean("location", true));
        assertEquals(7, raw.getInt("group", 0));
        assertEquals(1700000000L, raw.getLong("lua_groups", 0));
        assertEquals("fr", raw.getString("user_lang", null));
        // The default's type picks the read: 0 reads an Integer and 1L reads a Long. The missing
        // safety_count key gives back its default of 8.
        assertEquals(Integer.valueOf(115), PreferenceHelper.get("out_of_date_version_code", 0));
        assertEquals(Long.valueOf(1700000000L), PreferenceHelper.get("lua_groups", 1L));
        assertEquals(Integer.valueOf(8), PreferenceHelper.get("safety_count", 8));
        // With a null default, the class argument supplies the type, and a missing key gives null.
        assertEquals("fr", PreferenceHelper.get("user_lang", null, String.class));
        assertNull(PreferenceHelper.get("badgeSalt", null, String.class));
    }

    @Test
    public void nullRemovesAndClearEmpties()
    {
        PreferenceHelper.put("device_id", "12");
        PreferenceHelper.put("push", true);
        PreferenceHelper.put("device_id", null);
        // Putting null removes the key, with or without a class argument.
        PreferenceHelper.put("push", null, Boolean.class);
        assertFalse(PreferenceHelper.contains("device_id"));
        assertFalse(raw.contains("push"));

        PreferenceHelper.put("regid", "token");
        assertTrue(PreferenceHelper.contains("regid"));
        // clear empties every key of the default preferences, not only those the helper wrote.
        PreferenceHelper.clear();
        assertTrue(raw.getAll().isEmpty());
    }

    @Test
    public void listsRoundTripAsTheirElementType()
    {
        List<Group> fallback = new ArrayList<>();
        // A missing list gives back the fallback. The Group[] class tells getList how to read the
        // elements of the stored list.
        assertEquals(fallback, PreferenceHelper.getList("roles_list", fallback, Group[].class));
        PreferenceHelper.putList("roles_list", Arrays.asList(new Group("1", "Admin"), new Group("2", "Staff")));
        List<Group> groups = PreferenceHelper.getList("roles_list", fallback, Group[].class);
        assertEquals(2, groups.size());
        assertEquals("Staff", groups.get(1).name);
        assertEquals("2", groups.get(1).id);
    }
}
