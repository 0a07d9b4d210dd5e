/*
 * Drives the scheduler screen end to end against the server model: a future status is created
 * through the API, then the test checks that the screen lists it, adds a second one through
 * FutureStatusActivity and deletes the first with a long press. Each step is checked both on the
 * screen's row container and on the server's list of futures, so the two must stay in step.
 */
package com.daldaren.android;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lordabex.Callback;
import com.lordabex.models.CreateFutureResponse;
import com.lordabex.models.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import retrofit2.Response;
import standin.Model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SchedulerActivityTest extends StandInServerTestBase {

    @Test
    public void schedulerListsAddsAndDeletesFutureStatuses() {
        String admin = AppTestSupport.signInNewAdmin();
        List<Model.Future> onServer = AppTestSupport.SERVER.model.company(admin).futures;
        // The start time is one day ahead in epoch seconds: for example, 1,700,000,000 s now gives
        // 1,700,086,400.
        long tomorrow = System.currentTimeMillis() / 1000 + 24 * 3600;
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // A failed create request fails the test from the callback; the success body is not read,
        // because the server list is awaited next.
        app.getApi().usersAddFutureStatus(new Future(null, "out", "Dentist", tomorrow, null, null), "my", "changed_by_user",
                new Callback<CreateFutureResponse>() {
                    @Override
                    public void onResponse(Response<CreateFutureResponse> response) {}

                    @Override
                    public void onFailure(Throwable t) {
                        throw new AssertionError(t);
                    }
                });
        AppTestSupport.waitFor(() -> onServer.size() == 1);

        SchedulerActivity scheduler = Robolectric.buildActivity(SchedulerActivity.class).setup().get();
        LinearLayout rows = scheduler.findViewById(R.id.addviews);
        // The screen loads its rows asynchronously after setup, so the count is awaited rather
        // than read at once.
        AppTestSupport.waitFor(() -> rows.getChildCount() == 1);
        assertEquals(scheduler.getString(R.string.out) + " - Dentist",
                ((TextView) rows.getChildAt(0).findViewById(R.id.future_status)).getText().toString());

        scheduler.findViewById(R.id.add).performClick();
        Intent toFuture = shadowOf(scheduler).getNextStartedActivity();
        FutureStatusActivity future = Robolectric.buildActivity(FutureStatusActivity.class, toFuture).setup().get();
        ((EditText) future.findViewById(R.id.et)).setText("Holiday");
        future.updateStatus(null);
        AppTestSupport.waitFor(future::isFinishing);
        // The finished activity's result is handed back to the scheduler by hand, since the two
        // activities were built separately and nothing else delivers it.
        shadowOf(scheduler).receiveResult(toFuture, shadowOf(future).getResultCode(), shadowOf(future).getResultIntent());

        assertEquals(2, rows.getChildCount());
        assertEquals(scheduler.getString(R.string.out) + " - Holiday",
                ((TextView) rows.getChildAt(1).findViewById(R.id.future_status)).getText().toString());
        assertEquals(2, onServer.size());

        // Long-pressing the first row, the "Dentist" entry, opens a confirmation dialog whose
        // positive button deletes it, leaving only "Holiday" on the server.
        rows.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> rows.getChildCount() == 1);

        assertEquals(1, onServer.size());
        assertEquals("Holiday", onServer.get(0).comment);
    }
}
