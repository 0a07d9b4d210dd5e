/*
 * Exercises the safety-notification screens against the test server: the rule list reached from
 * notification settings, the add and edit form, the screen of users breaking one rule, deletion by
 * long press, paging of the list and form validation. Helpers pick an item from a list dialog,
 * save through the menu and wait until idle, read a row's rule text, and serialize chosen fields
 * of a stored rule with nulls kept. Each save is checked against the JSON the server stored, which
 * pins down how the form's widgets map to name, group_id, run_time, status, unsafe_after and
 * wdays.
 */
package com.daldaren.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.daldaren.android.activities.SelectedSafetyActivity;
import com.daldaren.android.models.CurrentDevice;
import com.google.gson.JsonObject;
import com.lordabex.models.Group;
import com.lordabex.models.Safety;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import standin.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Safety notifications (job 31): list, add, edit, delete and the users who break a rule. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseInstanceId.class, instrumentedPackages = "com.google.firebase.iid")
public class SafetyNotificationsJobTest extends StandInServerTestBase {

    /**
     * Clicking the row opens an AlertDialog list; item is a position in it, and idling runs the
     * click's handler so the form shows the choice.
     */
    private static void chooseInDialog(View row, int item) {
        row.performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the screen so callers can check isFinishing: finishing means the save went through,
     * staying open means validation stopped it.
     */
    private static AddEditSafetyNotification save(AddEditSafetyNotification screen) {
        shadowOf(screen).clickMenuItem(R.id.save);
        AppTestSupport.waitUntilIdle(screen);
        return screen;
    }

    /**
     * populateItems lays out the rows so getChildAt works; rules are read from rows 1 and 2, and
     * the final count subtracts one, so position 0 is not a rule.
     */
    private static String ruleText(ListView list, int row) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(row).findViewById(R.id.group)).getText().toString();
    }

    @Test
    public void safetyNotificationsAreAddedShownEditedAndDeleted() {
        String admin = AppTestSupport.signInNewAdmin();
        Model.User ann = AppTestSupport.createColleague("Ann One", "ann@safety.example");
        // The group is created first so the form's group dialog has it to offer.
        AppTestSupport.call(callback -> ((MyApplication) RuntimeEnvironment.getApplication()).getApi().groupsCreate(new Group(null, "Night shift"), callback));
        // The company's stored rules on the server; each save is checked against this list.
        List<JsonObject> rules = AppTestSupport.SERVER.model.company(admin).safeties;
        NotificationSettings settings = NotificationSettingsJobTest.openPaid(admin);
        NotificationSettingsJobTest.tap(settings, R.id.line2);
        SafetyNotifications list = Robolectric.buildActivity(SafetyNotifications.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        AppTestSupport.waitUntilIdle(list);
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());

        // Everyone still out at 8:45, Monday to Saturday.
        list.findViewById(R.id.multiple_actions).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the handler of the confirmed dialog, which starts the add form read below.
        ShadowLooper.idleMainLooper();
        AddEditSafetyNotification add = Robolectric.buildActivity(AddEditSafetyNotification.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.text1)).setText("Late out");
        // Status item 1 is stored as "out"; in the edit below item 0 gives "in".
        chooseInDialog((View) add.findViewById(R.id.selected_status).getParent(), 1);
        ((View) add.findViewById(R.id.selected_time).getParent()).performClick();
        ShadowLooper.idleMainLooper();
        // The time row shows the picker as a fragment under this tag.
        TimePickerDialog picker = (TimePickerDialog) add.getFragmentManager().findFragmentByTag("Timepickerdialog1");
        ((RadialPickerLayout) picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(new Timepoint(8, 45));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        // Monday to Friday start selected and each click toggles a day, so adding Saturday stores
        // "123456", with Monday as 1 and Saturday as 6.
        add.findViewById(R.id.saturday).performClick();
        assertTrue(save(add).isFinishing());
        JsonObject late = rules.get(0);
        // With no group chosen, group_id stays null (shown as "Everybody"), and a fixed run_time
        // leaves unsafe_after null.
        assertEquals("{\"name\":\"Late out\",\"group_id\":null,\"run_time\":\"8:45\",\"status\":\"out\",\"unsafe_after\":null,\"wdays\":\"123456\"}",
                fields(late, "name", "group_id", "run_time", "status", "unsafe_after", "wdays"));

        // The night shift still in for longer than 3 hours, on Wednesdays.
        AddEditSafetyNotification longer = Robolectric.buildActivity(AddEditSafetyNotification.class).setup().get();
        ((EditText) longer.findViewById(R.id.text1)).setText("Long in");
        // Group item 1 is the night shift; switching to elapsed time and taking hours item 2
        // stores unsafe_after 3 and a null run_time.
        chooseInDialog((View) longer.findViewById(R.id.selected_group).getParent(), 1);
        ((View) longer.findViewById(R.id.elapsed_time_button_unpressed).getParent()).performClick();
        chooseInDialog((View) longer.findViewById(R.id.selected_hours).getParent(), 2);
        // Turning off four of the five preselected days leaves only Wednesday, stored as "3".
        for (int day : new int[]{R.id.monday, R.id.tuesday, R.id.thursday, R.id.friday}) longer.findViewById(day).performClick();
        assertTrue(save(longer).isFinishing());
        // The group's id is assigned by the server, so it is read back rather than written into
        // the expected string.
        String nightShift = AppTestSupport.SERVER.model.company(admin).groups.get(0).get("id").getAsString();
        assertEquals("{\"name\":\"Long in\",\"group_id\":\"" + nightShift + "\",\"run_time\":null,\"status\":\"in\",\"unsafe_after\":3,\"wdays\":\"3\"}",
                fields(rules.get(1), "name", "group_id", "run_time", "status", "unsafe_after", "wdays"));

        // Resuming reloads the rules from the server, so both new rules appear.
        list.onResume();
        AppTestSupport.waitUntilIdle(list);
        ListView rows = list.findViewById(R.id.listview);
        // The stored run_time "8:45" is shown as "8:45 AM" in the row text.
        assertEquals(list.getString(R.string.safety_item_string_at, list.getString(R.string.everybody), list.getString(R.string.out_lowercase), "8:45 AM"), ruleText(rows, 1));
        assertEquals(list.getString(R.string.safety_item_string_for_longer_than, "Night shift", list.getString(R.string.in_lowercase), list.getString(R.string.xhours, "3")), ruleText(rows, 2));

        // The first rule's breakers, from the server: everyone out, the admin and Ann; Ann's row opens her screen.
        rows.getChildAt(1).performClick();
        SelectedSafetyActivity breakers = Robolectric.buildActivity(SelectedSafetyActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        AppTestSupport.waitUntilIdle(breakers);
        ListView users = breakers.findViewById(R.id.listview);
        shadowOf(users).populateItems();
        assertEquals(3, users.getChildCount());
        assertEquals("Ann One", ((TextView) users.getChildAt(2).findViewById(R.id.name)).getText().toString());
        shadowOf(users).performItemClick(2);
        Intent colleague = shadowOf(breakers).getNextStartedActivity();
        assertEquals(SelectedUserActivity.class.getName(), colleague.getComponent().getClassName());
        assertEquals(ann.id, colleague.getStringExtra("id"));

        // Edited from there: renamed and made "in".
        shadowOf(breakers).clickMenuItem(R.id.edit_user);
        AddEditSafetyNotification edit = Robolectric.buildActivity(AddEditSafetyNotification.class, shadowOf(breakers).getNextStartedActivity()).setup().get();
        // The edit form is filled from the stored rule, its time included.
        assertEquals("8:45 AM", ((TextView) edit.findViewById(R.id.selected_time)).getText().toString());
        ((EditText) edit.findViewById(R.id.text1)).setText("Late in");
        chooseInDialog((View) edit.findViewById(R.id.selected_status).getParent(), 0);
        assertTrue(save(edit).isFinishing());
        // Only name and status change; run_time and wdays keep their saved values.
        assertEquals("{\"name\":\"Late in\",\"run_time\":\"8:45\",\"status\":\"in\",\"wdays\":\"123456\"}", fields(late, "name", "run_time", "status", "wdays"));

        // Deleted with a long press on its row.
        list.onResume();
        AppTestSupport.waitUntilIdle(list);
        shadowOf(rows).populateItems();
        // After the reload row 2 is the "Long in" rule; the confirm dialog's positive button
        // deletes it on the server.
        rows.getChildAt(2).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AppTestSupport.waitUntilIdle(list);
        assertEquals(1, rules.size());
        assertEquals("Late in", rules.get(0).get("name").getAsString());
        // The adapter holds one position besides the rules, so a count of 2 means one rule left.
        assertEquals(1, rows.getAdapter().getCount() - 1);
    }

    @Test
    public void aRuleDeletedBeforeTheNextPageLeavesNoneOfTheOthersOut() {
        String admin = AppTestSupport.signInNewAdmin();
        // 26 rules, one more than the first page of 25 that the list loads.
        for (int i = 0; i < 26; i++) {
            Safety rule = new Safety();
            rule.name = String.format("Rule %02d", i);
            rule.device_id = CurrentDevice.getId();
            rule.status = "in";
            rule.unsafe_after = 2;
            rule.wdays = "12345";
            AppTestSupport.call(callback -> ((MyApplication) RuntimeEnvironment.getApplication()).getApi().safetyCreate(rule, callback));
        }
        SafetyNotifications list = Robolectric.buildActivity(SafetyNotifications.class).setup().get();
        // loadInProgress turns false once the first page has arrived.
        AppTestSupport.waitFor(() -> !list.loadInProgress);
        ListView rows = list.findViewById(R.id.listview);
        assertEquals(25, list.safeties.size());

        // Rule 00 goes while page 2 is unloaded; scrolled to the end, the other 25 all show.
        rows.getChildAt(1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits both for the server to hold 25 rules and for the list to finish reloading after
        // the delete.
        AppTestSupport.waitFor(() -> AppTestSupport.SERVER.model.company(admin).safeties.size() == 25 && !list.loadInProgress);
        // Selecting the last position scrolls to the end, which starts loading the next page.
        rows.setSelection(rows.getAdapter().getCount() - 1);
        ShadowLooper.idleMainLooper();
        AppTestSupport.waitFor(() -> !list.loadInProgress);
        assertEquals(25, list.safeties.size());
        // The server now holds Rule 01 to Rule 25, so a complete list ends with Rule 25 at index
        // 24.
        assertEquals("Rule 25", list.safeties.get(24).name);
    }

    /**
     * Copies only the named fields, in the given order; a missing field is added as JSON null and
     * serializeNulls writes it, so the expected strings can list it as null.
     */
    private static String fields(JsonObject rule, String... names) {
        JsonObject some = new JsonObject();
        for (String name : names) some.add(name, rule.get(name));
        return new com.google.gson.GsonBuilder().serializeNulls().create().toJson(some);
    }

    @Test
    public void aRuleWithoutNameOrDaysIsNotSent() {
        String admin = AppTestSupport.signInNewAdmin();
        AddEditSafetyNotification add = Robolectric.buildActivity(AddEditSafetyNotification.class).setup().get();
        EditText name = add.findViewById(R.id.text1);
        // With an empty name the form stays open and marks the name field as required.
        assertFalse(save(add).isFinishing());
        assertEquals(add.getString(R.string.required), name.getError().toString());

        name.setText("No days");
        // Clicking all five preselected weekdays clears them, leaving no days selected.
        for (int day : new int[]{R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday}) add.findViewById(day).performClick();
        assertFalse(save(add).isFinishing());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(add.getString(R.string.no_days_selected), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Neither failed save reached the server.
        assertTrue(AppTestSupport.SERVER.model.company(admin).safeties.isEmpty());
    }
}
