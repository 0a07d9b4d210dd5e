/*
 * Checks the settings tab's rows against the server and the intents they start. A status update
 * through the floating action button brings the server's latest app version, which shows the
 * update row and the badge on the settings tab icon. Each row tap is then read back as the next
 * activity the tabs started.
 */
package com.daldaren.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.daldaren.android.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 41: the update-available badge and row, rate us, help and contact us. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsJobTest extends StandInServerTestBase {

    static Intent tapRow(TabsActivity tabs, View settings, int row) {
        // Returns the intent the tap started, or null when the row started nothing.
        settings.findViewById(row).performClick();
        return shadowOf(tabs).getNextStartedActivity();
    }

    @Test
    public void updateRowFollowsTheServerAndTheRowsOpenStoreHelpAndMail() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Gives every media source a 100 ms duration and no preparation delay, so any sound the
        // app plays has media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        AppTestSupport.signInNewAdmin();
        ActivityController<TabsActivity> controller = MyStatusJobTest.openTabs();
        TabsActivity tabs = controller.get();
        tabs.tabLayout.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        View settings = null;
        // The settings view is taken from the fragment manager, once the settings tab has been
        // selected and the main looper has run.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments())
            if (f instanceof SettingsFragment) settings = f.getView();
        assertEquals(View.GONE, settings.findViewById(R.id.update_available).getVisibility());

        // A version above the app's own marks an update as available; the finally block clears it,
        // so later tests see none.
        AppTestSupport.SERVER.model.latestAppVersion = "99.0.0";
        try {
            tabs.tabLayout.getTabAt(0).select();
            MyStatusJobTest.updateThroughTheFab(controller, true, "");
        } finally {
            AppTestSupport.SERVER.model.latestAppVersion = null;
        }
        tabs.tabLayout.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.update_available).getVisibility());
        LayerDrawable settingsIcon = (LayerDrawable) tabs.tabLayout.getTabAt(2).getIcon();
        // An alpha of 255 means the badge layer is fully opaque, that is, shown.
        assertEquals(255, settingsIcon.findDrawableByLayerId(R.id.ic_settings_badge).getAlpha());

        // without a store app the store's web page opens; with one, the store app
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.daldaren.android"),
                tapRow(tabs, settings, R.id.update_available).getData());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.daldaren.android"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "Store";
        // Registering an app for the market intent makes the package manager resolve it, so both
        // rows now open the store app instead of the web page.
        shadowOf(tabs.getPackageManager()).addResolveInfoForIntent(market, store);
        assertEquals(market.getData(), tapRow(tabs, settings, R.id.rateUsRow).getData());
        assertEquals(market.getData(), tapRow(tabs, settings, R.id.update_available).getData());

        assertEquals(Intent.ACTION_VIEW, tapRow(tabs, settings, R.id.helpRow).getAction());
        // The contact row starts a chooser, and the mail intent is the one wrapped inside it.
        Intent mail = tapRow(tabs, settings, R.id.contactRow).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body carries diagnostics, each line ending in a newline, including the
        // platform's SDK level.
        assertTrue(body, body.contains(tabs.getString(R.string.app_version) + ": 9.9.5\n"));
        assertTrue(body, body.contains(tabs.getString(R.string.api_version) + ": " + Build.VERSION.SDK_INT + "\n"));
    }
}
