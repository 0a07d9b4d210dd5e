/*
 * Every method is static and fetches the preferences through ContextHelper on each call, so
 * ContextHelper must hold a context before first use. Typed reads choose the getter from the
 * default value's class or from an explicit class; this is how a caller asks for a Boolean, for
 * example. A list is stored as a single Gson JSON string.
 */
package com.lordabex.preferencehelper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.lordabex.libraries.ContextHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static access to the default SharedPreferences. Each value is stored by its runtime type, so the
 * raw getBoolean / getInt / getLong / getString read back what put wrote. A null value removes the
 * key.
 */
public final class PreferenceHelper
{
    private PreferenceHelper() {}

    private static SharedPreferences preferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(ContextHelper.get());
    }

    public static void put(String key, Object value)
    {
        // Example: put("n", 5) autoboxes to Integer and is stored with putInt. A Double or any
        // other object goes through toString and is stored as text.
        put(key, value, value == null ? null : value.getClass());
    }

    public static void put(String key, Object value, Class<?> type)
    {
        SharedPreferences.Editor editor = preferences().edit();
        if (value == null)
            editor.remove(key);
        else if (type == Boolean.class)
            editor.putBoolean(key, (Boolean) value);
        else if (type == Integer.class)
            editor.putInt(key, (Integer) value);
        else if (type == Long.class)
            editor.putLong(key, (Long) value);
        else if (type == Float.class)
            editor.putFloat(key, (Float) value);
        else
            editor.putString(key, value.toString());
        // apply writes to disk in the background, but later reads in this process already see the
        // new value.
        editor.apply();
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defaultValue)
    {
        // A null default gives no type, so the value is read as a String.
        return get(key, defaultValue, defaultValue == null ? null : (Class<T>) defaultValue.getClass());
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defaultValue, Class<T> type)
    {
        SharedPreferences preferences = preferences();
        // Once the key is known to exist, the typed getters' fallback values below are never
        // returned.
        if (!preferences.contains(key))
            return defaultValue;
        // The stored type must match the requested one, or SharedPreferences throws
        // ClassCastException; reading an int key with a Boolean default is one example.
        if (type == Boolean.class)
            return (T) Boolean.valueOf(preferences.getBoolean(key, false));
        if (type == Integer.class)
            return (T) Integer.valueOf(preferences.getInt(key, 0));
        if (type == Long.class)
            return (T) Long.valueOf(preferences.getLong(key, 0L));
        if (type == Float.class)
            return (T) Float.valueOf(preferences.getFloat(key, 0f));
        return (T) preferences.getString(key, (String) defaultValue);
    }

    public static void remove(String key)
    {
        preferences().edit().remove(key).apply();
    }

    public static boolean contains(String key)
    {
        return preferences().contains(key);
    }

    public static void clear()
    {
        // commit, unlike the apply used elsewhere, writes synchronously before returning.
        preferences().edit().clear().commit();
    }

    public static <T> void putList(String key, List<T> list)
    {
        // A null list removes the key through put.
        put(key, list == null ? null : new Gson().toJson(list), String.class);
    }

    public static <T> List<T> getList(String key, List<T> defaultValue, Class<T[]> arrayType)
    {
        String json = get(key, null, String.class);
        if (json == null)
            return defaultValue;
        // The result is copied into an ArrayList so callers can add to it; Arrays.asList alone
        // gives a fixed-size list.
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(json, arrayType)));
    }
}
