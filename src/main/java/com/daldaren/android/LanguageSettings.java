/*
 * Lets the user pick one app language from LanguageSupport.supportedLanguages and sends a changed
 * choice to the server when they leave. onCreate inflates one row per supported language into a
 * LinearLayout and checks the row that matches the "user_lang" preference. It keeps every radio
 * button in rbList so that selectGroup can make the rows behave as a single-choice group.
 * selectedLang holds the display name, not the code. Both exits, the back button and the action
 * bar home arrow, map that name back to a code. If the code equals the stored one the activity
 * finishes at once; otherwise the profile-update API is called, and its callback stores the
 * returned language and finishes.
 */
package com.daldaren.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lordabex.Callback;
import com.lordabex.models.CreateUserResponse;
import com.lordabex.models.User;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class LanguageSettings extends SIOActivity {

    /**
     * Holds every row's radio button in list order. Each button sits in its own inflated row, so
     * no RadioGroup ties them together, and selectGroup has to uncheck all of them by hand.
     */
    List<RadioButton> rbList = new ArrayList<RadioButton>();

    /**
     * Display name of the chosen language, compared by name. It starts at the same default that
     * getLanguageFromCode returns for an unknown code.
     */
    String selectedLang = "English (US)";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        LinearLayout ll = findViewById(R.id.ll);


        for (int i = 0; i < LanguageSupport.supportedLanguages.size(); i++) {

            LanguageSupport.Language item = LanguageSupport.supportedLanguages.get(i);


            // Inflated with a null parent, so the row is attached only when addView runs below.
            View convertView = getLayoutInflater().inflate(R.layout.grouprow, null);
            RadioButton radioButton = convertView.findViewById(R.id.rb);


            // show the selected group
            radioButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Passes the whole row (the button's parent) so that selectGroup can find both
                    // the button and its label inside it.
                    selectGroup((View) v.getParent());
                }

            });



            // A missing preference falls back to "en", which maps to "English (US)".
            String currentLanguage = sharedPreferences.getString("user_lang", "en");

            String userLang = LanguageSupport.getLanguageFromCode(currentLanguage);

            // An unknown stored code also falls back to "English (US)", so that row is checked.
            // Display names in the table are distinct, so at most one row is checked.
            if (userLang.equalsIgnoreCase(item.lang)) {
                radioButton.setChecked(true);
                selectedLang = item.lang;
            }


            // set the title
            TextView title = convertView.findViewById(R.id.tv);
            title.setText(item.lang);


            rbList.add(radioButton);


            ll.addView(convertView);

        }

    }

    /**
     * v must be a row that holds both the rb button and the tv label. The label text becomes
     * selectedLang, so the shown name must match a lang entry for getCodeFromLanguage to find its
     * code; otherwise the code falls back to "en".
     */
    public void selectGroup(View v) {


        for (int i = 0; i < rbList.size(); i++) {
            RadioButton rb = rbList.get(i);

            rb.setChecked(false);

        }

        RadioButton selectedRB = v.findViewById(R.id.rb);
        selectedRB.setChecked(true);

        TextView tv = v.findViewById(R.id.tv);
        selectedLang = tv.getText().toString();


    }

    private void changeLanguageApi(String code){

        // Dismissed only in onFailure; on success the activity finishes instead.
        progressDialogInstance.show();

        User user = new User();
        // Only lang is set on the new User, so the update carries just the language code.
        user.lang = code;

        ((MyApplication) getApplication()).getApi().usersUpdateMyProfile("", user, getUserCallback());

    }

    private Callback<CreateUserResponse> getUserCallback() {
        return new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Response<CreateUserResponse> response) {



                // Stores the language the server returned, not the requested code, so the
                // preference mirrors the server's value.
                PreferenceHelper.put("user_lang", response.body().users.lang);

                CompareMeta compare = new CompareMeta();
                compare.compare(((MyApplication)getApplication()), response.body().meta);

                finish();

            }

            @Override
            public void onFailure(Throwable t) {

                ParseError.parse(LanguageSettings.this, t);

                progressDialogInstance.dismiss();
            }
        };
    }


    @Override
    public void onBackPressed() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // For example, "Français (Canada)" gives "fr-ca". If that equals the stored "user_lang"
        // (case ignored), nothing is sent.
        String code = LanguageSupport.getCodeFromLanguage(selectedLang);

        if (code.equalsIgnoreCase(sharedPreferences.getString("user_lang", "en"))){

            finish();

        }
        else {

            // Does not finish here. The activity closes only when the update succeeds, and it
            // stays open after a failure.
            changeLanguageApi(code);

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id ==android.R.id.home) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            String code = LanguageSupport.getCodeFromLanguage(selectedLang);

            if (code.equalsIgnoreCase(sharedPreferences.getString("user_lang", "en"))){

                finish();

            }
            else {

                changeLanguageApi(code);

            }


            // Consumes the home event in both branches, so the default up navigation never runs.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
