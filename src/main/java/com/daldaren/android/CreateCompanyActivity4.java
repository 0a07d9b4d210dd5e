/*
 * Final step of company sign-up: it collects a password twice, checks it, then creates the company
 * through two chained network calls and logs in. Two text watchers keep passwordValid and
 * password2Valid in step with the fields and repaint the pill after each edit. next() checks the
 * match, both flags and a six-character minimum again before calling createCompanyTask().
 * createCompanyTask() takes the email, company name and full name from the launching Intent's
 * extras. A temporary token request feeds its access token into the company-create call; success
 * of that call sets wasNewCompanyCreated and calls login(), and failures from either call go to
 * handleFailure().
 */
package com.daldaren.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daldaren.android.activities.AuthenticationActivity;
import com.lordabex.Callback;
import com.lordabex.models.CreateCompanyResponse;
import com.lordabex.models.Token;

import java.util.Locale;

import retrofit2.Response;

public class CreateCompanyActivity4 extends AuthenticationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_company4);
        getSupportActionBar().hide();

        password = findViewById(R.id.et_password1);
        password2 = findViewById(R.id.et_password2);
        pill = findViewById(R.id.pill);
        // Only afterTextChanged does work here. It recomputes the flags from both fields' current
        // text on each edit.
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing this field clears only passwordValid. A match sets both flags, because a
                // match proves both fields are non-empty.
                if (s.toString().isEmpty()) {
                    passwordValid = false;
                    updatePill();
                } else if (s.toString().equals(password2.getText().toString())) {
                    passwordValid = true;
                    password2Valid = true;
                    updatePill();
                } else {
                    // A mismatch clears only this field's flag, so password2Valid can stay true
                    // from an earlier match; next() therefore compares the two texts directly
                    // before it looks at the flags.
                    passwordValid = false;
                    updatePill();
                }
            }

        });
        // Mirrors the first watcher with the two fields swapped. An empty second field clears only
        // password2Valid, and a match sets both flags.
        password2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    password2Valid = false;
                    updatePill();
                } else if (s.toString().equals(password.getText().toString())) {
                    passwordValid = true;
                    password2Valid = true;
                    updatePill();
                } else {
                    password2Valid = false;
                    updatePill();
                }
            }

        });
    }

    EditText password, password2;
    View pill;

    boolean passwordValid = false, password2Valid = false;

    /**
     * The pill gets the theme's success color only when both flags are true, otherwise the muted
     * background color. The colors are resolved from theme attributes, so they follow the active
     * theme.
     */
    protected void updatePill(){
        if(passwordValid && password2Valid){
            pill.setBackgroundColor(ThemeAttributes.getColorFromAttribute(this, R.attr.successColor));
        }else{
            pill.setBackgroundColor(ThemeAttributes.getColorFromAttribute(this, R.attr.mutedBackgroundColor));
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: mismatch, empty first field,
     * empty second field, then length. Example: "abc" in both fields passes the first three
     * checks, fails the length check, and shows a toast plus errors on both fields.
     */
    public void next(View v){
        if(!password.getText().toString().equals(password2.getText().toString())){
            password.setError(getResources().getString(R.string.passwords_dont_match));
            password2.setError(getResources().getString(R.string.passwords_dont_match));
            password.requestFocus();
        }else if(!passwordValid){
            password.setError(getResources().getString(R.string.required));
            password.requestFocus();
        }else if(!password2Valid){
            password2.setError(getResources().getString(R.string.required));
            password2.requestFocus();
        }else if(password.getText().toString().length() < 6){
            Toast.makeText(this, getResources().getString(R.string.password_must_be_at_least_6_chars), Toast.LENGTH_SHORT).show();
            password.setError(getResources().getString(R.string.minimum_6_chars));
            password2.setError(getResources().getString(R.string.minimum_6_chars));
            password.requestFocus();
        }else{
            createCompanyTask();
        }
    }

    protected void createCompanyTask(){
        Intent intent = getIntent();
        // getStringExtra returns null for any extra the Intent lacks, and that null is passed on
        // to createCompany unchanged.
        createCompany(intent.getStringExtra("email"), password.getText().toString(), intent.getStringExtra("company_name"), intent.getStringExtra("full_name"));
    }

    public void createCompany(final String email, final String password, final String companyName, final String userName){
        // The progress dialog is shown here, and this class never dismisses it. The flow ends in
        // login() or in handleFailure().
        progressDialogInstance.show();
        MyApplication application = (MyApplication)getApplication();
        Callback<Token> tempTokensCallback = getTempTokensCallback(email, password, companyName, userName);
        // The first request asks for a temporary token, passing the application's ID and secret
        // and the "executive" argument. Its callback chains the company-create call.
        application.getApi().temporaryAuth(application.applicationID, application.secret, "executive", tempTokensCallback);
    }

    private Callback<Token> getTempTokensCallback(final String email, final String password, final String companyName, final String userName) {
        return new Callback<Token>() {
            @Override
            public void onResponse(Response<Token> response) {
                MyApplication application = (MyApplication)getApplication();
                // Reads access_token from the response body and passes it with the sign-up data
                // and the default locale's language to companyCreate, whose result goes to
                // getCreateCompanyCallback.
                application.getApi().companyCreate(response.body().access_token, companyName, userName, email, password, LanguageSupport.languageToSend(Locale.getDefault()), getCreateCompanyCallback(email, password));
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure(t);
            }
        };
    }

    private Callback<CreateCompanyResponse> getCreateCompanyCallback(final String email, final String password) {
        return new Callback<CreateCompanyResponse>() {
            @Override
            public void onResponse(Response<CreateCompanyResponse> response) {
                // Set before login() so that, if login later fails, handleFailure() knows the
                // company already exists. It then sends the user to the login screen instead of
                // passing the error to the superclass.
                wasNewCompanyCreated = true;
                login(email, password);
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure(t);
            }
        };
    }

    @Override
    public void handleFailure(Throwable t) {
        // A failure whose message contains "email" sends the translated text back to the caller as
        // RESULT_OK and closes this screen. A failure without a message takes the other branch.
        if(t.getMessage() != null && t.getMessage().contains("email")){
            Intent intent = new Intent();
            intent.putExtra("result", getTranslatedError(t));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }else{
            // The company was created but a later step failed. Stored tokens are reset, a toast
            // reports the account, and LoginScreen starts in a new task that clears the back
            // stack.
            if(wasNewCompanyCreated){
                resetTokensIfStored();
                Toast.makeText(this, getString(R.string.your_account_was_created), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(this, LoginScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }else{
                Log.d("Failure", "Handle failure in super class");
                super.handleFailure(t);
            }
        }
    }

}
