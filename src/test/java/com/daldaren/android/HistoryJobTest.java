/*
 * Signs in an admin, makes thirty status changes through the API and opens HistoryActivity twice:
 * from the intent saved in its PendingIntent for the user's own history, and from a colleague's
 * SelectedUserActivity. Loading is asynchronous, so each check first polls the adapter's count
 * with waitFor, and selecting the last row loads the next page. Rows are read back as History
 * items through row.
 */
package com.daldaren.android;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lordabex.models.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: status history, newest first and paged, of the signed-in user and of a colleague. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest extends StandInServerTestBase {

    /**
     * Adapter items are History objects; position 0 is the newest entry.
     */
    static History row(ListView list, int position) {
        return (History) list.getAdapter().getItem(position);
    }

    @Test
    public void historyListsMyChangesNewestFirstPagedAndAColleaguesFromTheirScreen() {
        AppTestSupport.signInNewAdmin();
        // Odd i sets "out" and even i sets "in", so statuses alternate and change 30 is "in".
        for (int i = 1; i <= 30; i++)
            MyStatusJobTest.setStatusElsewhere(i % 2 == 0 ? "in" : "out", "Change " + i);

        // as the "entered" / "exited" notification opens it
        Intent mine = shadowOf(HistoryActivity.getActivityPendingIntent()).getSavedIntent();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, mine).setup().get();
        ListView list = history.findViewById(R.id.listView);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() > 1);

        assertEquals("Change 30", row(list, 0).comment);
        list.setSelection(list.getAdapter().getCount() - 1);
        // The 31 rows are the 30 changes plus the account's initial status; row k holds "Change "
        // + (30 - k), so row 24 is "Change 6" and row 29 is "Change 1".
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 31); // the second page, then no footer
        assertEquals("Change 6", row(list, 24).comment);
        assertEquals("Change 1", row(list, 29).comment);
        assertNull(row(list, 30).comment); // the account's first status

        Model.User dee = AppTestSupport.createColleague("Dee Colleague", "dee@history.example");
        // The signed-in admin sets the colleague's status, so the newest row's changed_by is the
        // admin's name.
        AppTestSupport.call(done -> ((MyApplication) RuntimeEnvironment.getApplication()).getApi()
                .usersUpdateStatus(dee.id, new Status("in", "Front desk", null, false, false, null, 0L, null, null), done));
        String deesDay = AppTestSupport.statusChangedDaysAgo(dee, 3);
        Intent toDee = new Intent().putExtra("id", dee.id).putExtra("name", dee.name).putExtra("status", "in")
                .putExtra("comment", "Front desk").putExtra("image", "");
        SelectedUserActivity colleague = Robolectric.buildActivity(SelectedUserActivity.class, toDee).setup().get();
        colleague.findViewById(R.id.history).performClick();
        HistoryActivity theirs = Robolectric.buildActivity(HistoryActivity.class, shadowOf(colleague).getNextStartedActivity()).setup().get();
        ListView theirList = theirs.findViewById(R.id.listView);
        // Two rows: the admin's update and the colleague's initial status.
        AppTestSupport.waitFor(() -> theirList.getAdapter().getCount() == 2);
        assertEquals("Front desk", row(theirList, 0).comment);
        assertEquals(MyApplication.getCurrentUser().name, row(theirList, 0).changed_by);
        TextView when = theirList.getAdapter().getView(0, null, theirList).findViewById(R.id.date);
        // The expected text is the formatted string with the day from statusChangedDaysAgo and an
        // empty second part, compared as a prefix so whatever follows the day part is not checked.
        assertTrue(when.getText().toString(), when.getText().toString().startsWith(theirs.getString(R.string.last_blank_at_blank, deesDay, "")));
    }
}
