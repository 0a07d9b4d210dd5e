/*
 * Walks through the sign-in jobs screen by screen: creating a company in its steps, signing in,
 * the forgotten-password flow and signing out. Each activity is built from the intent the previous
 * screen started, so a wrong transition shows up at once. Results are then checked on the server
 * model, in the local database and in the stored preferences. Tests that need an account start
 * from a new admin and sign out first when the job begins signed out.
 */
package com.daldaren.android;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.daldaren.android.models.CompanyGroups;
import com.lordabex.models.Group;
import com.lordabex.models.Network;
import com.lordabex.preferencehelper.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.Model;

import static com.daldaren.android.AppTestSupport.call;
import static com.daldaren.android.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: create a company with its quick setup, sign in, reset the password, sign out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class SignInJobsTest extends StandInServerTestBase {

    /**
     * Builds the activity from the intent the previous screen started, which carries whatever that
     * screen passed on.
     */
    static <T extends Activity> T open(Class<T> activity) {
        return Robolectric.buildActivity(activity, started(activity)).setup().get();
    }

    /**
     * Sets a field's text directly, without focus or key events.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** An admin whose company exists on the server, signed out on this device. */
    private static String signedOutAdmin() {
        String admin = AppTestSupport.signInNewAdmin();
        new PerformLogout().logout();
        return admin;
    }

    @Test
    public void createCompanyFromTheWelcomeScreenSignsTheAdminInAndOpensQuickSetup() {
        // The welcome screen's create-company button starts step 2; steps 3 and 4 each receive the
        // earlier answers through the intent that open reads.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.create_company).performClick();
        CreateCompanyActivity2 step2 = open(CreateCompanyActivity2.class);
        type(step2, R.id.et_company_name, "Globex");
        step2.next(null);
        CreateCompanyActivity3 step3 = open(CreateCompanyActivity3.class);
        type(step3, R.id.et_full_name, "Gia Boss");
        type(step3, R.id.et_email, "gia@globex.example");
        step3.findViewById(R.id.next).performClick();
        CreateCompanyActivity4 step4 = open(CreateCompanyActivity4.class);
        type(step4, R.id.et_password1, "globex1");
        type(step4, R.id.et_password2, "globex1");
        // Step 4 creates the company and signs its admin in, after which the tabs open and quick
        // setup follows.
        step4.next(null);

        open(TabsActivity.class);
        started(QuickSetup.class);
        Model.User admin = AppTestSupport.SERVER.model.user("gia@globex.example");
        assertEquals("Globex", admin.company.name);
        // The creator of a company is given the administrator role.
        assertEquals("Administrator", admin.role().name);
        assertEquals("gia@globex.example", MyApplication.getCurrentUser().email);
    }

    @Test
    public void passwordStepRefusesMismatchedAndShortPasswordsWithoutCallingTheServer() {
        // Comparing the company count before and after shows that neither refusal reached the
        // server.
        int companies = AppTestSupport.SERVER.model.companies.size();
        // Step 4 is built directly with the extras the earlier steps would have passed.
        Intent intent = new Intent().putExtra("company_name", "Initech").putExtra("full_name", "Ian").putExtra("email", "ian@initech.example");
        CreateCompanyActivity4 step4 = Robolectric.buildActivity(CreateCompanyActivity4.class, intent).setup().get();
        EditText password = step4.findViewById(R.id.et_password1);

        type(step4, R.id.et_password1, "secret1");
        type(step4, R.id.et_password2, "secret2");
        step4.next(null);
        // The mismatch is reported on the first password field.
        assertEquals(step4.getString(R.string.passwords_dont_match), password.getError().toString());
        // Five characters, one below the minimum of six; both fields match, so only the length
        // rule applies.
        type(step4, R.id.et_password1, "abc12");
        type(step4, R.id.et_password2, "abc12");
        step4.next(null);
        assertEquals(step4.getString(R.string.minimum_6_chars), password.getError().toString());

        assertEquals(companies, AppTestSupport.SERVER.model.companies.size());
    }

    @Test
    public void signInStoresTheSessionAndTheCompanyAndOpensTheTabs() {
        String admin = AppTestSupport.signInNewAdmin();
        // A group and a network are created while signed in, and then the device signs out, so the
        // later sign-in has to fetch them again.
        call(done -> ((MyApplication) RuntimeEnvironment.getApplication()).getApi().groupsCreate(new Group(null, "Sales"), done));
        Network office = new Network();
        office.name = "Office";
        office.ssid = "office-wifi";
        office.status_on_entry = "in";
        office.status_on_exit = "out";
        call(done -> ((MyApplication) RuntimeEnvironment.getApplication()).getApi().networksCreate(office, done));
        new PerformLogout().logout();

        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.login).performClick();
        LoginScreen login = open(LoginScreen.class);
        type(login, R.id.et1, admin);
        type(login, R.id.et2, AppTestSupport.PASSWORD);
        login.findViewById(R.id.updatestatus).performClick();

        open(TabsActivity.class);
        started(QuickSetupNonAdmin.class);
        assertEquals(admin, MyApplication.getCurrentUser().email);
        // Sign-in stores the company's groups and networks locally.
        assertEquals("Sales", CompanyGroups.first(CompanyGroups.class).name);
        assertEquals("office-wifi", CompanyNetworks.first(CompanyNetworks.class).ssid);
        Model.Token token = AppTestSupport.SERVER.model.tokens.get(PreferenceHelper.get("accessToken", ""));
        assertEquals(admin, token.user.email);
        String deviceId = PreferenceHelper.get("device_id", "");
        // Sign-in also registers the device with the user on the server, under the device id
        // stored in the preferences.
        assertTrue(AppTestSupport.SERVER.model.user(admin).devices.stream().anyMatch(d -> d.id.equals(deviceId)));
    }

    @Test
    public void signInMarksTheEmptyFieldAndRefusesAWrongPassword() {
        String admin = signedOutAdmin();
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        TextView button = login.findViewById(R.id.updatestatus);
        EditText email = login.findViewById(R.id.et1);
        EditText password = login.findViewById(R.id.et2);

        // Empty fields are flagged one at a time: the email first, and the password only once the
        // email is filled in.
        button.performClick();
        assertEquals(login.getString(R.string.required), email.getError().toString());
        email.setText(admin);
        button.performClick();
        assertEquals(login.getString(R.string.required), password.getError().toString());
        password.setText("not-the-password");
        button.performClick();

        // The wrong password reaches the server, and its refusal arrives asynchronously as an
        // alert dialog.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(login.getString(R.string.invalid_username_or_password), message.getText().toString());
        assertFalse(MyApplication.isUserLoggedIn(login));
    }

    @Test
    public void forgotPasswordSendsTheResetForAKnownEmailAndTellsOfAnUnknownOne() {
        String admin = signedOutAdmin();
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        // The email typed on the login screen is passed on to the reset screen.
        type(login, R.id.et1, "nobody@nowhere.example");
        login.findViewById(R.id.fptv).performClick();
        Intent request = started(ForgotPassword.class);
        ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class, request).setup().get();

        // An unknown email keeps the screen open and shows a toast.
        forgot.send(null);
        AppTestSupport.waitFor(() -> forgot.getString(R.string.email_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(forgot.isFinishing());
        type(forgot, R.id.et, admin);
        forgot.send(null);
        // A known email finishes the screen once the server has recorded the reset.
        AppTestSupport.waitFor(forgot::isFinishing);

        assertTrue(AppTestSupport.SERVER.model.user(admin).passwordResetAt > 0);
        // Returning the result fills the login screen's email field with the address used and
        // shows a dialog.
        shadowOf(login).receiveResult(request, shadowOf(forgot).getResultCode(), shadowOf(forgot).getResultIntent());
        assertEquals(admin, ((EditText) login.findViewById(R.id.et1)).getText().toString());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(login.getString(R.string.forgot_password_dialog), message.getText().toString());
    }

    @Test
    public void forgotPasswordWhoseTemporaryTokenIsRefusedAsksToTryAgain() throws Exception {
        String admin = signedOutAdmin();
        ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class, new Intent().putExtra("email", admin)).setup().get();
        long handedOut = temporaryTokens().count();
        forgot.send(null);
        // the server revokes the temporary token once it has handed it out, before the reset uses it
        for (int i = 0; i < 12000 && temporaryTokens().count() == handedOut; i++) Thread.sleep(5);
        // Revoking every temporary token makes the reset request fail; the finally block restores
        // them even if the dialog never appears.
        temporaryTokens().forEach(t -> t.revoked = true);
        try {
            AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            temporaryTokens().forEach(t -> t.revoked = false);
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(forgot.getString(R.string.please_try_again), message.getText().toString());
        // Zero means the server recorded no reset.
        assertEquals(0, AppTestSupport.SERVER.model.user(admin).passwordResetAt);
    }

    private static Stream<Model.Token> temporaryTokens() {
        synchronized (AppTestSupport.SERVER.model) {
            // The matching tokens are copied while the model's lock is held, so the returned
            // stream reads a snapshot and not the live map that the server changes.
            return AppTestSupport.SERVER.model.tokens.values().stream().filter(t -> t.user == null).collect(Collectors.toList()).stream();
        }
    }

    @Test
    public void signOutDeletesTheDeviceRevokesTheTokensAndClearsTheApp() throws Exception {
        String admin = AppTestSupport.signInNewAdmin();
        String token = PreferenceHelper.get("accessToken", "");
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();

        // The logout row asks for confirmation, and its positive button signs out.
        tabs.findViewById(R.id.logoutrow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        started(MainActivity.class);
        assertTrue(tabs.isFinishing());
        Model.User user = AppTestSupport.SERVER.model.user(admin);
        // The server-side cleanup happens asynchronously: the device is deleted and the token
        // revoked.
        AppTestSupport.waitFor(() -> user.devices.isEmpty() && AppTestSupport.SERVER.model.tokens.get(token).revoked);
        // A raw request with the old token shows that the server now refuses it with 401.
        HttpURLConnection later = (HttpURLConnection) new URL(AppTestSupport.SERVER.baseUrl() + "api/v4/ok").openConnection();
        later.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, later.getResponseCode());
        assertFalse(MyApplication.isUserLoggedIn(tabs));
        assertEquals(0, CurrentUser.count(CurrentUser.class));
        // The stored company data and the local user are cleared, and a widget update broadcast
        // refreshes any home screen widget.
        assertFalse(PreferenceHelper.contains("companyName"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())));
    }
}
