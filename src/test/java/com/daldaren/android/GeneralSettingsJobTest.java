/*
 * Opens general settings from the third tab of the signed-in tab screen. It turns the sound switch
 * off and checks the stored "sound" preference, then checks that the terms and privacy actions
 * open URIs ending in their legal paths. After picking the dark theme, the theme screen finishes
 * and starts a fresh copy of itself that reads as dark. General settings does the same once it is
 * paused and resumed.
 */
package com.daldaren.android;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 36: sound effects, theme and the legal links, from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsJobTest extends StandInServerTestBase {

    @Test
    public void soundThemeAndLegalLinks() {
        AppTestSupport.signInNewAdmin();
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        // Tab index 2 is the settings tab, whose generalline row opens GeneralSettings.
        tabs.tabLayout.getTabAt(2).select();
        tabs.findViewById(R.id.generalline).performClick();
        ActivityController<GeneralSettings> general = Robolectric.buildActivity(GeneralSettings.class, shadowOf(tabs).getNextStartedActivity()).setup();
        GeneralSettings screen = general.get();

        SwitchCompat sound = screen.findViewById(R.id.switchView);
        assertTrue(sound.isChecked());
        // The switch's parent row is passed as the pressed view, as a tap on the whole row would
        // give.
        screen.pressSound((android.view.View) sound.getParent());
        // The default of true means a missing key cannot pass as false; only a stored false does.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("sound", true));

        screen.aat(null);
        // Only the suffix of the started intent's data URI is compared, not its host.
        assertTrue(shadowOf(screen).getNextStartedActivity().getData().toString().endsWith("/legal/terms"));
        screen.pp(null);
        assertTrue(shadowOf(screen).getNextStartedActivity().getData().toString().endsWith("/legal/privacy"));

        screen.pressThemes(null);
        ThemeSettings themes = Robolectric.buildActivity(ThemeSettings.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Read from the activity's theme attribute, the current theme must be light before the
        // change.
        assertFalse(ThemeAttributes.getBooleanFromAttribute(themes, R.attr.isDarkTheme));
        ((LinearLayout) themes.findViewById(R.id.ll)).getChildAt(ThemeSettings.THEME_DARK).performClick();

        // The screen redraws itself in the dark theme, and so does the one below it when it comes back.
        assertTrue(themes.isFinishing());
        // The theme screen redraws by finishing and starting ThemeSettings again, so its new look
        // is checked on a copy built from that intent.
        Intent redrawn = shadowOf(themes).getNextStartedActivity();
        assertEquals(ThemeSettings.class.getName(), redrawn.getComponent().getClassName());
        assertTrue(ThemeAttributes.getBooleanFromAttribute(Robolectric.buildActivity(ThemeSettings.class, redrawn).setup().get(), R.attr.isDarkTheme));
        // Pausing and resuming general settings stands for coming back to it. It must then finish
        // and restart itself as well.
        general.pause().resume();
        assertTrue(screen.isFinishing());
        assertEquals(GeneralSettings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
