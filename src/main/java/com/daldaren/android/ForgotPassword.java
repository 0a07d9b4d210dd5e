/*
 * Lets the user request a password reset by email through two chained API calls. send validates
 * the address, shows the progress dialog and asks for a temporary token using the application's
 * credentials. The token callback passes that token and the email to resetPassword. On success the
 * activity finishes with RESULT_OK and the email, so the caller can reuse it. Failures dismiss the
 * dialog and show either a not-found toast or a generic alert. The field can be pre-filled from an
 * "email" extra.
 */
package com.daldaren.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lordabex.CallAPI;
import com.lordabex.Callback;
import com.lordabex.models.Token;

import retrofit2.Response;

public class ForgotPassword extends SIOActivity {

    EditText et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView tv = findViewById(R.id.subtext);
        tv.setText(getResources().getString(R.string.forgot_password_text, getResources().getString(R.string.app_name_sio)));
        et = findViewById(R.id.et);
        String email = getIntent().getStringExtra("email");
        if(email != null){
            et.setText(email);
        }
    }

    /**
     * The generic alert shared by the token failure path and by any reset failure other than
     * "404".
     */
    protected void showFailure(){showBasicAlert(getString(R.string.error), getString(R.string.please_try_again));}

    protected Callback<Object> getForgotPasswordCallback(final String email) {
        return new Callback<Object>() {
            @Override
            public void onResponse(Response<Object> response) {
                Intent intent = new Intent();
                // The email goes back to the caller under the same "email" key this screen reads
                // on start.
                intent.putExtra("email", email);
                setResult(RESULT_OK, intent);
                finish();
            }
            @Override
            public void onFailure(Throwable t) {
                progressDialogInstance.dismiss();
                // Only a failure whose message equals "404" (case-insensitive) is reported as an
                // unknown address. Any other failure gets the generic alert.
                if ("404".equalsIgnoreCase(t.getMessage())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.email_not_found), Toast.LENGTH_LONG).show();
                }
                else {
                    showFailure();
                }
            }
        };
    }

    protected Callback<Token> getTempTokenCallback(final String email) {
        return new Callback<Token>() {
            @Override
            public void onResponse(Response<Token> response) {
                CallAPI api = ((MyApplication) getApplication()).getApi();
                // The temporary token's access_token authorises the reset call. The email is
                // carried into the next callback so it can be returned on success.
                String access_token = response.body().access_token;
                api.resetPassword(access_token, email, getForgotPasswordCallback(email));
            }
            @Override
            public void onFailure(Throwable t) {
                showFailure();
                progressDialogInstance.dismiss();
            }
        };
    }

    public void send(View v){
        String email = et.getText().toString();
        if(!email.contains("@") || !email.contains(".")){ et.setError(getString(R.string.invalid)); return; }
        progressDialogInstance.show();
        MyApplication app = (MyApplication) getApplication();
        Callback<Token> tempTokenCallback = getTempTokenCallback(email);
        // Starts the chain. The progress dialog stays up until a failure callback dismisses it or
        // the activity finishes.
        app.getApi().temporaryAuth(app.applicationID, app.secret, "executive", tempTokenCallback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish();  return true; }
        return super.onOptionsItemSelected(item);
    }
}
