/*
 * Covers the session changes that a signed-in device must survive: an expired access token, a
 * refresh token the server no longer knows, a company whose trial has ended, and a role lowered by
 * an admin. Background status updates are sent straight into RetryIntent, and their answers are
 * counted through the app's own log. Screens are built one at a time from the intents the previous
 * screen started, and results are checked against the server model and the stored preferences.
 */
package com.daldaren.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.daldaren.android.activities.CompanyDisabledActivity;
import com.lordabex.models.User;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import standin.Model;

import static com.daldaren.android.AppTestSupport.SERVER;
import static com.daldaren.android.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: an expired or revoked session, limbo (the company disabled), permissions changed by an admin. */
@RunWith(RobolectricTestRunner.class)
public class SessionChangesJobTest extends StandInServerTestBase {

    /** The retry that a widget or notification button sends in the background, as the host delivers it. */
    private static void backgroundStatusUpdate(String status, String comment) {
        Context app = RuntimeEnvironment.getApplication();
        // The count is taken before the broadcast, so the wait ends once one more answer has been
        // logged, whatever the log already held.
        int answered = retriesAnswered();
        new RetryIntent().onReceive(app, new Intent(app, RetryIntent.class).putExtra("status", status).putExtra("comment", comment));
        AppTestSupport.waitFor(() -> retriesAnswered() > answered);
    }

    /** The retries answered so far, as the app's log tells them. */
    private static int retriesAnswered() {
        // Answers are counted as pieces of the split log: a log with two matches splits into three
        // pieces, so the value is one more than the matches, an offset that cancels out in the
        // comparison. The limit of -1 keeps the trailing empty piece when the log ends on a match.
        return SimpleAmazonLogs.getLogsFromDaysAgo(0).split("Retry Intent (Success|Failed)", -1).length;
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallReplayed() {
        String admin = AppTestSupport.signInNewAdmin();
        // The refresh token is kept before the call so the test can check afterwards that it was
        // used, revoked and replaced.
        String refresh = PreferenceHelper.get("refreshToken", "");
        SERVER.model.expireTokens(admin);

        backgroundStatusUpdate("in", "Back at my desk");

        Model.User user = SERVER.model.user(admin);
        assertEquals("in", user.status.status);
        assertEquals("Back at my desk", user.status.comment);
        // The refresh exchanged the old refresh token: the server revoked it and the device stored
        // a new one.
        assertTrue(SERVER.model.tokens.get(refresh).revoked);
        assertNotEquals(refresh, PreferenceHelper.get("refreshToken", ""));
        assertTrue(MyApplication.isUserLoggedIn(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void revokedRefreshTokenSignsOutWithTheTokenFailureMessage() {
        String admin = AppTestSupport.signInNewAdmin();
        String access = PreferenceHelper.get("accessToken", "");
        SERVER.model.expireTokens(admin);
        // With the tokens expired and the refresh token gone from the server, the refresh attempt
        // has to fail.
        SERVER.model.tokens.remove(PreferenceHelper.get("refreshToken", ""));
        // the status was last fetched long ago, so the tabs fetch it again
        PreferenceHelper.put("updateStatus", 1L);

        Robolectric.buildActivity(TabsActivity.class).setup();

        assertTrue(started(MainActivity.class).getBooleanExtra("token_failure", false));
        assertFalse(MyApplication.isUserLoggedIn(RuntimeEnvironment.getApplication()));
        assertEquals(0, CurrentUser.count(CurrentUser.class));
        // The server revokes the old access token asynchronously after the sign-out, so this is
        // awaited rather than asserted.
        AppTestSupport.waitFor(() -> SERVER.model.tokens.get(access).revoked);
    }

    @Test
    public void limboNotifiesOnceFromTheBackgroundAndHoldsTheDisabledScreenUntilTheCompanyIsPaid() {
        String admin = AppTestSupport.signInNewAdmin();
        // Ending the trial puts the company in limbo, which the background status updates that
        // follow run into.
        SERVER.model.endTrial(admin);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

        backgroundStatusUpdate("in", "");
        backgroundStatusUpdate("out", "");
        // Two background updates in limbo leave a single notification, so limbo is announced once
        // and not once per retry.
        assertEquals(1, notifications.size());
        Notification limbo = notifications.getNotification(1010);
        assertEquals(MainActivity.class.getName(), shadowOf(limbo.contentIntent).getSavedIntent().getComponent().getClassName());

        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity sends a user in limbo to the disabled screen, which is then built from that
        // intent.
        CompanyDisabledActivity screen = Robolectric.buildActivity(CompanyDisabledActivity.class, started(CompanyDisabledActivity.class)).setup().get();
        AppTestSupport.waitFor(() -> screen.getString(R.string.company_disabled).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        standin.PaidPlan.set(AppTestSupport.SERVER.model, admin, true);
        // Once the plan is paid, a retry leaves limbo: the tabs open, the stored limbo error is
        // reset to -1 and the notification is removed.
        screen.retry(null);
        started(TabsActivity.class);
        assertEquals(-1, (int) PreferenceHelper.get("current_limbo_error", 0));
        assertEquals(0, notifications.size());
    }

    @Test
    public void loweredRoleRebuildsTheTabsWithoutTheBoard() {
        AppTestSupport.signInNewAdmin();
        User sam = new User();
        sam.name = "Sam Standard";
        sam.email = "sam@standard.example";
        // The signed-in admin creates the second user; its password is then set on the server
        // model directly, so the test can sign in as that user.
        AppTestSupport.call(done -> ((MyApplication) RuntimeEnvironment.getApplication()).getApi().usersCreate(sam, done));
        SERVER.model.user(sam.email).password = AppTestSupport.PASSWORD;
        new PerformLogout().logout();
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        login.login(sam.email, AppTestSupport.PASSWORD);
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, started(TabsActivity.class)).setup().get();
        assertEquals(3, tabs.tabLayout.getTabCount());

        SERVER.model.setRole(sam.email, "Status only");
        // Switching tabs makes the app notice the new role: it finishes the tabs and restarts from
        // MainActivity, and the rebuilt tabs drop one tab.
        tabs.tabLayout.getTabAt(1).select();

        Intent restart = started(MainActivity.class);
        assertTrue(tabs.isFinishing());
        assertEquals("Status only", MyApplication.getCurrentUser().role().name);
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        TabsActivity rebuilt = Robolectric.buildActivity(TabsActivity.class, started(TabsActivity.class)).setup().get();
        assertEquals(2, rebuilt.tabLayout.getTabCount());
    }
}
