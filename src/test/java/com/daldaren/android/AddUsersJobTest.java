/*
 * Robolectric test of adding users from the board. It signs in a new admin and registers a
 * contacts provider that answers five e-mail rows. It then opens the board tab and adds one user
 * through EditUser, checking the required-field errors and the chosen role on the server. Next it
 * opens BulkAddUsers, taps the add control on every shown contact, and waits until none is in
 * progress. It checks each row's name and error and the users the server holds. Finally it resumes
 * the board and waits until the new names appear in order.
 */
package com.daldaren.android;

import android.Manifest;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lordabex.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: users added from the board, one through EditUser and several from the address book. */
@RunWith(RobolectricTestRunner.class)
public class AddUsersJobTest extends StandInServerTestBase {

    /**
     * The add-user menu opens a dialog whose button picks the screen; idling the main looper lets
     * the click start that activity, which is then built from the started intent.
     */
    private static <T extends android.app.Activity> T fromAddUserDialog(TabsActivity tabs, int button, Class<T> screen) {
        shadowOf(tabs).clickMenuItem(R.id.add_user);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return Robolectric.buildActivity(screen, shadowOf(tabs).getNextStartedActivity()).setup().get();
    }

    /**
     * Reads the names straight from the board adapter's list, skipping null entries.
     */
    private static List<String> boardNames(TabsActivity tabs) {
        List<String> names = new ArrayList<>();
        RecyclerView rows = tabs.sectionsPagerAdapter.getItem(1).getView().findViewById(R.id.recyclerview);
        for (User user : ((BoardAdapter) rows.getAdapter()).list) if (user != null) names.add(user.name);
        return names;
    }

    @Test
    public void usersAddedOneByOneAndFromContactsAppearOnTheBoard() {
        // A fresh company, so the board starts with only its admin.
        String admin = AppTestSupport.signInNewAdmin();
        // the address book's part: e-mail rows, one whose name is an address, one taken, one malformed
        AppTestSupport.provide(ContactsContract.AUTHORITY, new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA},
                new Object[]{"Zoe Zed", "zoe@contacts.example"}, new Object[]{"dan@contacts.example", "dan@contacts.example"},
                new Object[]{"Ann Able", "ann@contacts.example"}, new Object[]{"Bob Again", "bob@contacts.example"}, new Object[]{"Bad Mail", "bad-mail"});
        // Granted before the board opens, so the bulk screen can query the provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<TabsActivity> board = Robolectric.buildActivity(TabsActivity.class).setup();
        TabsActivity tabs = board.get();
        // Tab 1 is the board whose menu holds add_user.
        tabs.tabLayout.getTabAt(1).select();

        EditUser single = fromAddUserDialog(tabs, AlertDialog.BUTTON_NEGATIVE, EditUser.class);
        // Saving with both fields empty marks each as required and does not close the screen.
        shadowOf(single).clickMenuItem(R.id.save);
        assertEquals(single.getString(R.string.required), ((EditText) single.findViewById(R.id.name)).getError().toString());
        assertEquals(single.getString(R.string.required), ((EditText) single.findViewById(R.id.email)).getError().toString());
        ((EditText) single.findViewById(R.id.name)).setText("Bob Brown");
        ((EditText) single.findViewById(R.id.email)).setText("bob@contacts.example");
        Spinner roles = single.findViewById(R.id.role_spinner);
        // The role is chosen by its label, whatever its position in the spinner.
        for (int i = 0; i < roles.getCount(); i++)
            if ("Administrator".equals(roles.getItemAtPosition(i))) roles.setSelection(i);
        shadowOf(single).clickMenuItem(R.id.save);
        // Waits until the create request is answered and EditUser finishes.
        AppTestSupport.waitFor(single::isFinishing);
        assertEquals("Administrator", AppTestSupport.SERVER.model.user("bob@contacts.example").role().name);

        BulkAddUsers bulk = fromAddUserDialog(tabs, AlertDialog.BUTTON_POSITIVE, BulkAddUsers.class);
        ListView list = bulk.findViewById(R.id.listView);
        // Lays the rows out so getChildAt can reach them.
        shadowOf(list).populateItems();
        // Five rows were provided and four are shown.
        assertEquals(4, list.getChildCount());
        // Each row's siding view starts that contact's add request.
        for (int i = 0; i < 4; i++) list.getChildAt(i).findViewById(R.id.siding).performClick();
        ContactAdapter contacts = (ContactAdapter) list.getAdapter();
        // Runs the looper until no row is still in CONTACT_ADD_IN_PROGRESS, i.e. every request has
        // an answer.
        AppTestSupport.waitFor(() -> {
            for (int i = 0; i < 4; i++)
                if (contacts.getItem(i).activated == ContactAdapter.CONTACT_ADD_IN_PROGRESS) return false;
            return true;
        });
        // Sorted by name; the row named by an address is left out.
        String[] expected = {"Ann Able", "", "Bad Mail", bulk.getString(R.string.format_error, bulk.getString(R.string.email), bulk.getString(R.string.invalid_er)),
                "Bob Again", bulk.getString(R.string.format_error, bulk.getString(R.string.email), bulk.getString(R.string.taken)), "Zoe Zed", ""};
        // Pairs in expected: index 2i is the name, 2i+1 the error. For i = 2, "Bob Again" gets the
        // taken-email error because bob@ was already added one by one.
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[2 * i], contacts.getItem(i).name);
            assertEquals(expected[2 * i + 1], contacts.getItem(i).error);
        }
        // The row named by its own address was never sent.
        assertNull(AppTestSupport.SERVER.model.user("dan@contacts.example"));
        // The taken address kept the name given through EditUser.
        assertEquals("Bob Brown", AppTestSupport.SERVER.model.user("bob@contacts.example").name);
        // A contact added in bulk gets the Standard role.
        assertEquals("Standard", AppTestSupport.SERVER.model.user("ann@contacts.example").role().name);

        bulk.finish();
        // Pausing and resuming the board makes it load the users again; it waits until the admin
        // is followed by the three added names.
        board.pause().resume();
        String adminName = AppTestSupport.SERVER.model.user(admin).name;
        AppTestSupport.waitFor(() -> boardNames(tabs).equals(java.util.Arrays.asList(adminName, "Ann Able", "Bob Brown", "Zoe Zed")));
    }
}
