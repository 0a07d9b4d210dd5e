/*
 * Checks that two text fields are filled and passes them to the inherited login method. Both the
 * Go key on the second field and the button run startLoginProcess. forgotPassword opens
 * ForgotPassword with the current email, and onActivityResult shows a confirmation and copies the
 * returned email back into the first field.
 */
package com.daldaren.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.daldaren.android.activities.AuthenticationActivity;

/**
 * Login activity with email and password fields and a forgot-password link.
 */
public class LoginScreen extends AuthenticationActivity {

    /**
     * et1 carries the email, as its text is sent to ForgotPassword as "email"; et2 is the second
     * argument to login.
     */
    EditText et1, et2;

    TextView button;

    /**
     * Request code that onActivityResult uses to recognise the ForgotPassword result.
     */
    private int forgotPasswordRequestCode = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_screen);

        getSupportActionBar().hide();

        et1 = findViewById(R.id.et1);
        et2 = findViewById(R.id.et2);

        et2.setOnEditorActionListener(getEditorActionListener());

        button = findViewById(R.id.updatestatus);
        button.setOnClickListener(getLoginButtonOnClickListener());

        underlineForgotPassword();

    }

    private TextView.OnEditorActionListener getEditorActionListener(){

        return new TextView.OnEditorActionListener() {

            @Override

            public boolean onEditorAction(TextView v, int actionid, KeyEvent event) {

                // Only the Go action starts a login. Returning false for other actions leaves them
                // to the default handling.
                if (actionid == EditorInfo.IME_ACTION_GO) {

                    startLoginProcess();
                    return true;

                }

                return false;

            }

        };

    }

    private View.OnClickListener getLoginButtonOnClickListener(){

        return new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                startLoginProcess();
            }
        };

    }

    private void startLoginProcess(){

        // The checks run in order, so only the first empty field gets the error and the focus.
        // Whitespace-only text counts as filled.
        if (et1.getText().toString().isEmpty()) {

            et1.setError(getString(R.string.required));
            et1.requestFocus();

        }
        else if (et2.getText().toString().isEmpty()) {

            et2.setError(getString(R.string.required));
            et2.requestFocus();

        }
        else {

            login(et1.getText().toString(), et2.getText().toString());
        }

    }

    private void underlineForgotPassword() {

        TextView forgotPassword = findViewById(R.id.fptv);
        forgotPassword.setPaintFlags(forgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    }

    public void forgotPassword(View view) {

        Intent intent = new Intent(this, ForgotPassword.class);

        // An empty field adds no extra at all, rather than an empty string.
        if (et1.getText().toString().length() > 0)
        intent.putExtra("email", et1.getText().toString());

        startActivityForResult(intent, forgotPasswordRequestCode);
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Requires RESULT_OK and the matching request code, so a cancelled ForgotPassword changes
        // nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == forgotPasswordRequestCode){

            showBasicAlert(getString(R.string.forgot_password), getString(R.string.forgot_password_dialog));

            // Replaces the field's content with the "email" extra returned by ForgotPassword.
            et1.setText(data.getStringExtra("email"));
            
        }
        
        
    }
    


}
