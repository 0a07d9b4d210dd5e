package com.daldaren.android.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.daldaren.android.TabsActivity;
import com.daldaren.android.fragments.BaseTabFragment;

import java.util.List;

/**
 * This class acts as a bridge between individual fragments and the main screen. It is able to set the correct
 * tab icon, and execute fragment methods based on tab selection state.
 */
public class MainSectionsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Tab index i maps to fragments.get(i), so the TabLayout tabs must follow this list's order.
     */
    List<BaseTabFragment> fragments;
    TabsActivity activity;

    public MainSectionsPagerAdapter(FragmentManager fm, List<BaseTabFragment> fragments, TabsActivity activity) {
        super(fm);
        this.fragments = fragments;
        this.activity = activity;
    }

    @Override
    public BaseTabFragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // one tab per fragment in the adapter list
        return fragments.size();
    }

    public void setTabIcons(TabLayout tabLayout) {
        for (int i = 0; i < fragments.size(); i++) {
            // Tabs must already exist in the layout, one per fragment, before icons are set.
            getItem(i).initTab(tabLayout.getTabAt(i), activity);
        }
    }

    public void callFragmentOnClick(int position) {
        // The position is a tab index and is routed to the fragment at that index.
        getItem(position).onFabClick(activity);
    }

    public void onTabUnselected(TabLayout.Tab tab) {
        getItem(tab.getPosition()).onTabUnselected(tab, activity);
    }

    public void onTabSelected(TabLayout.Tab tab) {
        getItem(tab.getPosition()).onTabSelected(tab, activity);
    }

}
