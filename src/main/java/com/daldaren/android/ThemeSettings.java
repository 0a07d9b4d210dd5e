package com.daldaren.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick automatic, light or dark. The choice is stored as an int under
 * THEME_PREF_KEY, and the screen is redrawn only when the choice changes.
 */
public class ThemeSettings extends SIOActivity {
    LinearLayout list;
    static final String THEME_PREF_KEY = "selected_theme";

    static final int THEME_AUTOMATIC = 0;
    static final int THEME_LIGHT = 1;
    static final int THEME_DARK = 2;

    /**
     * This is the default when nothing is stored. initList replaces it with the saved value before
     * any row is built.
     */
    int currentSelection = THEME_AUTOMATIC;

    List<RadioButton> radioButtons = new ArrayList<>();

    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        initList();
    }

    protected void initList() {
        currentSelection = preferences.getInt(THEME_PREF_KEY, THEME_AUTOMATIC);

        list = findViewById(R.id.ll);
        // Rows are built in a posted Runnable, so they are added on a later pass of the UI thread,
        // not during onCreate.
        list.post(addRows());
    }

    /**
     * Runnable that generates all of the rows in the list
     * @return Runnable
     */
    protected Runnable addRows() {
        return new Runnable() {
            @Override
            public void run() {
                inflateRow(THEME_AUTOMATIC, getString(R.string.theme_automatic));
                inflateRow(THEME_LIGHT, getString(R.string.theme_light));
                inflateRow(THEME_DARK, getString(R.string.theme_dark));
            }
        };
    }

    /**
     * Inflate a row from the layout
     * @param selection The selection associated with this row
     * @param theTitle The title to show in this row
     */
    protected void inflateRow(int selection, String theTitle) {
        View view = getLayoutInflater().inflate(R.layout.grouprow, null);

        final RadioButton radioButton = view.findViewById(R.id.rb);
        // Only the row matching the stored value starts checked.
        radioButton.setChecked(selection == currentSelection);
        radioButton.setOnClickListener(getRadioButtonClickListener(selection));

        // The row and its radio button both get a listener, so tapping anywhere on the row selects
        // it.
        view.setOnClickListener(getRadioButtonClickListener(selection));

        TextView title = view.findViewById(R.id.tv);
        title.setText(theTitle);

        radioButtons.add(radioButton);

        list.addView(view);
    }

    /**
     * Get a click event listener that handles choosing the radio button
     * and recreating the way the app looks after clicking one
     * @param theSelection The selection associated with this event
     * @return View.OnClickListener
     */
    protected View.OnClickListener getRadioButtonClickListener(final int theSelection) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The buttons sit in separate rows rather than one RadioGroup, so they are kept
                // exclusive by unchecking every one by hand first.
                for (RadioButton radio : radioButtons) {
                    radio.setChecked(false);
                }

                // This works for both listeners: a row finds its child button, and a button
                // matches its own id.
                RadioButton radioButton = view.findViewById(R.id.rb);
                radioButton.setChecked(true);

                // Tapping the current choice again only re-checks it; nothing is saved or redrawn.
                if (theSelection != currentSelection) {
                    currentSelection = theSelection;

                    // Remember this selection and recreate the app
                    editor.putInt(THEME_PREF_KEY, theSelection);
                    // commit() writes synchronously, so the new value is stored before
                    // redrawScreen runs.
                    editor.commit();

                    redrawScreen();
                }
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
        }

        // Every menu item is reported as handled, not only home.
        return true;
    }
}
