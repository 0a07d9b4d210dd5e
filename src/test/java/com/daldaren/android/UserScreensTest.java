/*
 * Tests the user screens (adding a user by hand or from contacts, a colleague's follow button, and
 * account settings) against the in-process server held in AppTestSupport.SERVER.model. Each test
 * signs in a fresh admin and keeps the e-mail that signInNewAdmin returns, which is the key for
 * every model lookup. It then builds the screen with Robolectric, fills its fields and clicks.
 * Replies arrive later, so every check that depends on the server first polls with
 * AppTestSupport.waitFor. Results are read back from the model's users and devices.
 */
package com.daldaren.android;

import android.provider.ContactsContract;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.daldaren.android.models.CurrentDevice;
import com.lordabex.Callback;
import com.lordabex.models.CreateUserResponse;
import com.lordabex.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Response;
import standin.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserScreensTest extends StandInServerTestBase {

    /**
     * Scans the users of the admin's company for an exact, case-sensitive e-mail match and returns
     * null when there is none, which the contacts test polls on as "not created yet".
     */
    private static Model.User serverUser(String admin, String email) {
        for (Model.User u : AppTestSupport.SERVER.model.company(admin).users)
            if (u.email.equals(email)) return u;
        return null;
    }

    /** A colleague created through the app's own API client, as another admin's device would. */
    private static User createColleague(String name, String email) {
        // The anonymous callback can only hand the new user back through a final holder, and the
        // wait below polls that holder until it is non-null.
        AtomicReference<User> created = new AtomicReference<>();
        User user = new User();
        user.name = name;
        user.email = email;
        MyApplication app = (MyApplication) org.robolectric.RuntimeEnvironment.getApplication();
        app.getApi().usersCreate(user, new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Response<CreateUserResponse> response) {
                // The created user comes back in the response body's users field.
                created.set(response.body().users);
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed request becomes an AssertionError instead of leaving the holder empty.
                throw new AssertionError(t);
            }
        });
        // Without this wait the method could return null, and the caller would fail later on
        // dee.id.
        AppTestSupport.waitFor(() -> created.get() != null);
        return created.get();
    }

    @Test
    public void addUserCreatesTheUserOnTheServer() {
        String admin = AppTestSupport.signInNewAdmin();
        EditUser editUser = Robolectric.buildActivity(EditUser.class).setup().get();
        ((EditText) editUser.findViewById(R.id.name)).setText("Bea Worker");
        ((EditText) editUser.findViewById(R.id.email)).setText("bea@worker.example");

        // Saving goes through the options menu item, as a tap on the toolbar would.
        shadowOf(editUser).clickMenuItem(R.id.save);
        // The screen finishes only after a successful save, so once it is finishing the server
        // model can be read.
        AppTestSupport.waitFor(editUser::isFinishing);

        Model.User bea = serverUser(admin, "bea@worker.example");
        assertEquals("Bea Worker", bea.name);
        // No role was chosen on the screen, so the user must get the company's defaultRoleId.
        assertEquals(AppTestSupport.SERVER.model.company(admin).defaultRoleId, bea.roleId);
    }

    @Test
    public void addUserShowsTheServersFieldErrorOnTheField() {
        String admin = AppTestSupport.signInNewAdmin();
        EditUser editUser = Robolectric.buildActivity(EditUser.class).setup().get();
        EditText email = editUser.findViewById(R.id.email);
        ((EditText) editUser.findViewById(R.id.name)).setText("Admin again");
        // The admin's own e-mail is already taken, so the server answers with a field error on
        // email.
        email.setText(admin);

        shadowOf(editUser).clickMenuItem(R.id.save);
        AppTestSupport.waitFor(() -> email.getError() != null);

        // The error text must be the app's R.string.taken, shown on the e-mail field, and the
        // screen must stay open.
        assertEquals(editUser.getString(R.string.taken), email.getError().toString());
        assertFalse(editUser.isFinishing());
    }

    @Test
    public void addUsersFromContactsCreatesTheTappedContact() {
        String admin = AppTestSupport.signInNewAdmin();
        // the address book's part: one contact with an e-mail address
        AppTestSupport.provide(ContactsContract.AUTHORITY, new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA},
                new Object[]{"Cy Contact", "cy@contact.example"});
        // The contacts provider registered just above returns a single row, with a display name
        // and an e-mail address, which this screen lists.
        BulkAddUsers bulk = Robolectric.buildActivity(BulkAddUsers.class).setup().get();
        ListView list = bulk.findViewById(R.id.listView);
        // populateItems makes the ListView create its row views, so getChildAt(0) is not null.
        shadowOf(list).populateItems();

        // Tapping the siding control of the first row creates that contact as a user.
        list.getChildAt(0).findViewById(R.id.siding).performClick();
        AppTestSupport.waitFor(() -> serverUser(admin, "cy@contact.example") != null);

        assertEquals("Cy Contact", serverUser(admin, "cy@contact.example").name);
    }

    @Test
    public void colleagueScreenFollowsAndUnfollowsOnTheServer() {
        String admin = AppTestSupport.signInNewAdmin();
        User dee = createColleague("Dee Colleague", "dee@colleague.example");
        // Follows are stored on the server's record of this device, so the test finds it by
        // CurrentDevice.getId().
        Model.Device device = null;
        for (Model.Device d : AppTestSupport.SERVER.model.user(admin).devices)
            if (d.id.equals(CurrentDevice.getId())) device = d;
        assertNotNull(device);
        // As the safety notification's violator list opens it.
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), SelectedUserActivity.class)
                .putExtra("id", dee.id).putExtra("status", "in").putExtra("name", dee.name)
                .putExtra("comment", "").putExtra("image", "");
        SelectedUserActivity screen = Robolectric.buildActivity(SelectedUserActivity.class, intent).setup().get();
        // The screen fills in the colleague's e-mail once it has loaded, and only then is the
        // follow button clicked.
        AppTestSupport.waitFor(() -> "dee@colleague.example".contentEquals(((android.widget.TextView) screen.findViewById(R.id.email)).getText()));
        Button follow = screen.findViewById(R.id.follow);

        follow.performClick();
        // The lambdas below need an effectively final copy of the device.
        final Model.Device onServer = device;
        // followUsers is a List<Integer>, so the id is boxed as an Integer; a String would never
        // match.
        AppTestSupport.waitFor(() -> onServer.followUsers.contains(Integer.valueOf(dee.id)));
        // The label changes to unfollow only after the server has accepted the follow.
        AppTestSupport.waitFor(() -> screen.getString(R.string.unfollow).contentEquals(follow.getText()));

        follow.performClick();
        AppTestSupport.waitFor(() -> !onServer.followUsers.contains(Integer.valueOf(dee.id)));
        AppTestSupport.waitFor(() -> screen.getString(R.string.follow).contentEquals(follow.getText()));
    }

    @Test
    public void accountSettingsSavesMyProfileOnTheServer() {
        String admin = AppTestSupport.signInNewAdmin();
        AccountSettings account = Robolectric.buildActivity(AccountSettings.class).setup().get();
        ((EditText) account.findViewById(R.id.name)).setText("Renamed Admin");
        ((EditText) ((LinearLayout) account.findViewById(R.id.phones)).getChildAt(0)).setText("555-0101");

        // The name field and the first phone field (the first child of the phones layout) were set
        // just above.
        shadowOf(account).clickMenuItem(R.id.save);
        AppTestSupport.waitFor(account::isFinishing);

        Model.User me = AppTestSupport.SERVER.model.user(admin);
        assertEquals("Renamed Admin", me.name);
        assertEquals("555-0101", me.phones.get(0).number);
        // The cached current user must change as well as the server record.
        assertEquals("Renamed Admin", MyApplication.getCurrentUser().name);
        assertTrue(MyApplication.getCurrentUser().phones.contains("555-0101"));
    }
}
