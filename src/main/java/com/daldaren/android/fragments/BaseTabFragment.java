/*
 * Base for the fragments shown as tabs in TabsActivity: the activity calls initTab once per tab,
 * then onTabSelected or onTabUnselected as selection changes, and each call tints the tab's icon
 * with a colour read from the theme. Subclasses supply the icon through getTabIcon and may
 * override the colour getters and onFabClick. Each instance also holds the default shared
 * preferences and one editor for its subclasses to read and write.
 */
package com.daldaren.android.fragments;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.TabsActivity;
import com.daldaren.android.ThemeAttributes;
import com.lordabex.libraries.ContextHelper;

public abstract class BaseTabFragment extends Fragment {


    /**
     * Resolved while the fragment is being constructed, so ContextHelper must already return a
     * context before any tab fragment is created.
     */
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ContextHelper.get());
    SharedPreferences.Editor editor = preferences.edit();

    public abstract int getTabIcon();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without this the framework would never call the subclasses' onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }



    public void initTab(TabLayout.Tab tab, TabsActivity activity){
        tab.setIcon(getTabIcon());

        // SRC_ATOP keeps the icon's shape and replaces its colour; the later selection callbacks
        // tint the drawable set on the line above, so initTab has to run before them.
        tab.getIcon().setColorFilter(getInitialIconColor(activity), PorterDuff.Mode.SRC_ATOP);

    }

    public void onTabUnselected(TabLayout.Tab tab, TabsActivity activity){
        tab.getIcon().setColorFilter(getUnselectedIconColor(activity), PorterDuff.Mode.SRC_ATOP);

    }

    public void onTabSelected(TabLayout.Tab tab, TabsActivity activity){
        tab.getIcon().setColorFilter(getSelectedIconColor(activity), PorterDuff.Mode.SRC_ATOP);
    }

    protected int getInitialIconColor(TabsActivity activity){
        // Tabs start in the unselected colour unless a subclass overrides this.
        return getUnselectedIconColor(activity);
    }

    protected int getUnselectedIconColor(TabsActivity activity) {
        return ThemeAttributes.getColorFromAttribute(activity, R.attr.tabIconUnselectedColor);
    }

    protected int getSelectedIconColor(TabsActivity activity) {
        return ThemeAttributes.getColorFromAttribute(activity, R.attr.colorAccent);
    }



    /**
     * Only logs by default; BoardFragment overrides it to open search.
     */
    public void onFabClick(TabsActivity activity){
        Log.d("FAB", "Clicked");
    }

    /*
    * Hides the activity's progress dialog (loading, adding status, etc.)
    * */
    public void dismissProgressDialogInstance() {

        // The cast requires the host to be an SIOActivity; when the fragment is detached
        // getActivity() returns null and nothing is dismissed.
        SIOActivity act = (SIOActivity) getActivity();
        if(act != null) {
            act.progressDialogInstance.dismiss();
        }
    }




}
