package com.daldaren.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

/**
 * This is the user step of company creation: it takes the full name and e-mail of the first
 * user and passes them on to CreateCompanyActivity4 with the company name from step 2. When step
 * 4 rejects the e-mail, its "result" text is shown on the e-mail field.
 */
public class CreateCompanyActivity3 extends SIOActivity {
    static final int CREATE_COMPANY = 3;

    EditText fullName, email;
    boolean fullNameValid = false, emailValid = false;//validation flags
    View pill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_company3);
        getSupportActionBar().hide();
        fullName = findViewById(R.id.et_full_name);
        email = findViewById(R.id.et_email);
        pill = findViewById(R.id.pill);

        fullName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                fullNameValid = !s.toString().isEmpty();
                updatePill();
            }
        });

        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                emailValid = Patterns.EMAIL_ADDRESS.matcher(s.toString().trim()).matches();
                updatePill();
            }
        });
    }

    /**
     * The pill turns the success colour only while both fields are valid.
     */
    protected void updatePill() {
        if (fullNameValid && emailValid) {
            pill.setBackgroundColor(ThemeAttributes.getColorFromAttribute(this, R.attr.successColor));
        } else {
            pill.setBackgroundColor(ThemeAttributes.getColorFromAttribute(this, R.attr.mutedBackgroundColor));
        }
    }

    public void next(View view) {
        if (!fullNameValid) {
            fullName.setError(getString(R.string.required));
            fullName.requestFocus();
        } else if (email.getText().toString().isEmpty()) {
            email.setError(getString(R.string.required));
            email.requestFocus();
        } else if (!emailValid) {
            email.setError(getString(R.string.format_error, getString(R.string.email), getString(R.string.invalid_er)));
            email.requestFocus();
        } else {
            Intent intent = new Intent(this, CreateCompanyActivity4.class);
            intent.putExtra("company_name", getIntent().getStringExtra("company_name"));
            intent.putExtra("full_name", fullName.getText().toString());
            intent.putExtra("email", email.getText().toString().trim());
            startActivityForResult(intent, CREATE_COMPANY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Step 4 comes back with RESULT_OK only when the server refused the e-mail.
        if (requestCode == CREATE_COMPANY && resultCode == Activity.RESULT_OK && data != null) {
            email.setError(data.getStringExtra("result"));
            email.requestFocus();
        }
    }
}
