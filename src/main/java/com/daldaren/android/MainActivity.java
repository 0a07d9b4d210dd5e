package com.daldaren.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daldaren.android.helpers.LimboHelper;
import com.lordabex.preferencehelper.PreferenceHelper;

import me.relex.circleindicator.CircleIndicator;

/**
 * The launcher. A signed-in user goes on to the tabs, or to the company-disabled screen while in
 * limbo; anyone else gets the welcome pages with the ways to log in or create a company.
 */
public class MainActivity extends SIOActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        notifyActivityHasNoActionBar();
        super.onCreate(savedInstanceState);

        if (MyApplication.isUserLoggedIn(this)) {
            int limboError = PreferenceHelper.get("current_limbo_error", LimboHelper.NOT_IN_LIMBO);
            if (limboError != LimboHelper.NOT_IN_LIMBO) {
                LimboHelper.openLimboScreenForCode(this, limboError);
                return;
            }
            startActivity(new Intent(this, TabsActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        final Fragment[] pages = {
                FirstFragment.newInstance(R.mipmap.ic_group_white, getString(R.string.welcome), getString(R.string.intro_board), getString(R.string.intro_board_detail)),
                FirstFragment.newInstance(R.mipmap.ic_chat, getString(R.string.update_status), getString(R.string.intro_status), getString(R.string.intro_status_detail)),
                FirstFragment.newInstance(R.mipmap.ic_location, getString(R.string.automatic_status_updates), getString(R.string.intro_automatic), getString(R.string.intro_automatic_detail))
        };
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        ((CircleIndicator) findViewById(R.id.indicator)).setViewPager(viewPager);

        // ParseError sends the user here after the server refused the tokens.
        if (getIntent().getBooleanExtra("token_failure", false))
            showBasicAlert(getString(R.string.login_expired), getString(R.string.login_expired_text));
    }

    public void login(View view) {
        startActivity(new Intent(this, LoginScreen.class));
    }

    public void createCompany(View view) {
        startActivity(new Intent(this, CreateCompanyActivity2.class));
    }
}
