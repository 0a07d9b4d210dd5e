/*
 * Runs the login as a chain of API callbacks: token request, profile fetch, company fetch, then
 * device lookup, each started from the previous step's onResponse. Every onFailure goes to
 * handleFailure. That method hides the progress dialog, logs out if tokens were already saved
 * (tracked by areTokensStored) and shows a translated error. Only a device result that came from
 * the API opens TabsActivity as a fresh task.
 */
package com.daldaren.android.activities;

import android.content.Intent;

import com.daldaren.android.CompanySettingsStorage;
import com.daldaren.android.CurrentUser;
import com.daldaren.android.MyApplication;
import com.daldaren.android.ParseError;
import com.daldaren.android.PerformLogout;
import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.TabsActivity;
import com.daldaren.android.UserStatus;
import com.daldaren.android.models.CurrentDevice;
import com.lordabex.Callback;
import com.lordabex.models.CreateCompanyResponse;
import com.lordabex.models.CreateUserResponse;
import com.lordabex.models.Device;
import com.lordabex.models.Status;
import com.lordabex.models.Token;
import com.lordabex.models.User;
import com.lordabex.preferencehelper.PreferenceHelper;

import retrofit2.Response;

public class AuthenticationActivity extends SIOActivity {


    /**
     * Set once tokens are written, so handleFailure knows whether there is a partial login to
     * undo.
     */
    public boolean areTokensStored = false;
    /**
     * Saved as the "quicksetup" preference when tokens arrive; nothing in this class sets it to
     * true.
     */
    public boolean wasNewCompanyCreated = false;


    public void login(String emailOrTelephone, String password) {
        progressDialogInstance.show();
        ((MyApplication) this.getApplication()).getApi().getTokens(emailOrTelephone,password,"executive",this.getTokensCallback());
    }


    private Callback<Token> getTokensCallback() {
        return new Callback<Token>() {
            @Override
            public void onResponse(Response<Token> response) {
                // Old data is wiped before the new tokens are written, so the wipe cannot erase
                // them.
                new PerformLogout().removeAllStoredData();
                PreferenceHelper.put("accessToken", response.body().access_token);
                PreferenceHelper.put("refreshToken", response.body().refresh_token);
                PreferenceHelper.put("quicksetup", wasNewCompanyCreated);
                areTokensStored = true;
                ((MyApplication) getApplication()).getApi().usersMyProfile(null, "memberships,memberships.group,role,phones,status,status.changed_by_user,recents", getUserCallback());
            }
            @Override
            public void onFailure(Throwable error) {
                handleFailure(error);
            }
        };
    }


    private Callback<CreateUserResponse> getUserCallback() {
        return new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Response<CreateUserResponse> response) {
                ((MyApplication) getApplication()).getApi().companyMy("billing, beacons, fences, groups, favorites, networks, roles",getCompanyCallback(response));
            }
            @Override
            public void onFailure(Throwable error) {
                handleFailure(error);
            }
        };
    }


    /**
     * Takes the profile response so the user and its Last-Modified header are stored only after
     * the company also loads.
     */
    private Callback<CreateCompanyResponse> getCompanyCallback(final Response<CreateUserResponse> userResponse) {
        return new Callback<CreateCompanyResponse>() {
            @Override
            public void onResponse(Response<CreateCompanyResponse> response) {
                User user = userResponse.body().users;
                storeUserSettings(user);

                PreferenceHelper.put("user_lang", user.lang, String.class);

                // Keeps the profile's Last-Modified header, the current time in milliseconds and a
                // flag marking a fresh login.
                PreferenceHelper.put("last_modified_status", userResponse.headers().get("Last-Modified"), String.class);
                PreferenceHelper.put("updateStatus", System.currentTimeMillis());
                PreferenceHelper.put("justLoggedIn", true);

                checkIfOutOfDate(response.body().meta.update_available);
                CompanySettingsStorage companySettingsStorage = new CompanySettingsStorage(AuthenticationActivity.this);
                // Company settings are saved before the device lookup, which is the last step.
                companySettingsStorage.save(response.body().companies, response.body().meta, null);
                CurrentDevice.find(AuthenticationActivity.this, getCreateDeviceCallback());
            }
            @Override
            public void onFailure(Throwable error) {
                handleFailure(error);
            }
        };
    }

    private CurrentDevice.CurrentDeviceCallback getCreateDeviceCallback() {
        return new CurrentDevice.CurrentDeviceCallback() {
            @Override
            public void onReady(Device device, int resultFrom) {
                // Any other result goes to handleFailure with an empty-message Throwable. Having
                // no cause, it ends in the generic please-try-again text.
                if (resultFrom == CurrentDevice.RESULT_SUCCESS_API) {
                    Intent intent = new Intent(AuthenticationActivity.this, TabsActivity.class);
                    // CLEAR_TASK together with NEW_TASK drops the login screens from the back
                    // stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    handleFailure(new Throwable(""));
                }
            }
        };
    }

    private void checkIfOutOfDate(boolean update_available) {

        if (update_available) {
            // Fixed version code stored as the out-of-date threshold whenever the server reports
            // an update.
            int minimumVersion = 115;

            PreferenceHelper.put("out_of_date_version_code", minimumVersion);
        }
    }

    public void handleFailure(Throwable error) {
        progressDialogInstance.dismiss();
        resetTokensIfStored();
        showBasicAlert(getString(R.string.error), getTranslatedError(error));
    }

    /**
     * Undoes a half-finished login through PerformLogout only when tokens were stored, then clears
     * the flag so a second failure does nothing more.
     */
    public void resetTokensIfStored() {
        if (!areTokensStored)
            return;

        PerformLogout logout = new PerformLogout();
        logout.logout();
        areTokensStored = false;
    }

    private void storeUserSettings(User user) {
        CurrentUser currentUser = new CurrentUser(user);
        currentUser.save();

        // Each recent status from the profile becomes its own UserStatus row.
        for(Status status : user.recents) {
            UserStatus userStatus = new UserStatus(status);
            userStatus.save();
        }
    }


    /**
     * Checks in order: no message gives the retry text, the revoked-token message means bad
     * credentials, and an unresolved host means no connection. Otherwise the message and its
     * cause's message are both translated and formatted together. Without a cause message it
     * returns the retry text.
     */
    public String getTranslatedError(Throwable error) {
        String errorMessage = error.getMessage();
        Throwable originalException = error.getCause();

        if (errorMessage == null)
            return getString(R.string.please_try_again);

        if (errorMessage.equalsIgnoreCase("The access token was revoked"))
            return getString(R.string.invalid_username_or_password);

        if (errorMessage.contains("No address associated with hostname"))
            return getString(R.string.check_your_internet_connection);

        if (originalException != null && originalException.getMessage() != null) {

            String translatedErrorMessage = ParseError.getTranslation(getResources(), errorMessage);
            String translatedOriginalMessage = ParseError.getTranslation(getResources(), originalException.getMessage());
            return getString(R.string.format_error, translatedErrorMessage, translatedOriginalMessage);
        } else {
            return getString(R.string.please_try_again);
        }
    }

}
