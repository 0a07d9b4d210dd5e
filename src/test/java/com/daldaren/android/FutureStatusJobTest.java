/*
 * Adds scheduled statuses from the tab screen's scheduler menu and checks that a time in the past
 * is refused with a toast. Two accepted entries are listed with their text and day, and applyAt is
 * stored in seconds on the server model. The test then makes the first entry due, resumes the
 * tabs, and waits for the status tab and the server's user status to show it. It then checks that
 * only the other entry remains, and that the menu item disappears when "scheduled_statuses" is
 * false. pickDay and pickTime play the user's part of the material date and time pickers, and
 * clock finds the picker's radial clock view for pickTime.
 */
package com.daldaren.android;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lordabex.preferencehelper.PreferenceHelper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Model;

import static com.daldaren.android.MyStatusJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: scheduled statuses from the status tab's menu, applied by the server at their time. */
@RunWith(RobolectricTestRunner.class)
public class FutureStatusJobTest extends StandInServerTestBase {

    /**
     * Depth-first search returning the first RadialPickerLayout in the tree, or null. For a view
     * that is not a ViewGroup the loop condition fails at once, so leaves end the recursion.
     */
    static RadialPickerLayout clock(View view) {
        if (view instanceof RadialPickerLayout) return (RadialPickerLayout) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RadialPickerLayout found = clock(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The user's part of the date picker the screen shows. */
    static void pickDay(FutureStatusActivity screen, Calendar day) {
        // Idles the main looper 200 ms first, so pending work that shows the picker runs before
        // the fragment is looked up by its tag.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        DatePickerDialog date = (DatePickerDialog) screen.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // Calendar.MONTH is zero-based and is passed on as read. notifyOnDateListener then
        // delivers the date to the screen the way confirming the dialog would.
        date.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.notifyOnDateListener();
        date.dismiss();
    }

    /** The user's part of the time picker: a time set on its clock. */
    static void pickTime(FutureStatusActivity screen, int hour, int minute) {
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) screen.getFragmentManager().findFragmentByTag("Timepickerdialog");
        // The time is set on the clock view found inside the dialog's window, and
        // notifyOnDateListener reports that selection to the screen.
        clock(time.getDialog().getWindow().getDecorView()).setTime(new Timepoint(hour, minute));
        time.notifyOnDateListener();
        time.dismiss();
        // Idles again so the screen's handling of the picked time has run before the caller goes
        // on.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scheduledStatusIsAddedFromTheMenuAndAppliedAtItsTime() {
        // Robolectric's SystemClock is otherwise frozen. Setting it to wall-clock time keeps the
        // app's notion of now in line with Calendar.getInstance() below.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        String email = AppTestSupport.signInNewAdmin();
        ActivityController<TabsActivity> tabs = MyStatusJobTest.openTabs();
        assertTrue(shadowOf(tabs.get()).getOptionsMenu().findItem(R.id.scheduler).isVisible());
        shadowOf(tabs.get()).clickMenuItem(R.id.scheduler);
        // Pausing the tabs here stands for leaving them for the scheduler. The later resume brings
        // them back.
        tabs.pause();
        SchedulerActivity scheduler = Robolectric.buildActivity(SchedulerActivity.class, shadowOf(tabs.get()).getNextStartedActivity()).setup().get();

        scheduler.findViewById(R.id.add).performClick();
        Intent toAdd = shadowOf(scheduler).getNextStartedActivity();
        FutureStatusActivity add = Robolectric.buildActivity(FutureStatusActivity.class, toAdd).setup().get();
        Calendar now = Calendar.getInstance();
        // the screen opens the date picker, then the time picker
        pickDay(add, now);
        // Today at 00:00 is earlier than now, so the entry is refused with the format_error toast
        // and the screen stays open.
        pickTime(add, 0, 0);
        add.updateStatus(null);
        assertEquals(add.getString(R.string.format_error, add.getString(R.string.apply_at), add.getString(R.string.in_the_past)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // date and time reopen the pickers for a second choice on the same screen.
        add.date(null);
        pickDay(add, tomorrow);
        add.time(null);
        pickTime(add, 9, 45);
        ((EditText) add.findViewById(R.id.et)).setText("Back from leave");
        // Picks "in". The first row's expected text below begins with the "in" string.
        add.findViewById(R.id.in_unpressed_text).performClick();
        add.updateStatus(null);
        AppTestSupport.waitFor(add::isFinishing);
        // Feeds the add screen's result back to the scheduler under the request intent it was
        // started with.
        shadowOf(scheduler).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        // two days ahead, it is listed with its weekday
        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DAY_OF_MONTH, 2);
        scheduler.findViewById(R.id.add).performClick();
        toAdd = shadowOf(scheduler).getNextStartedActivity();
        FutureStatusActivity lunch = Robolectric.buildActivity(FutureStatusActivity.class, toAdd).setup().get();
        pickDay(lunch, inTwoDays);
        pickTime(lunch, 10, 45);
        ((EditText) lunch.findViewById(R.id.et)).setText("Team lunch downtown");
        lunch.findViewById(R.id.out_unpressed_text).performClick();
        lunch.updateStatus(null);
        AppTestSupport.waitFor(lunch::isFinishing);
        shadowOf(scheduler).receiveResult(toAdd, shadowOf(lunch).getResultCode(), shadowOf(lunch).getResultIntent());

        LinearLayout rows = scheduler.findViewById(R.id.addviews);
        assertEquals(scheduler.getString(R.string.in) + " - Back from leave", text(rows.getChildAt(0), R.id.future_status));
        List<Model.Future> futures = AppTestSupport.SERVER.model.company(email).futures;
        tomorrow.set(Calendar.HOUR_OF_DAY, 9);
        tomorrow.set(Calendar.MINUTE, 45);
        tomorrow.set(Calendar.SECOND, 0);
        // applyAt is in seconds. Tomorrow at 09:45:00, with its milliseconds dropped by the
        // integer division, must equal the stored value exactly.
        assertEquals(tomorrow.getTimeInMillis() / 1000, futures.get(0).applyAt);
        assertEquals(scheduler.getString(R.string.out) + " - Team lunch downtown", text(rows.getChildAt(1), R.id.future_status));
        // The time slot of this_date_at_blank is filled with "", so only the weekday prefix is
        // compared, whatever time the row prints.
        assertTrue(text(rows.getChildAt(1), R.id.future_time).startsWith(
                scheduler.getString(R.string.this_date_at_blank, AppTestSupport.weekday(futures.get(1).applyAt), "")));

        // the day comes: the server applies it, and the status tab shows it on its next refresh
        futures.get(0).applyAt = Model.now() - 1;
        scheduler.finish();
        // Stores 1 under updateStatus before the resume after which the test waits for the status
        // tab to show the applied comment.
        PreferenceHelper.put("updateStatus", 1L);
        tabs.resume();
        View status = MyStatusJobTest.statusTab(tabs.get());
        AppTestSupport.waitFor(() -> "Back from leave".equals(text(status, R.id.comment)));
        assertEquals("in", AppTestSupport.SERVER.model.user(email).status.status);
        // Once applied, the first entry is gone from the server's list, leaving only the lunch
        // entry.
        assertEquals(1, futures.size());

        // a company without scheduled statuses offers no scheduler
        PreferenceHelper.put("scheduled_statuses", false);
        // The menu is rebuilt and the looper idled, so the visibility read below reflects the
        // preference just changed.
        tabs.get().invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(tabs.get()).getOptionsMenu().findItem(R.id.scheduler).isVisible());
    }
}
