/*
 * Lets the user choose a sort key, ascending or descending order, and a group filter. onCreate
 * loads sort and az from the default SharedPreferences and group from PreferenceHelper, keeps
 * copies as the starting values, and checks the matching controls. Radio listeners and the click
 * handlers update the fields as the user changes them. Back and the home arrow both go through
 * saveSelections, which writes only when something changed, clears the board cache, and finishes.
 */
package com.daldaren.android.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.adapters.SortActivityGroupAdapter;
import com.daldaren.android.models.CompanyGroups;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.util.List;

public class SortActivity extends SIOActivity {
	/**
	 * Holds the tag of the checked sort radio button as an int.
	 */
	int selectedSortId;
	boolean az;

	int initialGroup;
	int initialSort;
	boolean initialAZ;
	SortActivityGroupAdapter groupAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sort);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When nothing is stored yet, the defaults are sort 0, ascending order and group -1, the
		// Everyone row added in loadGroupRows.
		selectedSortId = sharedPrefs.getInt("sort", 0);
		az = sharedPrefs.getBoolean("az", true);
		initialGroup = PreferenceHelper.get("group", -1);
		initialSort = selectedSortId;
		initialAZ = az;

		setInitialSortRadioButton();
		setInitialAscendingDescending();
		loadGroupRows();
	}

	private void setInitialSortRadioButton() {
		RadioGroup radioGroup = findViewById(R.id.sort_radio_group);
		// Each sort radio button is tagged with its id as a string, for example "0", so a layout
		// with no button tagged with the stored value would leave this lookup null.
		View initialCheckRadioButton = radioGroup.findViewWithTag("" + initialSort);
		radioGroup.check(initialCheckRadioButton.getId());

		// The listener is attached after the initial check.
		radioGroup.setOnCheckedChangeListener(this.getSortCheckChangedListener());
	}

	private RadioGroup.OnCheckedChangeListener getSortCheckChangedListener() {
		return new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				selectedSortId = Integer.parseInt(group.findViewById(checkedId).getTag().toString());
			}
		};
	}

	private void loadGroupRows() {
		// Groups are sorted by name, and the Everyone row with id -1 is put first to match the
		// default group.
		List<CompanyGroups> groups = CompanyGroups.listAll(CompanyGroups.class, "name");
		groups.add(0, new CompanyGroups(-1, getString(R.string.everyone)));
		groupAdapter = new SortActivityGroupAdapter(groups, initialGroup);

		RecyclerView groupsRecyclerView = findViewById(R.id.groupsListView);
		// Nested scrolling is turned off so the outer NestedScrollView does all the scrolling; the
		// scroll to the top is posted so it runs after the pending layout.
		ViewCompat.setNestedScrollingEnabled(groupsRecyclerView, false);
		groupsRecyclerView.setHasFixedSize(false);
		groupsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		groupsRecyclerView.setAdapter(groupAdapter);

		final NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
		nestedScrollView.post(scrollToTop(nestedScrollView));
	}

	private Runnable scrollToTop(final NestedScrollView nestedScrollView) {
		return new Runnable() {
			@Override
			public void run() {
				nestedScrollView.scrollTo(0, 0);
			}
		};
	}

	private void setInitialAscendingDescending() {
		// Initial ascending / descending
		if (az) {
			RadioButton ascendingRb = findViewById(R.id.ascending_rb);
			ascendingRb.setChecked(true);
		} else {
			RadioButton descendingRb = findViewById(R.id.descending_rb);
			descendingRb.setChecked(true);
		}
	}

	public void selectGroup(View selectedRow) {
		RadioButton rb1 = selectedRow.findViewById(R.id.rb);
		rb1.setChecked(true);
	}

	@Override
	public void onBackPressed() {
		// super is not called here; saveSelections ends the screen with finish.
		saveSelections();
	}

	private void saveSelections() {
		if (haveSelectionsChanged()) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SortActivity.this);
			SharedPreferences.Editor ed = sharedPrefs.edit();

			ed.putBoolean("az", az);
			// The group is stored through PreferenceHelper instead of this editor, so it is
			// written even though the editor is only committed later.
			PreferenceHelper.put("group", groupAdapter.selection);
			ed.putInt("sort", selectedSortId);

			resetBoardCache(ed);

			ed.commit();
		}

		finish();
	}

	private boolean haveSelectionsChanged() {
		// A change to any one of the three choices counts, and changing one back to its starting
		// value counts as no change.
		return initialAZ != az || initialSort != selectedSortId || initialGroup != groupAdapter.selection;
	}

	/**
	 * Putting null removes each last_modified_board and etag key for boards 1 to 50, and
	 * updateBoard is set to 1; this method commits the editor itself.
	 */
	public static void resetBoardCache(SharedPreferences.Editor prefsEditor) {
		// Reset all etags and modified
		for (int i = 1; i <= 50; i++) {
			prefsEditor.putString("last_modified_board" + i, null);
			prefsEditor.putString("etag" + i, null);
		}

		prefsEditor.putLong("updateBoard", 1);
		prefsEditor.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			saveSelections();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both buttons are set explicitly, so they stay opposite even when tapped through their
	 * containers.
	 */
	public void switchToAscending(@SuppressWarnings("SameReturnValue") View container) {
		RadioButton ascendingRb = findViewById(R.id.ascending_rb);
		ascendingRb.setChecked(true);

		RadioButton descendingRb = findViewById(R.id.descending_rb);
		descendingRb.setChecked(false);

		az = true;
	}

	public void switchToDescending(@SuppressWarnings("SameReturnValue") View container) {
		RadioButton ascendingRb = findViewById(R.id.ascending_rb);
		ascendingRb.setChecked(false);

		RadioButton descendingRb = findViewById(R.id.descending_rb);
		descendingRb.setChecked(true);

		az = false;
	}
}
