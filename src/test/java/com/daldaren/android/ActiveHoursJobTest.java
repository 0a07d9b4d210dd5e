/*
 * Robolectric tests of the active-hours screen and of the gate it puts on automatic updates. The
 * first test reaches ActiveHours from the tabs screen and turns on its switch. It toggles day
 * cells by their tags, sets both times through the time-picker dialogs, picks a zone from a list
 * dialog and saves. It then checks the device record on the server and the stored preferences.
 * Next it deletes that device on the server and saves again, expecting a new device that carries
 * the hours. The second test stores active hours directly and fires a company-network entry,
 * checking whether the update service is started.
 */
package com.daldaren.android;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.daldaren.android.models.CurrentActiveTime;
import com.lordabex.models.ActiveTime;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import standin.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 28: active hours saved on the device, and the automatic updates they hold back. */
@RunWith(RobolectricTestRunner.class)
public class ActiveHoursJobTest extends StandInServerTestBase {

    /** The user's part on the time wheel: sets the time and presses OK. */
    private static void pickTime(ActiveHours screen, int row, int hour, int minute) {
        // The click opens the picker as a dialog fragment; executing the pending transactions
        // makes it findable by tag at once.
        screen.findViewById(row).performClick();
        screen.getFragmentManager().executePendingTransactions();
        // The start row and the end row open pickers under different tags.
        String tag = row == R.id.timerl1 ? "Timepickerdialog1" : "Timepickerdialog2";
        View picker = ((DialogFragment) screen.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
        ((RadialPickerLayout) picker.findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(new Timepoint(hour, minute));
        // Pressing OK hands the wheel's time to the screen, as the user's press would.
        picker.findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
    }

    /**
     * Each character is a day digit, and the view tagged with it toggles that day on each click.
     */
    private static void clickDays(ActiveHours screen, String days) {
        for (char day : days.toCharArray())
            screen.findViewById(R.id.content).findViewWithTag(String.valueOf(day)).performClick();
    }

    /**
     * Devices recorded for that user in the server's model.
     */
    private static List<Model.Device> devices(String email) {
        return AppTestSupport.SERVER.model.user(email).devices;
    }

    @Test
    public void daysWindowAndTimeZoneAreSavedOnTheDevice() {
        String admin = AppTestSupport.signInNewAdmin();
        // Tab 2 holds the row that starts ActiveHours; its intent is kept for reopening the screen
        // later.
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        tabs.tabLayout.getTabAt(2).select();
        tabs.findViewById(R.id.line35).performClick();
        Intent toActiveHours = shadowOf(tabs).getNextStartedActivity();
        ActiveHours screen = Robolectric.buildActivity(ActiveHours.class, toActiveHours).setup().get();
        ((View) screen.findViewById(R.id.sw1).getParent()).performClick();

        // The test expects days 1 to 5 to start selected, so these clicks clear every day; saving
        // then shows the no-days message and keeps the screen open.
        clickDays(screen, "12345");
        shadowOf(screen).clickMenuItem(R.id.save);
        TextView message = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.no_days_selected), message.getText().toString());
        assertFalse(screen.isFinishing());

        // Selects 1, 3 and 6, which are saved as wdays "136".
        clickDays(screen, "136");
        // 8:30 is saved without a leading zero, giving the range "8:30..17:00".
        pickTime(screen, R.id.timerl1, 8, 30);
        pickTime(screen, R.id.timerl2, 17, 0);
        ((View) screen.findViewById(R.id.selected_timezone).getParent()).performClick();
        // The list's items are TimeZone objects; the one whose id is Asia/Tokyo is clicked.
        ListView zones = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < zones.getCount(); i++)
            if (((TimeZone) zones.getItemAtPosition(i)).getID().equals("Asia/Tokyo")) shadowOf(zones).performItemClick(i);
        shadowOf(screen).clickMenuItem(R.id.save);
        // Runs the main looper until the save request is answered and the screen finishes.
        AppTestSupport.waitFor(screen::isFinishing);

        // All five event flags are true, alongside the chosen days, range and zone.
        assertEquals("{\"enabled\":true,\"on_push\":true,\"on_update\":true,\"on_safety\":true,\"on_reminder\":true,"
                + "\"wdays\":\"136\",\"time_range\":\"8:30..17:00\",\"time_zone\":\"Asia/Tokyo\"}", devices(admin).get(0).activeTime.toString());
        assertEquals("136", PreferenceHelper.get("at_selected_days", ""));
        assertEquals("Asia/Tokyo", PreferenceHelper.get("at_selected_timezone_id", ""));

        // The server lost the device: the update gets 404 and a new device is made with the hours.
        String lost = devices(admin).get(0).id;
        // Deletes the device through the app's own API client, so the next save meets a missing
        // device.
        AppTestSupport.call(callback -> ((MyApplication) RuntimeEnvironment.getApplication()).getApi().devicesDelete(lost, callback));
        // A new screen loads the saved days 1, 3 and 6 from preferences.
        ActiveHours again = Robolectric.buildActivity(ActiveHours.class, toActiveHours).setup().get();
        clickDays(again, "5");
        shadowOf(again).clickMenuItem(R.id.save);
        AppTestSupport.waitFor(again::isFinishing);

        // "1356" shows that the loaded days were kept and 5 was added.
        assertEquals("1356", devices(admin).get(0).activeTime.get("wdays").getAsString());
        assertEquals(devices(admin).get(0).id, PreferenceHelper.get("device_id", ""));
        // The new device has a different id, and the preferences now point to it.
        assertFalse(lost.equals(devices(admin).get(0).id));
    }

    @Test
    public void automaticUpdatesOutsideActiveHoursAreNotSent() {
        // An enabled company network with id 77, so an entry event for "77" counts as an automatic
        // update.
        CompanyNetworks office = new CompanyNetworks();
        office.network_id = 77;
        office.ssid = "office";
        office.enabled = true;
        office.save();
        // getValue gives Monday 1 through Sunday 7; % 7 turns Sunday into 0, matching the 0–6 day
        // digits, so on a Sunday in Tokyo today is "0".
        String today = String.valueOf(ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).getDayOfWeek().getValue() % 7);
        AutomaticUpdateEventHelper events = new AutomaticUpdateEventHelper(RuntimeEnvironment.getApplication());

        // Equal start and end: every day listed is active all day.
        CurrentActiveTime.save(new ActiveTime(true, true, true, true, true, "0123456".replace(today, ""), "0:00..0:00", "Asia/Tokyo"));
        // Every day except today is listed, so no service is started.
        events.regionDidTrigger("Network", "entry", "77");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Only today is listed, so the same entry starts the update service with the network id
        // and "entry".
        CurrentActiveTime.save(new ActiveTime(true, true, true, true, true, today, "0:00..0:00", "Asia/Tokyo"));
        events.regionDidTrigger("Network", "entry", "77");
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AutomaticUpdateEventService.class.getName(), sent.getComponent().getClassName());
        assertEquals("77", sent.getStringExtra("id"));
        assertEquals("entry", sent.getStringExtra("entryOrExit"));
    }
}
