/*
 * A settings screen with a sound toggle stored under "sound" in the default SharedPreferences,
 * defaulting to true. It also has click handlers that open the agreement and terms, the privacy
 * policy and the theme settings.
 */
package com.daldaren.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.daldaren.android.views.LegalTermsTextView;

public class GeneralSettings extends SIOActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A single editor is shared by every toggle change.
        final SharedPreferences.Editor editor = prefs.edit();

        SwitchCompat switchView = findViewById(R.id.switchView);
        switchView.setChecked(prefs.getBoolean("sound", true));
        // The listener is attached after setChecked, so loading the stored value does not write it
        // back.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                editor.putBoolean("sound", checked);
                // commit writes synchronously before returning, so the value is stored before the
                // next change.
                editor.commit();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish();  return true; }
        return super.onOptionsItemSelected(item);
    }

    public void pressSound(View v){
        // v.findViewById searches v and its descendants, so the clicked view must contain the
        // switch. Toggling it fires the listener, which saves the new value.
        SwitchCompat switchView = v.findViewById(R.id.switchView);
        switchView.setChecked(!switchView.isChecked());
    }

    public void aat(View v){
        LegalTermsTextView.goToAgreementAndTerms(this);
    }

    public void pp(View v){
        LegalTermsTextView.goToPrivacyPolicy(this);
    }

    public void pressThemes(View v){
        // Opens ThemeSettings on top of this screen, so back returns here.
        Intent intent = new Intent(GeneralSettings.this, ThemeSettings.class);
        startActivity(intent);
    }

}
