/*
 * Covers MainActivity's routing at launch: a welcome screen with log-in and create-company buttons
 * when signed out, an expired-sign-in dialog when the intent carries "token_failure", a hand-off
 * to TabsActivity when signed in, and the company-disabled screen once the app is in limbo.
 * nextStarted reads which activity was launched by taking the next started intent from the shadow,
 * which also removes it from the queue.
 */
package com.daldaren.android;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.daldaren.android.activities.CompanyDisabledActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInServerTestBase {

    /**
     * Returns null when nothing was started; because the intent is consumed, successive calls see
     * successive launches, as the first test relies on after each click.
     */
    private static String nextStarted(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void startShowsTheWelcomeScreenWithTheWaysIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(main.getString(R.string.log_in), ((TextView) main.findViewById(R.id.login)).getText().toString());
        main.findViewById(R.id.login).performClick();
        assertEquals(LoginScreen.class.getName(), nextStarted(main));
        main.findViewById(R.id.create_company).performClick();
        assertEquals(CreateCompanyActivity2.class.getName(), nextStarted(main));
    }

    @Test
    public void tokenFailureTellsTheUserTheSignInExpired() {
        Intent intent = new Intent().putExtra("token_failure", true);
        Robolectric.buildActivity(MainActivity.class, intent).setup();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(dialog.getContext().getString(R.string.login_expired_text), message.getText().toString());
    }

    @Test
    public void startWhenSignedInOpensTheTabs() {
        AppTestSupport.signInNewAdmin();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(TabsActivity.class.getName(), nextStarted(main));
        // MainActivity finishes itself after handing over to the tabs.
        assertTrue(main.isFinishing());
    }

    @Test
    public void startInLimboOpensTheCompanyDisabledScreen() {
        String email = AppTestSupport.signInNewAdmin();
        // Ending the trial on the server makes the app's next request meet a disabled company.
        AppTestSupport.SERVER.model.endTrial(email);
        // The tabs' first request meets the ended trial; the company-disabled screen puts the app in limbo.
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        // The tabs' request runs asynchronously, so the test polls until some activity has been
        // started before reading it.
        AppTestSupport.waitFor(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        Intent disabled = shadowOf(tabs).getNextStartedActivity();
        assertEquals(CompanyDisabledActivity.class.getName(), disabled.getComponent().getClassName());
        // Creating CompanyDisabledActivity from that intent is what records the limbo state; only
        // after that does a fresh MainActivity route there.
        Robolectric.buildActivity(CompanyDisabledActivity.class, disabled).setup();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(CompanyDisabledActivity.class.getName(), nextStarted(main));
    }
}
