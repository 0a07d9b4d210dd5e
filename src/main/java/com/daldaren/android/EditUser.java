package com.daldaren.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.daldaren.android.models.CompanyRoles;
import com.lordabex.Callback;
import com.lordabex.models.CreateUserResponse;
import com.lordabex.models.Role;
import com.lordabex.models.User;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.util.List;

import retrofit2.Response;

/**
 * Adds one user with a name, an e-mail and one of the company's roles. The server's field errors
 * are shown on the matching field.
 */
public class EditUser extends SIOActivity {

    EditText name, email;
    AppCompatSpinner roleSpinner;
    List<Role> roles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.add_item, getString(R.string.user)));

        name = findViewById(R.id.name);
        email = findViewById(R.id.email);
        roleSpinner = findViewById(R.id.role_spinner);
        roles = CompanyRoles.listAll();
        setupRoleSpinner();
    }

    /**
     * The company's default role is preselected, and the rows below list what the chosen role can
     * and cannot do.
     */
    protected void setupRoleSpinner() {
        new RoleSpinnerHelper().setupRoleSpinner(this, roles, null);
    }

    protected String getSelectedRoleId() {
        if (roles.isEmpty()) return PreferenceHelper.get("default_role_id", null, String.class);
        return roles.get(roleSpinner.getSelectedItemPosition()).id;
    }

    public void saveUser() {
        boolean invalid = false;
        if (name.getText().toString().isEmpty()) {
            name.setError(getString(R.string.required));
            invalid = true;
        }
        if (email.getText().toString().trim().isEmpty()) {
            email.setError(getString(R.string.required));
            invalid = true;
        }
        if (invalid) return;

        progressDialogInstance.show();
        User user = new User();
        user.name = name.getText().toString();
        user.email = email.getText().toString().trim();
        user.role_id = getSelectedRoleId();
        ((MyApplication) getApplication()).getApi().usersCreate(user, getCreateUserResponse());
    }

    protected Callback<CreateUserResponse> getCreateUserResponse() {
        return new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Response<CreateUserResponse> response) {
                // The board reloads on its next view, so the new user shows there.
                PreferenceHelper.put("updateBoard", 0L);
                progressDialogInstance.dismiss();
                new CompareMeta().compare((MyApplication) getApplication(), response.body().meta);
                finish();
            }

            @Override
            public void onFailure(Throwable t) {
                progressDialogInstance.dismiss();
                EditText field = "name".equals(t.getMessage()) ? name : "email".equals(t.getMessage()) ? email : null;
                if (ParseError.isCompanyLimitReached(t)) {
                    Toast.makeText(EditUser.this, getString(R.string.user_limit_reached), Toast.LENGTH_LONG).show();
                } else if (field != null && t.getCause() != null) {
                    field.setError(ParseError.getTranslation(getResources(), t.getCause().getMessage()));
                    field.requestFocus();
                } else {
                    ParseError.parse(EditUser.this, t);
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.saveoption, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.save) {
            saveUser();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
