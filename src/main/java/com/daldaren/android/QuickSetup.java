/*
 * Runs a three-page setup walkthrough in a ViewPager with a dot indicator; the page titles name
 * users, geofences and notifications. prev and next step between pages and finish the activity
 * after the last one. The page listener hides prev on the first page and relabels next as DONE on
 * the last. The press handlers open the screens for automatic updates, notification settings,
 * adding a user and bulk-adding users from contacts; the last of these opens only once the
 * contacts permission is granted.
 */
package com.daldaren.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import me.relex.circleindicator.CircleIndicator;

public class QuickSetup extends SIOActivity {

	ViewPager viewPager;

    /**
     * Request code that ties the contacts permission result back to pressContacts.
     */
    private static final int REQUEST_CONTACTS = 1;



	@Override
	protected void onCreate(Bundle savedInstanceState) {

		notifyActivityHasNoActionBar();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_setup);

		SectionsPagerAdapter mSectionsPagerAdapter =
				new SectionsPagerAdapter(getSupportFragmentManager());
		viewPager = findViewById(R.id.viewpager);
		// With only three pages, a limit of 3 keeps every page's fragment alive, so swiping never
		// recreates them.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(mSectionsPagerAdapter);
		CircleIndicator indicator = findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Fires whenever the selected page changes, so the button state follows swipes as
				// well as prev and next presses.
				if (position == 0) {
					findViewById(R.id.prev).setVisibility(View.GONE);
					findViewById(R.id.next).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.next)).setText("NEXT");

				} else if (position == 1) {
					findViewById(R.id.prev).setVisibility(View.VISIBLE);
					findViewById(R.id.next).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.next)).setText("NEXT");

				} else {
					findViewById(R.id.prev).setVisibility(View.VISIBLE);
					findViewById(R.id.next).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.next)).setText("DONE");
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});


	}

	public void next(View view) {
		int current = viewPager.getCurrentItem();
		int next = current + 1;
		// From page 0 or 1 it advances; on page 2, next becomes 3, which equals the page count, so
		// the walkthrough closes.
		if (next == 1 || next == 2) {
			viewPager.setCurrentItem(next);
		} else if (next == 3) {
			finish();
		}
	}

	public void prev(View view) {
		int current = viewPager.getCurrentItem();
		int previous = current - 1;

		// On the first page, previous becomes -1 and is ignored.
		if (previous == 0 || previous == 1) {
			viewPager.setCurrentItem(previous);
		}
	}

	public void pressASU(View view) {
		startActivity(new Intent(this, AutoUpdatesActivity.class));
	}

	public void pressNotificationSettings(View view) {
		startActivity(new Intent(this, NotificationSettings.class));
	}

	public void pressAddUser(View view) {
		startActivity(new Intent(this, EditUser.class));
	}

    public void pressContacts(View view) {
        // Without READ_CONTACTS, the system prompt is shown, and BulkAddUsers is opened later from
        // onRequestPermissionsResult if the permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Log.d("NEEDS PERMISSION", "NEEDS PERMISSION");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS);
        } else {
            Log.d("PERMISSION GRANTED", "GOOD TO GO");
            startActivity(new Intent(this, BulkAddUsers.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CONTACTS) {
            // The length check treats an empty result, as when the prompt is interrupted, as a
            // denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, BulkAddUsers.class));
            } else {
                Toast.makeText(this, getString(R.string.contacts_permission_required), Toast.LENGTH_LONG).show();
            }
        }
    }


	public class SectionsPagerAdapter extends FragmentPagerAdapter {



		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A fresh fragment is built for each position; the adapter asks for it only when that
			// page is first needed.
			return PlaceholderFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return 3;
		}


		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getResources().getString(R.string.users_caps);
				case 1:
					return getResources().getString(R.string.geofences_caps);
				case 2:
					return getResources().getString(R.string.notifications_caps);
			}
			// Positions outside 0 to 2 get no title.
			return null;
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		/**
		 * The position travels in the arguments Bundle under "pos" rather than in a field, so it
		 * is still there when the framework recreates the fragment through the empty constructor.
		 */
		public static PlaceholderFragment newInstance(int position) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt("pos", position);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {

			View rootView;
			// Page 0 also fills the single-user label from a format string; any position other
			// than 0 or 1 gets the third layout.
			int position = getArguments().getInt("pos");

			if (position == 0) {
				rootView = inflater.inflate(R.layout.fragment_quick_setup, container, false);
				((TextView) rootView.findViewById(R.id.add_single_user)).setText(getResources().getString(R.string.add_item, getResources().getString(R.string.single_user)));
			} else if (position == 1) {
				rootView = inflater.inflate(R.layout.fragment_quick_setup2, container, false);
			} else {
				rootView = inflater.inflate(R.layout.fragment_quick_setup3, container, false);
			}

			return rootView;
		}
	}
}
