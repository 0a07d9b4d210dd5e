/*
 * Robolectric tests of CompanyQuickPicks, the editor an admin opens from the settings tab. Each
 * row in the editor has a comment and a spinner for the status; saving stores the rows on the
 * server as [status, comment] pairs. The status tab lists each saved pick followed by a divider,
 * and tapping a pick sets the user's status from it. A second test checks that the editor stops at
 * twenty rows.
 */
package com.daldaren.android;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.daldaren.android.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import standin.Model;

import static com.daldaren.android.MyStatusJobTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: an admin's company quick picks, saved on the server, shown and used on the status tab. */
@RunWith(RobolectricTestRunner.class)
public class CompanyQuickPicksJobTest extends StandInServerTestBase {

    /**
     * Saving goes to the server, so the helper waits until the screen finishes.
     */
    static void save(CompanyQuickPicks screen) {
        shadowOf(screen).clickMenuItem(R.id.save);
        AppTestSupport.waitFor(screen::isFinishing);
    }

    @Test
    public void adminsQuickPicksAreSavedShownOnTheStatusTabAndSetTheStatus() {
        String email = AppTestSupport.signInNewAdmin();
        ActivityController<TabsActivity> tabs = MyStatusJobTest.openTabs();
        tabs.get().tabLayout.getTabAt(2).select();
        // Idling lets the settings tab attach its fragment before the fragment list is searched.
        ShadowLooper.idleMainLooper();
        View settings = null;
        for (Fragment f : tabs.get().getSupportFragmentManager().getFragments())
            if (f instanceof SettingsFragment) settings = f.getView();
        settings.findViewById(R.id.line8).performClick();
        CompanyQuickPicks editor = Robolectric.buildActivity(CompanyQuickPicks.class, shadowOf(tabs.get()).getNextStartedActivity()).setup().get();
        // With no saved picks, the editor shows the no_cqp message.
        assertEquals(editor.getString(R.string.no_cqp), text(editor.getWindow().getDecorView(), R.id.cqp_error));

        editor.findViewById(R.id.add_button).performClick();
        editor.findViewById(R.id.add_button).performClick();
        LinearLayout rows = editor.findViewById(R.id.cqp_list);
        ((EditText) rows.getChildAt(0).findViewById(R.id.edittext)).setText("In the office");
        ((EditText) rows.getChildAt(1).findViewById(R.id.edittext)).setText("Working from home");
        ((Spinner) rows.getChildAt(1).findViewById(R.id.spinner)).setSelection(1);
        save(editor);

        List<String[]> onServer = AppTestSupport.SERVER.model.company(email).favorites;
        assertArrayEquals(new String[]{"in", "In the office"}, onServer.get(0));
        assertArrayEquals(new String[]{"out", "Working from home"}, onServer.get(1));
        LinearLayout company = MyStatusJobTest.statusTab(tabs.get()).findViewById(R.id.companyll);
        assertEquals("In the office", text(company.getChildAt(0), R.id.comment));
        // Picks and dividers alternate, so the second pick is child 2.
        assertEquals("Working from home", text(company.getChildAt(2), R.id.comment));

        company.getChildAt(2).performClick();
        Model.User me = AppTestSupport.SERVER.model.user(email);
        AppTestSupport.waitFor(() -> "Working from home".equals(me.status.comment));
        assertEquals("out", me.status.status);

        // Opened without an intent, the editor loads the saved picks. Deleting row 0 leaves
        // "Working from home" as row 0, which is renamed "Remote" and keeps "out".
        editor = Robolectric.buildActivity(CompanyQuickPicks.class).setup().get();
        rows = editor.findViewById(R.id.cqp_list);
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        ((EditText) rows.getChildAt(0).findViewById(R.id.edittext)).setText("Remote");
        save(editor);

        // The status tab reflects the save without being reopened.
        assertEquals(1, onServer.size());
        assertArrayEquals(new String[]{"out", "Remote"}, onServer.get(0));
        assertEquals(2, company.getChildCount()); // one quick pick and its divider
        assertEquals("Remote", text(company.getChildAt(0), R.id.comment));
    }

    @Test
    public void atMostTwentyQuickPicks() {
        CompanyQuickPicks editor = Robolectric.buildActivity(CompanyQuickPicks.class).setup().get();
        View add = editor.findViewById(R.id.add_button);
        LinearLayout rows = editor.findViewById(R.id.cqp_list);

        while (add.isEnabled()) add.performClick();

        assertEquals(20, rows.getChildCount());
        assertEquals(editor.getString(R.string.cqp_limit), text(rows.getRootView(), R.id.cqp_error));
        // Deleting any one row drops below the limit, which turns add back on and hides the
        // message.
        rows.getChildAt(3).findViewById(R.id.delete).performClick();
        assertTrue(add.isEnabled());
        assertEquals(View.GONE, editor.findViewById(R.id.cqp_error).getVisibility());
    }
}
