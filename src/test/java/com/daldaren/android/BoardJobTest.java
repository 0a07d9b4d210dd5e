/*
 * Robolectric tests of the board tab of TabsActivity, its group filter and sort, and a colleague's
 * screen reached from a row. Helpers open the tabs on page 1 (the board) and read the user names
 * held by the BoardAdapter. They find a laid-out row by its displayed name, start a refresh
 * through the SwipeRefreshLayout's private listener, and fill in the latest AlertDialog. Each test
 * seeds the server model with an admin and colleagues, drives the screens, and uses
 * AppTestSupport.waitFor to let asynchronous server replies reach the views before asserting. The
 * board is reloaded by pausing and resuming its ActivityController or by a refresh.
 */
package com.daldaren.android;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daldaren.android.activities.GroupSettingsActivity;
import com.daldaren.android.activities.SortActivity;
import com.lordabex.models.Membership;
import com.lordabex.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 9 to 12 and 16: the board (pages, search, refresh, the role that hides it), its group filter
 * and sort, a colleague's screen from a row and another's status set by an admin.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardJobTest extends StandInServerTestBase {

    private static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Puts the colleague in the group, as an admin elsewhere would. */
    private static void join(String email, String groupId) {
        // A profile update carrying a single membership for the group, sent to the server for the
        // colleague's id.
        User user = new User();
        user.memberships = Arrays.asList(new Membership(null, groupId, false, null));
        AppTestSupport.call(callback -> app().getApi().usersUpdateProfile("", AppTestSupport.SERVER.model.user(email).id, user, callback));
    }

    private static ActivityController<TabsActivity> openBoard() {
        // The controller is returned, not the activity, so tests can later pause, resume or
        // destroy the board.
        ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
        controller.get().tabLayout.getTabAt(1).select();
        return controller;
    }

    private static RecyclerView rows(TabsActivity tabs) {
        // The view of the page-1 fragment; it is null until that fragment has created its view.
        return tabs.sectionsPagerAdapter.getItem(1).getView().findViewById(R.id.recyclerview);
    }

    private static List<String> names(TabsActivity tabs) {
        List<String> names = new ArrayList<>();
        // Null entries in the adapter's list are skipped, so counts and orders cover users only.
        for (User user : ((BoardAdapter) rows(tabs).getAdapter()).list)
            if (user != null) names.add(user.name);
        return names;
    }

    private static View row(TabsActivity tabs, String name) {
        RecyclerView rows = rows(tabs);
        // Only rows currently laid out as children are searched, not every item in the adapter. An
        // AssertionError is thrown when none shows the name.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (name.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText()))
                return rows.getChildAt(i);
        throw new AssertionError(name + " is not on the board");
    }

    /** The swipe's part: SwipeRefreshLayout calls the listener that the board registered. */
    private static void pullToRefresh(TabsActivity tabs) throws Exception {
        SwipeRefreshLayout swipe = tabs.sectionsPagerAdapter.getItem(1).getView().findViewById(R.id.swipe_container);
        // The listener is read from SwipeRefreshLayout's private mListener field. A library
        // version that renames that field makes getDeclaredField throw.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh is over once the layout stops showing its spinner.
        AppTestSupport.waitFor(() -> !swipe.isRefreshing());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the name field of the latest dialog and presses its positive button. */
    private static void answerDialog(String text) {
        // Throws a NullPointerException if the dialog holds no EditText.
        field(dialog().getWindow().getDecorView()).setText(text);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search that returns the first EditText under the view, or null if there is none.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void boardListsColleaguesSearchesByNameAndReusesAnUnchangedPage() throws Exception {
        String admin = AppTestSupport.signInNewAdmin();
        String adminName = AppTestSupport.SERVER.model.user(admin).name;
        // Bob's status is dated three days back; bobsDay is the day text the board is expected to
        // show for it.
        String bobsDay = AppTestSupport.statusChangedDaysAgo(AppTestSupport.createColleague("Bob Brown", "bob@board.example"), 3);
        AppTestSupport.createColleague("alice Apple", "alice@board.example");
        TabsActivity tabs = openBoard().get();
        // "alice Apple" is listed before "Bob Brown", so the order is not a case-sensitive string
        // order, where "B" sorts before "a".
        AppTestSupport.waitFor(() -> names(tabs).equals(Arrays.asList(adminName, "alice Apple", "Bob Brown")));
        assertEquals(tabs.getString(R.string.out), ((TextView) row(tabs, "Bob Brown").findViewById(R.id.comment)).getText().toString());
        String bobsTime = ((TextView) row(tabs, "Bob Brown").findViewById(R.id.date)).getText().toString();
        // The date text starts with last_blank_at_blank filled with Bob's day and an empty time.
        assertTrue(bobsTime, bobsTime.startsWith(tabs.getString(R.string.last_blank_at_blank, bobsDay, "")));

        tabs.findViewById(R.id.fab).performClick();
        EditText search = tabs.getSupportActionBar().getCustomView().findViewById(R.id.et1);
        search.setText("BO");
        // "BO" matches "Bob Brown" despite the case, and the assertion runs without waiting, so
        // this filter is applied at once.
        assertEquals(Arrays.asList("Bob Brown"), names(tabs));
        // A refresh keeps the search that the field shows.
        pullToRefresh(tabs);
        assertEquals(Arrays.asList("Bob Brown"), names(tabs));
        tabs.hideSearch();
        assertFalse(shadowOf((InputMethodManager) tabs.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        // Hiding the search restores the full board only after the 750 ms delay has passed on the
        // main looper.
        ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
        AppTestSupport.waitFor(() -> names(tabs).size() == 3);
        // The whole board came back unchanged (304); a new search finds everyone on it.
        tabs.findViewById(R.id.fab).performClick();
        search.setText("AL");
        assertEquals(Arrays.asList("alice Apple"), names(tabs));
        tabs.hideSearch();
        ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
        AppTestSupport.waitFor(() -> names(tabs).size() == 3);

        // Unchanged: the server answers 304 and the board shows the page it cached.
        User first = ((BoardAdapter) rows(tabs).getAdapter()).list.get(0);
        pullToRefresh(tabs);
        // The very same object is at position 0, so the adapter's list was not rebuilt from a new
        // response.
        assertSame(first, ((BoardAdapter) rows(tabs).getAdapter()).list.get(0));
        AppTestSupport.createColleague("Cy Colleague", "cy@board.example");
        pullToRefresh(tabs);
        // After a change on the server, the next refresh shows the new colleague.
        assertEquals(Arrays.asList(adminName, "alice Apple", "Bob Brown", "Cy Colleague"), names(tabs));
    }

    @Test
    public void boardLoadsAHundredAPageAndSearchesTheServerTwentyFiveAtATime() {
        String admin = AppTestSupport.signInNewAdmin();
        // A paid plan and a 200-user limit let the company hold all 106 users: 105 created here
        // plus the admin.
        standin.PaidPlan.set(AppTestSupport.SERVER.model, admin, true);
        AppTestSupport.SERVER.model.company(admin).userLimit = 200;
        for (int i = 0; i < 105; i++) {
            User zed = new User();
            zed.name = String.format("Zed %03d", i);
            zed.email = "zed" + i + "@board.example";
            // A null callback: completion is checked through the server's user count instead.
            app().getApi().usersCreate(zed, null);
        }
        AppTestSupport.waitFor(() -> AppTestSupport.SERVER.model.company(admin).users.size() == 106);
        TabsActivity tabs = openBoard().get();
        // The first page holds 100 of the 106 users.
        AppTestSupport.waitFor(() -> names(tabs).size() == 100);

        tabs.findViewById(R.id.fab).performClick();
        ((EditText) tabs.getSupportActionBar().getCustomView().findViewById(R.id.et1)).setText("zed 0");
        ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
        // "zed 0" matches Zed 000 to Zed 099, 100 users. The server search returns the first 25 of
        // them, starting at Zed 000.
        AppTestSupport.waitFor(() -> names(tabs).size() == 25 && names(tabs).get(0).equals("Zed 000"));
        tabs.hideSearch();
        ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
        AppTestSupport.waitFor(() -> names(tabs).size() == 100);

        // Scrolling to the 100th row loads the next page, bringing the list to 106; the last
        // index, 105, is Zed 104.
        rows(tabs).scrollToPosition(99);
        AppTestSupport.waitFor(() -> names(tabs).size() == 106);
        assertEquals("Zed 104", names(tabs).get(105));
    }

    @Test
    public void boardLeftWhileASearchWaitsSendsNothing() {
        // There is no assertion: the test passes if running the delayed search after the board is
        // destroyed throws nothing.
        AppTestSupport.signInNewAdmin();
        ActivityController<TabsActivity> board = openBoard();
        // Typed before the first page is in, the search waits 750 ms for the server.
        board.get().findViewById(R.id.fab).performClick();
        ((EditText) board.get().getSupportActionBar().getCustomView().findViewById(R.id.et1)).setText("Bo");
        board.pause().stop().destroy();
        ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
    }

    @Test
    public void boardGoesWhenTheRoleLosesUserBoard() {
        String admin = AppTestSupport.signInNewAdmin();
        // The role changes on the server before the board is opened, so the board's first request
        // meets it.
        AppTestSupport.SERVER.model.setRole(admin, "Status only");
        TabsActivity tabs = openBoard().get();
        // The board's request meets the new role; the tabs are rebuilt through MainActivity.
        AppTestSupport.waitFor(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

        TabsActivity rebuilt = Robolectric.buildActivity(TabsActivity.class).setup().get();

        // Rebuilt under the new role, the tabs no longer include the board, leaving two.
        assertEquals(2, rebuilt.tabLayout.getTabCount());
        assertFalse(MyApplication.getCurrentUser().role().user_board);
    }

    @Test
    public void groupsAreAddedRenamedAndDeletedAndFilterTheSortedBoard() {
        String admin = AppTestSupport.signInNewAdmin();
        AppTestSupport.createColleague("Bob Brown", "bob@groups.example");
        AppTestSupport.createColleague("Carol Clark", "carol@groups.example");
        AppTestSupport.createColleague("alice Apple", "alice@groups.example");
        List<com.google.gson.JsonObject> onServer = AppTestSupport.SERVER.model.company(admin).groups;
        GroupSettingsActivity groups = Robolectric.buildActivity(GroupSettingsActivity.class).setup().get();
        LinearLayout groupRows = groups.findViewById(R.id.addviews);
        String[] names = {"Sales", "", "Ops", "Temp"};
        // The empty name adds no group, so the expected count stays at 1 after it.
        int[] counts = {1, 1, 2, 3};
        for (int i = 0; i < names.length; i++) {
            int count = counts[i];
            groups.addNewGroup(null);
            answerDialog(names[i]);
            AppTestSupport.waitFor(() -> groupRows.getChildCount() == count && onServer.size() == count);
        }
        // Rows are ordered by name (Ops, Sales, Temp), so row 0 is Ops and is renamed
        // "Operations", and row 2, Temp, is deleted. The server keeps creation order, which gives
        // [Sales, Operations].
        groupRows.getChildAt(0).performClick();
        answerDialog("Operations");
        AppTestSupport.waitFor(() -> "Operations".contentEquals(((TextView) groupRows.getChildAt(0).findViewById(R.id.tv)).getText()));
        groupRows.getChildAt(2).performLongClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> groupRows.getChildCount() == 2);
        assertEquals("[Sales, Operations]", onServer.stream().map(g -> g.get("name").getAsString()).toList().toString());

        // Bob and Carol join Sales; Bob is in.
        String sales = onServer.get(0).get("id").getAsString();
        join("bob@groups.example", sales);
        join("carol@groups.example", sales);
        Model.User bob = AppTestSupport.SERVER.model.user("bob@groups.example");
        com.lordabex.models.Status in = new com.lordabex.models.Status();
        in.status = "in";
        AppTestSupport.call(callback -> app().getApi().usersUpdateStatus(bob.id, in, callback));
        ActivityController<TabsActivity> board = openBoard();
        TabsActivity tabs = board.get();
        // Four users: the admin, Bob, Carol and alice.
        AppTestSupport.waitFor(() -> names(tabs).size() == 4);
        shadowOf(tabs).clickMenuItem(R.id.filter);
        SortActivity sort = Robolectric.buildActivity(SortActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        RecyclerView groupList = sort.findViewById(R.id.groupsListView);
        AppTestSupport.waitFor(() -> groupList.getChildCount() == 3);
        // Child 2 is the entry that the board title later shows as Sales.
        groupList.getChildAt(2).performClick();
        sort.findViewById(R.id.sort_status).performClick();
        ((View) sort.findViewById(R.id.descending_rb).getParent()).performClick();
        sort.onBackPressed();
        assertTrue(sort.isFinishing());

        board.pause().resume();
        // Only the two Sales members remain. A descending sort by status puts Carol (out) before
        // Bob (in).
        AppTestSupport.waitFor(() -> names(tabs).equals(Arrays.asList("Carol Clark", "Bob Brown")));
        assertEquals(tabs.getString(R.string.board) + " - Sales", tabs.getTitle().toString());
    }

    @Test
    public void colleagueFromTheBoardGetsAStatusFromTheAdminAndADeletedOneIsDropped() {
        String admin = AppTestSupport.signInNewAdmin();
        AppTestSupport.createColleague("Bob Brown", "bob@colleague.example");
        Model.User carol = AppTestSupport.createColleague("Carol Clark", "carol@colleague.example");
        ActivityController<TabsActivity> board = openBoard();
        TabsActivity tabs = board.get();
        AppTestSupport.waitFor(() -> names(tabs).size() == 3);

        row(tabs, "Bob Brown").performClick();
        SelectedUserActivity bobScreen = Robolectric.buildActivity(SelectedUserActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        AppTestSupport.waitFor(() -> "bob@colleague.example".contentEquals(((TextView) bobScreen.findViewById(R.id.email)).getText()));
        bobScreen.findViewById(R.id.update_status).performClick();
        // The status screen was started for a result, which is fed back to Bob's screen once it
        // finishes.
        Intent forResult = shadowOf(bobScreen).peekNextStartedActivityForResult().intent;
        StatusFromAdmin statusScreen = Robolectric.buildActivity(StatusFromAdmin.class, forResult).setup().get();
        statusScreen.findViewById(R.id.in_unpressed_text).performClick();
        ((EditText) statusScreen.findViewById(R.id.et)).setText("At desk");
        ViewGroup form = (ViewGroup) statusScreen.findViewById(R.id.et).getParent();
        ((Button) form.getChildAt(form.getChildCount() - 1)).performClick();
        AppTestSupport.waitFor(statusScreen::isFinishing);

        Model.User bob = AppTestSupport.SERVER.model.user("bob@colleague.example");
        assertEquals("in", bob.status.status);
        assertEquals("At desk", bob.status.comment);
        // The server records the admin who set the status, and the board row's date text ends with
        // that admin's name.
        assertEquals(admin, bob.status.changedBy.email);
        shadowOf(bobScreen).receiveResult(forResult, shadowOf(statusScreen).getResultCode(), shadowOf(statusScreen).getResultIntent());
        assertEquals("At desk", ((TextView) bobScreen.findViewById(R.id.status)).getText().toString());
        board.pause().resume();
        AppTestSupport.waitFor(() -> "At desk".contentEquals(((TextView) row(tabs, "Bob Brown").findViewById(R.id.comment)).getText()));
        assertTrue(((TextView) row(tabs, "Bob Brown").findViewById(R.id.date)).getText().toString()
                .endsWith(tabs.getString(R.string.by_blank, AppTestSupport.SERVER.model.user(admin).name)));

        // Carol is deleted while her status is being set: the screen closes and the board drops her.
        Intent toCarol = new Intent().putExtra("id", carol.id).putExtra("name", carol.name).putExtra("status", "out");
        StatusFromAdmin carolScreen = Robolectric.buildActivity(StatusFromAdmin.class, toCarol).setup().get();
        // Carol is deleted on the server before the screen sends her status.
        AppTestSupport.call(callback -> app().getApi().usersDelete(carol.id, callback));
        carolScreen.updateStatus(null);
        AppTestSupport.waitFor(carolScreen::isFinishing);
        board.pause().resume();
        // After the failed update the screen closes, and the next reload of the board drops Carol.
        AppTestSupport.waitFor(() -> names(tabs).size() == 2);
        assertFalse(names(tabs).contains("Carol Clark"));
    }
}
