/*
 * A Material TabLayout that, once setTabListeners is called, saves the selected tab position in
 * preferences and passes selection changes to the TabsActivity's pager adapter. refreshBadgeState
 * shows a badge layer on the last tab's icon when any of three checks finds something:
 * notification troubleshooting items, required automatic-status-update issues, or a stored
 * out-of-date version code equal to 115.
 */
package com.daldaren.android.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;
import com.daldaren.android.NotificationTroubleshootingHelper;
import com.daldaren.android.R;
import com.daldaren.android.TabsActivity;
import com.daldaren.android.models.issuechecks.TroubleshootingIssueList;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.preferencehelper.PreferenceHelper;

public class MainTabLayout extends TabLayout {

    public MainTabLayout(Context context) {
        super(context);
    }

    public MainTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTabListeners(final TabsActivity activity) {
        addOnTabSelectedListener(getTabListeners(activity));
    }

    private OnTabSelectedListener getTabListeners(final TabsActivity activity) {
        return new OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The position is saved on each new selection; a reselection takes the empty
                // branch and saves nothing.
                PreferenceHelper.put("previously_selected_tab", tab.getPosition());
                activity.sectionsPagerAdapter.onTabSelected(tab);
                // The badge is checked again on each tab selection, so a selection reflects the
                // current checks.
                activity.tabLayout.refreshBadgeState();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                activity.sectionsPagerAdapter.onTabUnselected(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
    }

    public void refreshBadgeState() {
        // The || operator stops at the first true check, so the later checks run only when the
        // earlier ones find nothing.
        if (hasNotificationIssues() || hasAutomaticStatusUpdateIssues() || isNewUpdateAvailable()) {
            // Alpha 255 makes the badge layer fully opaque and 0 makes it fully transparent; the
            // layer stays in the drawable in both cases.
            setSettingsBadgeAlpha(255);
        } else {
            setSettingsBadgeAlpha(0);
        }
    }

    public boolean hasNotificationIssues() {
        return new NotificationTroubleshootingHelper(ContextHelper.get()).getListOfTroubleshootingItems().size() > 0;
    }

    public boolean hasAutomaticStatusUpdateIssues() {
        return new TroubleshootingIssueList().getRequiredCount() != 0;
    }

    public boolean isNewUpdateAvailable() {
        // The stored code is compared with the constant 115; the default of 0, used when nothing
        // is stored, never matches.
        return 115 == PreferenceHelper.get("out_of_date_version_code", 0);
    }

    private void setSettingsBadgeAlpha(int alpha) {
        // Needs at least one tab, and the last tab's icon must be a LayerDrawable with an
        // ic_settings_badge layer; otherwise the lookup, the cast or setAlpha fails.
        TabLayout.Tab settingsTabButton = getTabAt(getTabCount() - 1);
        LayerDrawable layerDrawable = (LayerDrawable) settingsTabButton.getIcon();
        Drawable settingsBadge = layerDrawable.findDrawableByLayerId(R.id.ic_settings_badge);
        settingsBadge.setAlpha(alpha);
    }
}
