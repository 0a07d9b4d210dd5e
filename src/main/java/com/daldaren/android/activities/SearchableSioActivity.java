/*
 * Gives screens a toolbar that can switch between a normal title and a search field. onCreate sets
 * the subclass's layout and toolbar, then puts the inflated search layout in the action bar as a
 * custom view, which stays hidden until search starts. showSearch and hideSearch flip isSearching
 * and return early on a repeat call, so each setup or teardown runs once per change. The watcher
 * from addTextWatcher is attached only when showSearch runs, so it has to be set before that call.
 * Back, the home arrow and the keyboard's previous action all end the search.
 */
package com.daldaren.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.daldaren.android.ActionBarColorAnimation;
import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;

public abstract class SearchableSioActivity extends SIOActivity {
	/**
	 * Read by onOptionsItemSelected and onBackPressed to decide whether to close the search or
	 * fall through to the default behaviour.
	 */
	public boolean isSearching = false;
	/**
	 * The single watcher that is added to the search field on showSearch and removed on
	 * hideSearch; whatever is stored here at hide time is what gets removed.
	 */
	TextWatcher textWatcher;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Tells the parent that we don't have an action bar
		this.notifyActivityHasNoActionBar();

		super.onCreate(savedInstanceState);
		setContentView(this.getContentViewId());
		// The toolbar becomes the support action bar here, so every later getSupportActionBar call
		// in this class depends on the subclass layout containing a Toolbar with this id.
		setSupportActionBar((Toolbar) findViewById(this.getToolbarId()));

		// We inflate the layout for the search
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, which the SuppressLint on onCreate covers; the view is only
		// shown once configureActionBarForSearch enables custom display.
		View searchView = inflater.inflate(R.layout.search, null);
		getSupportActionBar().setCustomView(searchView);
	}

	/**
	 * The layout returned here must contain the AppBarLayout and Toolbar whose ids the next two
	 * methods return, since showSearch casts both.
	 */
	public abstract int getContentViewId();

	public abstract int getAppBarLayoutId();

	public abstract int getToolbarId();

	/**
	 * Keeps only the latest watcher; a second call replaces the first rather than adding to it.
	 */
	public void addTextWatcher(TextWatcher watcher) {
		textWatcher = watcher;
	}

	public void showSearch() {
		if (this.isSearching) {
			return;
		}

		this.isSearching = true;

		// The action bar is configured first because setDisplayHomeAsUpEnabled(true) there gives
		// the toolbar the navigation icon that is tinted at the end of this method.
		configureActionBarForSearch();

		((AppBarLayout) findViewById(this.getAppBarLayoutId())).setExpanded(true, false);

		// Disables the collapse
		Toolbar toolbar = findViewById(this.getToolbarId());
		// The cast needs the toolbar to be a direct child of an AppBarLayout; clearing the flags
		// to 0 stops the toolbar from scrolling away while the search field is in it.
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		params.setScrollFlags(0);

		Drawable drawable = toolbar.getNavigationIcon();
		// Tints the up arrow white so it stands out against the colour set by the search
		// animation.
		drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
	}

	public void hideSearch() {
		if (!this.isSearching) {
			return;
		}

		this.isSearching = false;

		Toolbar toolbar = findViewById(this.getToolbarId());
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		// Restores scroll plus enter-always, so the toolbar scrolls off with the content and comes
		// back on any upward scroll; these are set whatever flags the layout first declared.
		params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);

		resetActionBarAfterSearch();
	}

	private void configureActionBarForSearch() {
		ActionBar actionbar = getSupportActionBar();

		// Force refresh of options menu
		this.supportInvalidateOptionsMenu();

		// Starts the colour change of the bar and window for search mode;
		// resetActionBarAfterSearch runs the reverse call.
		new ActionBarColorAnimation().animateMultiSelectColor(this, actionbar, this.getWindow());
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);

		// et1 is the text field inside the search layout set as the custom view in onCreate.
		EditText searchBar = actionbar.getCustomView().findViewById(R.id.et1);
		searchBar.setOnEditorActionListener(this.getSearchEditorActionListener());
		// The field takes focus before showSoftInput, so the keyboard opens for it.
		searchBar.requestFocus();
		searchBar.addTextChangedListener(textWatcher);

		// Displays keyboard
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchBar, 0);
	}

	private void resetActionBarAfterSearch() {
		ActionBar actionbar = getSupportActionBar();

		// Force refresh of options menu
		this.supportInvalidateOptionsMenu();

		new ActionBarColorAnimation().unanimateMultiSelectColor(this, actionbar, this.getWindow());
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setDisplayShowCustomEnabled(false);
		actionbar.setDisplayShowTitleEnabled(true);

		EditText searchBar = actionbar.getCustomView().findViewById(R.id.et1);
		// The text is cleared while the watcher is still attached, so the watcher sees the field
		// go empty before it is removed.
		searchBar.setText("");
		searchBar.clearFocus();
		searchBar.removeTextChangedListener(textWatcher);

		this.hideSoftKeyboard();
	}

	// Hides the currently displayed softKeyboard
	private void hideSoftKeyboard() {
		// With nothing focused, as after the search field's focus is cleared, the window's own
		// view gives the token to hide the keyboard from.
		View view = this.getCurrentFocus();
		if (view == null) {
			view = this.getWindow().getDecorView();
		}

		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Only IME_ACTION_PREVIOUS closes the search and is consumed; returning false for every other
	 * action leaves the field's default handling in place.
	 */
	private TextView.OnEditorActionListener getSearchEditorActionListener() {
		return new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
					hideSearch();

					return true;
				}
				return false;
			}
		};
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When the back button icon is selected, we close the search
		int itemId = item.getItemId();
		// The home arrow is consumed only during a search; otherwise it is passed to the parent's
		// handling.
		if (itemId == android.R.id.home) {
			if (isSearching) {
				this.hideSearch();

				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// During a search, back closes the search and stays on the screen; only outside a search
		// does it reach the default back behaviour.
		if (isSearching) {
			// Close the search
			this.hideSearch();
		} else {
			// Default behavior
			super.onBackPressed();
		}
	}
}
