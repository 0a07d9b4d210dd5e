/*
 * Screen shown while the company is disabled: it sets limbo code 1 and pings the API until a call
 * succeeds or the user logs out. A successful ping clears the limbo flags and returns to
 * TabsActivity, while a failed one only shows a toast. disableFromBackground sets the same code
 * without opening this screen.
 */
package com.daldaren.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.daldaren.android.MyApplication;
import com.daldaren.android.PerformLogout;
import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.TabsActivity;
import com.daldaren.android.helpers.LimboHelper;
import com.lordabex.Callback;
import com.lordabex.libraries.ContextHelper;

import retrofit2.Response;

public class CompanyDisabledActivity extends SIOActivity {

    private static int LIMBO_CODE_COMPANY_DISABLED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_error);
        getSupportActionBar().hide();

        TextView title = findViewById(R.id.title);
        title.setText(getString(R.string.disabled_item, getString(R.string.company)));

        LimboHelper.disable(LIMBO_CODE_COMPANY_DISABLED);
        // retry ignores its View, so it runs once on open with null as well as from a click.
        this.retry(null);
    }

    public void retry(View v) {
        progressDialogInstance.show();
        ((MyApplication) this.getApplication()).getApi().ok(getRetryCallback());
    }

    protected Callback<Object> getRetryCallback() {
        return new Callback<Object>() {
            @Override
            public void onResponse(Response<Object> response) {
                LimboHelper.resetLimboFlags();
                Intent loadDashboard = new Intent(CompanyDisabledActivity.this, TabsActivity.class);
                startActivity(loadDashboard);
                finish();
            }
            @Override
            public void onFailure(Throwable error) {
                // The screen stays open on failure so the user can retry or log out.
                progressDialogInstance.dismiss();
                Toast.makeText(ContextHelper.get(), getString(R.string.company_disabled), Toast.LENGTH_SHORT).show();
            }
        };
    }
    public void logout(View v) {
        PerformLogout logout = new PerformLogout();
        logout.logout();
        // Logs out first, then opens the login screen and closes this one.
        startActivity(logout.getLoginScreenIntent(this));
        finish();
    }
    public static void disableFromBackground() {
        LimboHelper.disableFromBackground(LIMBO_CODE_COMPANY_DISABLED);
    }
}
