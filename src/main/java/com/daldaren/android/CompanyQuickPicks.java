/*
 * An Android screen for editing the company's quick picks, where each entry is a comment text plus
 * an in/out choice, shown as one row per locally stored CompanyFavorites record. onCreate builds
 * one two-item spinner adapter and calls reloadLayout, which rebuilds the rows from storage.
 * Adding and deleting rows only changes views, and total_count follows those changes to drive the
 * add button and the limit/empty label. Saving reads every row back into Favorite objects and
 * sends them to the API; on success the server's list is stored through CompanySettingsStorage and
 * the screen closes. A swipe refresh fetches the list from the API, replaces the stored records
 * and rebuilds the rows.
 */
package com.daldaren.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lordabex.Callback;
import com.lordabex.models.CreateCompanyResponse;
import com.lordabex.models.Favorite;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class CompanyQuickPicks extends SIOActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Upper bound on rows: once total_count reaches it, the add button is disabled and the limit
     * message is shown.
     */
    static final int CQP_MAX = 20;

    /**
     * One adapter is shared by every row's spinner, so each row uses the same positions: 0 for the
     * in text and 1 for the out text.
     */
    ArrayAdapter<String> spinnerArrayAdapter;
    LinearLayout layout_list;

    /**
     * Row count kept by hand rather than read from layout_list: reloadLayout sets it, add_row
     * increments it and the delete listener decrements it, so it must change whenever a row view
     * is added or removed.
     */
    int total_count = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_quick_picks);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.add_button)).setText(getString(R.string.add_item, getString(R.string.quick_pick)));

        mSwipeLayout = findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);

        layout_list = findViewById(R.id.cqp_list);

        // The order here is relied on: retrieveFavoriteFromRow reads position 0 as "in" and
        // inflateRow selects 1 for anything else.
        String[] spinnerArray = new String[]{
                getResources().getString(R.string.in),
                getResources().getString(R.string.out)
        };

        spinnerArrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Must come after layout_list and spinnerArrayAdapter are assigned, because inflateRow
        // uses both.
        reloadLayout();
    }

    /**
     * Rows are read in on-screen order and all of them are sent, including rows whose comment is
     * still the empty text given by add_row; nothing is written locally until the server answers.
     */
    protected void save() {

        List<Favorite> favorites = new ArrayList<>();
        for(int i = 0; i < layout_list.getChildCount(); i++) {
            View this_row_view = layout_list.getChildAt(i);
            favorites.add(retrieveFavoriteFromRow(this_row_view));
        }

        addCompanyFavorites(favorites);

    }

    protected Favorite retrieveFavoriteFromRow(View this_row_view) {
        EditText edittext = this_row_view.findViewById(R.id.edittext);
        AppCompatSpinner spinner = this_row_view.findViewById(R.id.spinner);

        String comment = edittext.getText().toString();
        // Any position other than 0 is sent as "out".
        String status = spinner.getSelectedItemPosition() == 0 ? "in" : "out";

        return new Favorite(comment, status);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.saveoption, menu);
        return true;
    }

    /**
     * The progress dialog stays up until the callback runs; the failure branch dismisses it and
     * the success branch closes the activity.
     */
    protected void addCompanyFavorites(List<Favorite> favorites) {
        progressDialogInstance.show();
        MyApplication application = (MyApplication)getApplication();
        application.getApi().companiesFavorites(favorites, getAddFavoritesResponse());
    }

    protected Callback<CreateCompanyResponse> getAddFavoritesResponse() {
        return new Callback<CreateCompanyResponse>() {
            @Override
            public void onResponse(Response<CreateCompanyResponse> response) {
                // The response, not the edited rows, becomes the stored list, so whatever the
                // server returns is what the screen shows next time.
                getCompanyStorage().storeFavorites(response.body().companies.favorites, response.body().meta.last_updated_at.favorites);
                getCompareMeta().compare((MyApplication) getApplication(), response.body().meta);
                finish();
            }

            @Override
            public void onFailure(Throwable e) {
                ParseError.parse(CompanyQuickPicks.this, e);
                progressDialogInstance.dismiss();
            }
        };
    }

    /**
     * A new instance is made on each call, so no comparison state is kept between responses.
     */
    protected CompareMeta getCompareMeta() {
        return new CompareMeta();
    }

    protected CompanySettingsStorage getCompanyStorage() {
        return new CompanySettingsStorage(this);
    }

    /**
     * Refresh path: deletes every stored record, records the favorites timestamp under
     * "lua_favorites", saves the server list and rebuilds the rows. Unlike
     * CompanySettingsStorage.storeFavorites it does not update the widget or notify observers.
     */
    protected void saveNewList(Response<CreateCompanyResponse> response) {

        // Clearing first means entries removed on the server do not survive locally.
        CompanyFavorites.deleteAll(CompanyFavorites.class);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putLong("lua_favorites", response.body().meta.last_updated_at.favorites);
        editor.commit();

        for(int i = 0; i < response.body().companies.favorites.size(); i++) {
            Favorite f = response.body().companies.favorites.get(i);
            // The constructor takes status before comment, the reverse of Favorite's.
            CompanyFavorites cf = new CompanyFavorites(f.status, f.comment);
            cf.save();
        }

        reloadLayout();
        // Stops the swipe indicator only after the rows are rebuilt.
        mSwipeLayout.setRefreshing(false);
    }

    /**
     * removeAllViews discards any unsaved edits on screen, so a refresh or a reload replaces the
     * user's pending changes with stored data.
     */
    protected void reloadLayout() {
        List<CompanyFavorites> cfs = CompanyFavorites.listAll(CompanyFavorites.class);

        total_count = cfs.size();
        layout_list.removeAllViews();

        for (CompanyFavorites cf : cfs) {
            inflateRow(cf);
        }

        shouldShowOrHideAddButton();
    }

    public void inflateRow(CompanyFavorites company_favorite) {
        // Inflated without a parent and attached by the addView at the end of this method.
        View view = getLayoutInflater().inflate(R.layout.companyquickpickrow, null, false);

        EditText edittext = view.findViewById(R.id.edittext);
        AppCompatSpinner inOutSpinner = view.findViewById(R.id.spinner);
        View deleteButton = view.findViewById(R.id.delete);

        edittext.setText(company_favorite.comment);
        inOutSpinner.setAdapter(spinnerArrayAdapter);
        // The comparison ignores case, so "IN" selects position 0, while any other value, e.g.
        // "away", selects "out".
        if (!company_favorite.status.equalsIgnoreCase("in")) {
            inOutSpinner.setSelection(1);
        } else {
            inOutSpinner.setSelection(0);
        }

        // Each row gets its own listener, which removes whichever row holds the clicked button.
        deleteButton.setOnClickListener(deleteClicked());
        layout_list.addView(view);
    }

    public void shouldShowOrHideAddButton() {
        View add_button = findViewById(R.id.add_button);
        // With CQP_MAX at 20, a count of 20 disables the button and 19 enables it again.
        if(total_count >= CQP_MAX) {
            add_button.setEnabled(false);
            add_button.setAlpha(0.3f);
        } else {
            add_button.setEnabled(true);
            add_button.setAlpha(1f);
        }

        shouldShowError();
    }

    protected void shouldShowError() {
        TextView error_label = findViewById(R.id.cqp_error);
        // The limit is checked first, so at 20 the limit message is shown; only a count of 0 shows
        // the no-items message.
        if(total_count >= CQP_MAX) {
            error_label.setText(getString(R.string.cqp_limit));
            error_label.setVisibility(View.VISIBLE);
        } else if(total_count == 0) {
            error_label.setText(getString(R.string.no_cqp));
            error_label.setVisibility(View.VISIBLE);
        } else {
            error_label.setVisibility(View.GONE);
        }
    }

    /**
     * The new record is never saved to storage here; it exists only as a row until save sends it.
     */
    public void add_row(View v) {
        CompanyFavorites favorite = new CompanyFavorites();
        favorite.comment = "";
        favorite.status = "in";

        inflateRow(favorite);

        total_count++;
        shouldShowOrHideAddButton();

        final ScrollView sv = findViewById(R.id.scroll_view);
        // Posting delays the scroll until after the pending layout pass, so the new row is already
        // measured and is what gets scrolled to and focused.
        sv.post(scrollToBottom(sv));
    }

    public Runnable scrollToBottom(final ScrollView sv) {
        return new Runnable() {
            public void run() {
                sv.fullScroll(View.FOCUS_DOWN);
                focusLastItem();
            }
        };
    }

    protected void focusLastItem() {
        // Relies on at least one row existing, which holds when it runs after add_row.
        View last_row = layout_list.getChildAt(layout_list.getChildCount() - 1);
        final EditText edittext = last_row.findViewById(R.id.edittext);
        edittext.requestFocus();
    }

    protected View.OnClickListener deleteClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete view must be a direct child of the row's root view, because its
                // parent is what gets removed from layout_list.
                View row = (View) v.getParent();
                layout_list.removeView(row);

                total_count--;
                shouldShowOrHideAddButton();

            }
        };
    }

//    Refresh

    SwipeRefreshLayout mSwipeLayout;

    @Override
    public void onRefresh() {
        getCompanyQuickPicks();
    }

    protected Callback<CreateCompanyResponse> loadFromAPICallback() {
        return new Callback<CreateCompanyResponse>() {
            @Override
            public void onResponse(Response<CreateCompanyResponse> response) {
                saveNewList(response);
            }

            @Override
            public void onFailure(Throwable e) {
                ParseError.parse(CompanyQuickPicks.this, e);
                mSwipeLayout.setRefreshing(false);
            }
        };
    }

    /**
     * Only exceptions thrown while starting the call reach this catch; a failed request is handled
     * by loadFromAPICallback, which also stops the indicator.
     */
    public void getCompanyQuickPicks() {
        try {
            MyApplication application = (MyApplication)getApplication();
            application.getApi().companyMy("favorites", loadFromAPICallback());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(CompanyQuickPicks.this, getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
            mSwipeLayout.setRefreshing(false);
        }

    }

}
