/*
 * Runs a two-page onboarding walk-through in a swipeable pager. The first page is a welcome page
 * and the second is about automatic status updates, and each is inflated by its own fragment
 * supplied by SectionsPagerAdapter. The layout's buttons call next, prev, learnmore, helpvideos
 * and press_asu, and each of these reads the pager's current item to decide what to do. A
 * page-change listener keeps the previous and next buttons in step with the selected page. Results
 * from activities started here are passed on to every attached fragment.
 */
package com.daldaren.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daldaren.android.helpers.IntentURLHelper;

import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class QuickSetupNonAdmin extends SIOActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    protected ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, because SIOActivity.onCreate reads this flag when it
        // builds its theme helper; calling it later would leave the action-bar theme in place.
        notifyActivityHasNoActionBar();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_setup_non_admin);
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager());

        viewPager = findViewById(R.id.viewpager);
        // There are only two pages, so a limit of 2 keeps both fragments' views alive and swiping
        // never re-inflates them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(mSectionsPagerAdapter);

        CircleIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageSelected(int position) {
                // Only page selection matters here; the scroll callbacks below are left empty.
                updatePreviousAndNextButtonActions(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

    }

    /**
     * Page 0 hides prev and labels next as the next-page action. Any later page shows prev and
     * relabels next as done, which matches what next() does on that page.
     */
    protected void updatePreviousAndNextButtonActions(int pageId) {
        if (pageId == 0) {
            findViewById(R.id.prev).setVisibility(View.GONE);
            findViewById(R.id.next).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.next)).setText(getString(R.string.next_caps));
        } else {
            findViewById(R.id.prev).setVisibility(View.VISIBLE);
            findViewById(R.id.next).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.next)).setText(getString(R.string.done_caps));
        }
    }

    public void next(View v) {
        int currentPage = viewPager.getCurrentItem();
        // On the first page next advances one page; on any other page it closes the walk-through.
        // With two pages, pressing the button on page 1 finishes the activity.
        if (currentPage == 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            finish();
        }
    }

    public void prev(View v) {
        int currentPage = viewPager.getCurrentItem();
        // Steps back one page only when the target is 0 or 1. On page 0 the target becomes -1, so
        // nothing happens.
        currentPage--;
        if (currentPage == 0 || currentPage == 1) {
            viewPager.setCurrentItem(currentPage);
        }
    }

    public void learnmore(View v) {
        int currentPage = viewPager.getCurrentItem();
        // Page 0 opens the guide document and any other page opens the article on automatic status
        // updates, both in an external browser.
        if (currentPage == 0) {
            new IntentURLHelper(this).openURLInWebBrowser("https://drive.google.com/viewerng/viewer?embedded=true&url=https://docs.example/help/en/guide.pdf");
        }
        else {
            new IntentURLHelper(this).openURLInWebBrowser("https://support.example/article/219-what-are-automatic-status-updates");
        }
    }

    public void helpvideos(View v) {
        int currentPage = viewPager.getCurrentItem();
        // The video playlist is only offered from the automatic status updates page; a tap on page
        // 0 is ignored.
        if (currentPage != 0) {
            new IntentURLHelper(this).openURLInWebBrowser("https://videos.example/help-playlist");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards each result to every fragment the support manager holds. A fragment that
        // started an activity therefore gets its result, even though the activity received it.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void press_asu(View v) {
        Intent i = new Intent(this, AutoUpdatesActivity.class);
        // The onboarding flag tells AutoUpdatesActivity it was opened from setup. finish() removes
        // this walk-through so that back does not return to it.
        i.putExtra("onboarding", true);
        startActivity(i);
        finish();
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the fragment manager, so getItem runs only
     * when a page's fragment does not exist yet.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Position 0 is the welcome page and every other position is the auto-updates page;
            // getCount limits positions to 0 and 1.
            if (position == 0) {
                return WelcomeFragment.newInstance();
            } else {
                return ASUFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages carry no titles; the indicator shows position only.
            return "";
        }
    }

    /**
     * Static so the system can recreate it through its public no-argument constructor. It only
     * inflates the auto-updates screen and keeps the root view.
     */
    public static class ASUFragment extends Fragment {
        View rootView;

        public ASUFragment() {
            // Required empty public constructor
        }

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment ASUFragment.
         */
        public static ASUFragment newInstance() {
            return new ASUFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.autoupdates_master_screen, container,
                    false);

            return rootView;
        }

    }

    /**
     * Static for the same reason as ASUFragment; it only inflates the welcome screen and keeps the
     * root view.
     */
    public static class WelcomeFragment extends Fragment {
        View rootView;

        public WelcomeFragment() {
            // Required empty public constructor
        }

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment WelcomeFragment.
         */
        public static WelcomeFragment newInstance() {
            return new WelcomeFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.welcome_master_screen, container,
                    false);

            return rootView;
        }

    }
}
