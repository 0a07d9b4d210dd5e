package com.daldaren.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.annotation.StyleRes;

/**
 * Chooses a light or dark style from the "selected_theme" preference and remembers the selection,
 * so later changes can be detected.
 */
public class ThemeActivityHelper {

    Context context;
    boolean isAutomaticallyDark = false;
    boolean hasActionBar = true;
    int selection = 0;

    public ThemeActivityHelper(Context context, boolean hasActionBar) {
        this.context = context;
        this.hasActionBar = hasActionBar;
    }

    /**
     * Returns the theme for the activity, with or without an action bar.
     */
    public int getTheme() {
        if (hasActionBar) {
            return getThemeForActivity(R.style.SIOTheme_Blue, R.style.SIOTheme_Dark);
        }
        else {
            return getThemeForActivity(R.style.SIOTheme_Blue_NoActionBar, R.style.SIOTheme_Dark_NoActionBar);
        }
    }

    protected int getThemeForActivity(@StyleRes int lightTheme, @StyleRes int darkTheme) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 = automatic, 1 = light, 2 = dark
        selection = preferences.getInt("selected_theme", 0);

        if (selection == 1) {
            return lightTheme;
        }
        else if (selection == 2) {
            return darkTheme;
        }
        else {
            // Any stored value other than 1 or 2 is treated as automatic.
            return getThemeAuto(lightTheme, darkTheme);
        }
    }

    protected int getThemeAuto(@StyleRes int lightTheme, @StyleRes int darkTheme) {
        // If we already know the device is in darkmode
        if (isDeviceInDarkMode(context)) {
            // Recorded so hasThemeChangedAutomatically can compare against the current device
            // state.
            isAutomaticallyDark = true;
            return darkTheme;
        }
        // We already know the device is in light mode
        else {
            isAutomaticallyDark = false;
            return lightTheme;
        }
    }

    /**
     * Checks if the theme has changed because dark mode was toggled.
     * If already explicitly chosen a theme, this should be false
     */
    protected boolean hasThemeChangedAutomatically() {
        // Android 10 and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false;
        }

        // Already a theme explicitly set
        if (selection != 0) {
            return false;
        }

        // Theme has changed automatically
        return isDeviceInDarkMode(context) != isAutomaticallyDark;
    }

    /**
     * Checks if the user has selected a new theme manually.
     */
    protected boolean hasUserSelectedNewTheme() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Compares against the selection from the last getThemeForActivity call. Before any call,
        // that selection is 0.
        return preferences.getInt("selected_theme", 0) != selection;
    }

    public static boolean isDeviceInDarkMode(Context context) {
        // Android Q and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Check for dark mode
            int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            return (currentNightMode == Configuration.UI_MODE_NIGHT_YES);
        }
        // Android Lollipop to Pie
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Power save mode counts as dark mode
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager.isPowerSaveMode();
        }
        else {
            // No dark mode changes on devices below lollipop
            return false;
        }
    }
}
