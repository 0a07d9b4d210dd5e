/*
 * Hosts the main tabbed screen: a ViewPager of Status, optionally Board, and Settings fragments
 * bound to a tab layout. A single floating action button forwards its click to the fragment at the
 * selected tab. onCreate builds the pager before the tabs, then restores the stored tab, runs a
 * one-shot quick setup or onboarding step, syncs the current device, nags about unresolved
 * critical issues and registers a role observer. The Board tab exists only when the current user's
 * role allows it; if a later role change flips that, the observer restarts through MainActivity so
 * the tab list is rebuilt. Search mode hides the tabs and the button, and the logging-out flag
 * swallows all touches.
 */
package com.daldaren.android;

import android.Manifest.permission;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daldaren.android.activities.SearchableSioActivity;
import com.daldaren.android.adapters.MainSectionsPagerAdapter;
import com.daldaren.android.fragments.BaseTabFragment;
import com.daldaren.android.fragments.BoardFragment;
import com.daldaren.android.fragments.SettingsFragment;
import com.daldaren.android.fragments.StatusFragment;
import com.daldaren.android.helpers.PlayServicesHelper;
import com.daldaren.android.models.CurrentDevice;
import com.daldaren.android.models.issuechecks.TroubleshootingIssueList;
import com.daldaren.android.views.MainTabLayout;
import com.lordabex.models.Role;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TabsActivity extends SearchableSioActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    protected ViewPager viewPager;
    public MainSectionsPagerAdapter sectionsPagerAdapter;
    public MainTabLayout tabLayout;

    /**
     * Kept in a field so that onDestroy can remove the same instance that initRoleObserver added.
     */
    Observer observer;

    /**
     * Records whether getFragmentList added the Board tab; the role observer compares it with each
     * new role to detect a change.
     */
    boolean boardIsVisible = false;
    public boolean isLoggingOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager and its adapter must exist before setupTabLayout binds to them, and the tab
        // layout must exist before goToPreviouslySelectedTab reads its tab count.
        setupViewPager();
        setupTabLayout();

        findViewById(R.id.fab).setOnClickListener(getFabOnClickListener());

        setScreenTitle();
        goToPreviouslySelectedTab();
        goToQuicksetup();
        CurrentDevice.sync(this);
        checkCriticalConflictItems();
        initRoleObserver();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While logging out, the event is consumed here and reaches no view.
        if (isLoggingOut) {
            Log.d("ON TOUCH", "Consume touch event");
            return true;
        }
        else {
            return super.dispatchTouchEvent(ev);
        }
    }

    private void setupViewPager() {
        List<BaseTabFragment> fragmentList = getFragmentList();
        sectionsPagerAdapter = new MainSectionsPagerAdapter(getSupportFragmentManager(), fragmentList, this);
        viewPager = findViewById(R.id.viewpager);
        // The offscreen limit equals the page count, so every tab's fragment stays alive instead
        // of being recreated when swiped away.
        viewPager.setOffscreenPageLimit(fragmentList.size());
        viewPager.setAdapter(sectionsPagerAdapter);
    }

    private void setupTabLayout() {
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        sectionsPagerAdapter.setTabIcons(tabLayout);
        tabLayout.setTabListeners(this);
    }

    private View.OnClickListener getFabOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button has no action of its own; the adapter forwards the click to the
                // fragment at the selected tab index.
                sectionsPagerAdapter.callFragmentOnClick(tabLayout.getSelectedTabPosition());
            }
        };
    }

    private void setScreenTitle() {
        // The subtitle falls back to the app name when no "companyName" is stored.
        String companyName = PreferenceHelper.get("companyName", getString(R.string.app_name_sio));
        getSupportActionBar().setSubtitle(companyName);
        setTitle(getString(R.string.status));
    }

    /**
     * Selects the tab that the user was previously on, if it still exists
     */
    private void goToPreviouslySelectedTab() {
        int previouslySelectedTab = PreferenceHelper.get("previously_selected_tab", 0);
        // Tab indices shift when Board comes and goes. If 2 is stored and only two tabs exist, 2 <
        // 2 fails and the current selection is left unchanged.
        if (previouslySelectedTab < tabLayout.getTabCount()) {
            tabLayout.getTabAt(previouslySelectedTab).select();
        }
    }

    private void goToQuicksetup() {
        boolean isFromAdminLogin = PreferenceHelper.get("quicksetup", false);
        boolean justLoggedIn = PreferenceHelper.get("justLoggedIn", false);

        if (!isFromAdminLogin && !justLoggedIn) {
            return;
        }

        // Now makes sure it will never be true again
        PreferenceHelper.remove("quicksetup");
        PreferenceHelper.remove("justLoggedIn");

        // Quick setup wins when both flags were set; justLoggedIn alone leads to onboarding.
        if (isFromAdminLogin) {
            goToAdminQuickSetup();
        }
        else {
            showOnboardingScreen();
        }
    }

    /**
     * Returns a list of the fragments to be used for the TabLayout.
     */
    private List<BaseTabFragment> getFragmentList() {
        List<BaseTabFragment> fragmentList = new ArrayList<>();

        // Status fragment
        fragmentList.add(StatusFragment.newInstance());

        // Board fragment
        if (MyApplication.getCurrentUser().role().user_board) {
            BoardFragment boardFragment = BoardFragment.newInstance();
            fragmentList.add(boardFragment);
            // The board fragment is passed to addTextWatcher, and boardIsVisible is set so the
            // role observer can compare against it.
            addTextWatcher(boardFragment);
            boardIsVisible = true;
        }

        // Settings fragment
        fragmentList.add(SettingsFragment.newInstance());

        // Two or three entries, always in Status, Board, Settings order; the pager and tab
        // positions follow this order.
        return fragmentList;
    }

    private void goToAdminQuickSetup() {
        // Redirect to Quicksetup if Google Play services is available
        if (PlayServicesHelper.isAvailable()) {
            // Without Play services the quick setup screen is skipped and the add-user dialog is
            // shown instead.
            startActivity(new Intent(TabsActivity.this, QuickSetup.class));
        }
        else {
            showAddUserDialog(getString(R.string.welcome) + " - " + getString(R.string.add_users_intro),
                    getString(R.string.add_a_single_user_or_quickly_add_users_from_your_contact));
        }
    }

    public void checkCriticalConflictItems() {
        TroubleshootingIssueList list = new TroubleshootingIssueList();

        // The nag dialog appears only while some critical issue is unresolved, and at most once
        // per onCreate.
        if (list.areCriticalResolved()) {
            return;
        }

        showCriticalItemNagDialog();
    }

    protected void showCriticalItemNagDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error));
        builder.setMessage(getString(R.string.asu_item_nag));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.resolve), getAlertResolveButtonListener());
        // Back has no listener, so it only closes the dialog; the dialog can also be cancelled.
        builder.setNegativeButton(getString(R.string.back), null);
        builder.show();
    }

    protected DialogInterface.OnClickListener getAlertResolveButtonListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int dialogInt) {
                Intent i = new Intent(TabsActivity.this, AutoUpdatesTroubleshootingActivity.class);
                startActivity(i);
            }
        };
    }

    public void showOnboardingScreen() {
        // Users whose role cannot manage their own status get no onboarding.
        if (!MyApplication.getCurrentUser().role().manage_own_status) {
            return;
        }

        // Check if user has any automatic update features
        if (hasAtLeastOneUsableAutomaticUpdateFeature()) {
            startActivity(new Intent(this, QuickSetupNonAdmin.class));
        }
    }

    private boolean hasAtLeastOneUsableAutomaticUpdateFeature() {
        // The checks run in the order fences, beacons, networks and return at the first usable
        // one. Fences need Play services to be available or resolvable, beacons need device
        // support, and any stored network is enough.
        if (CompanyFences.count(CompanyFences.class)>0 && (PlayServicesHelper.isAvailable() || PlayServicesHelper.isResolvable())) {
            return true;
        }
        else if (CompanyBeacons.count(CompanyBeacons.class)>0 && BeaconHelper.areBeaconsSupported()) {
            return true;
        }
        else if (CompanyNetworks.count(CompanyNetworks.class)>0) {
            return true;
        }

        // All features failed the conditions
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Badges are refreshed each time the window regains focus, for example when a dialog
            // closes or another activity returns here.
            tabLayout.refreshBadgeState();
        }
    }

    public void setFabIsVisible(boolean visible) {
        FloatingActionButton fab = findViewById(R.id.fab);

        // Enable or disable the behavior of the fab
        FABBehavior fabBehavior = (FABBehavior) ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).getBehavior();
        fabBehavior.setEnabled(visible);

        if (visible) {
            fab.show();
        }
        else {
            fab.hide();
        }
    }

    public void showAddUserDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.use_contacts), getAddUserContactsListener());
        // The negative button carries the single-user option, and the positive button carries the
        // contacts import.
        builder.setNegativeButton(getString(R.string.add_item, getString(R.string.single_user)), getAddUserListener());
        builder.show();
    }

    private DialogInterface.OnClickListener getAddUserContactsListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // REQUEST_PERMISSION_CONTACTS comes back with the permission result. BulkAddUsers
                // opens only if permission was already granted when tapped.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = new String[]{permission.READ_CONTACTS};
                    ActivityCompat.requestPermissions(TabsActivity.this, permissions, REQUEST_PERMISSION_CONTACTS);
                } else {
                    Intent i = new Intent(TabsActivity.this, BulkAddUsers.class);
                    startActivity(i);
                }
            }
        };
    }

    private DialogInterface.OnClickListener getAddUserListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(TabsActivity.this, EditUser.class);
                startActivity(i);
            }
        };
    }

    @Override
    public void onBackPressed() {
        if (isSearching) {
            hideSearch();
        }
        else {
            // Outside search, back sends the whole task to the background instead of finishing
            // this activity, so the tabs survive.
            moveTaskToBack(true);
        }
    }

    public void pressCompanyFavorites(View view) {
        startActivity(new Intent(this, CompanyQuickPicks.class));
    }

    public void configureFab(@DrawableRes int icon, String contentDescription) {
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setImageResource(icon);
        fab.setContentDescription(contentDescription);
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_tabs;
    }

    @Override
    public int getAppBarLayoutId() {
        return R.id.appbarlayout;
    }

    @Override
    public int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    public void showSearch() {
        super.showSearch();
        // The tabs and the button are hidden while searching and restored by hideSearch, which
        // onBackPressed calls first.
        findViewById(R.id.tabs).setVisibility(View.GONE);
        setFabIsVisible(false);
    }

    @Override
    public void hideSearch() {
        super.hideSearch();
        findViewById(R.id.tabs).setVisibility(View.VISIBLE);
        setFabIsVisible(true);
    }

    private void initRoleObserver() {
        observer = getObserver();
        ((MyApplication)getApplication()).getObservables().roles().addObserver(observer);
    }

    @Override
    public void onDestroy() {
        // Removing the observer here stops the application-wide roles observable from notifying
        // this destroyed activity.
        super.onDestroy();
        ((MyApplication)getApplication()).getObservables().roles().deleteObserver(observer);
    }

    private Observer getObserver() {
        return new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                Role role = (Role)o;

                // Recreate activity because of role permission change
                if (boardIsVisible != role.user_board) {
                    // The stored tab index is cleared because the tab count is about to change.
                    // The activity then finishes and MainActivity is started.
                    PreferenceHelper.remove("previously_selected_tab");
                    finish();
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(i);
                }
            }
        };
    }
}
