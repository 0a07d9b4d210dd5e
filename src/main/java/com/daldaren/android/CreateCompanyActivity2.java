/*
 * First company-creation step, which collects a name. A text watcher sets nameValid whenever the
 * field is non-empty and recolours the pill to show it. next either marks the field as required or
 * opens CreateCompanyActivity3 with the typed name in "company_name".
 */
package com.daldaren.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class CreateCompanyActivity2 extends SIOActivity {
    EditText companyName;
    /**
     * Whitespace-only text counts as valid, since only an empty string clears the flag.
     */
    boolean nameValid = false;//validation flags
    View pill;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_company2);
        getSupportActionBar().hide();
        companyName = findViewById(R.id.et_company_name);
        pill = findViewById(R.id.pill);

        companyName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The IME next action only removes focus from the field; it neither moves to
                // another view nor calls next.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    companyName.clearFocus();
                    handled = true;
                }
                return handled;
            }
        });

        companyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed on every edit, so deleting the last character turns the pill back to
                // the muted colour.
                if (s.toString().isEmpty()) {
                    nameValid = false;
                    updatePill();
                } else {
                    nameValid = true;
                    updatePill();
                }
            }
        });

    }

    /**
     * Both colours come from theme attributes, so the pill follows the active theme.
     */
    protected void updatePill() {
        if (nameValid) {
            pill.setBackgroundColor(ThemeAttributes.getColorFromAttribute(this,R.attr.successColor));
        } else {
            pill.setBackgroundColor(ThemeAttributes.getColorFromAttribute(this,R.attr.mutedBackgroundColor));
        }
    }

    public void next(View view) {
        if (!nameValid) {
            companyName.setError(getResources().getString(R.string.required));
            companyName.requestFocus();
        } else {
            Intent intent = new Intent(this, CreateCompanyActivity3.class);
            // The name is passed untrimmed, exactly as it was typed.
            intent.putExtra("company_name", companyName.getText().toString());
            startActivity(intent);
        }
    }
}
