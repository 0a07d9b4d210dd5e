/*
 * Tests the three home-screen widgets through Robolectric's ShadowAppWidgetManager, with the same
 * in-process server as the other app tests. A @Before method places one widget of each kind while
 * nobody is signed in. The tests then sign in, change the status from the app, from widget
 * buttons, from quick-pick rows and from elsewhere, and sign out or end the trial. After each step
 * they idle the main looper or wait, then read the texts and visibilities in the widgets' current
 * views. quickPickRows plays the launcher's part for the list widget, building its rows from
 * WidgetService.
 */
package com.daldaren.android;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.daldaren.android.widgets.MyStatusWidget;
import com.daldaren.android.widgets.QuickPicksWidget;
import com.daldaren.android.widgets.WidgetService;
import com.lordabex.models.Favorite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import standin.Model;

import static com.daldaren.android.MyStatusJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 34: the three home-screen widgets, their buttons, quick picks, refresh and states. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsJobTest extends StandInServerTestBase {

    /**
     * The application context, the widget host shadow, and the ids of the three widgets that
     * createWidget returned.
     */
    Context context;
    ShadowAppWidgetManager host;
    int myStatus, quickPicks, home;

    /** The home screen's part: one widget of each kind placed before anyone signs in. */
    @Before
    public void placeWidgets() {
        // Sets Robolectric's SystemClock to the wall-clock time, so SystemClock readings in the
        // app agree with System.currentTimeMillis, which the server model's now() uses.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Gives every media source a duration of 100 ms and no preparation delay, because
        // Robolectric's MediaPlayer does not accept a data source it has no media info for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        context = RuntimeEnvironment.getApplication();
        host = shadowOf(AppWidgetManager.getInstance(context));
        // Each call creates the provider, inflates the layout and returns the new widget's id.
        // This happens before sign-in, so the first test sees the not-logged-in state.
        myStatus = host.createWidget(MyStatusWidget.class, R.layout.mystatuswidget);
        quickPicks = host.createWidget(QuickPicksWidget.class, R.layout.quickpickswidget);
        home = host.createWidget(UpdateStatusHomeWidget.class, R.layout.update_status_home_widget);
    }

    View widget(int id) {
        return host.getViewFor(id);
    }

    /**
     * INVISIBLE and GONE both count as not shown.
     */
    boolean shown(int widget, int view) {
        return widget(widget).findViewById(view).getVisibility() == View.VISIBLE;
    }

    void tap(int widget, int view) {
        widget(widget).findViewById(view).performClick();
    }

    /** The launcher's part of a list widget: it binds WidgetService, lays the rows out and sends a tapped row's fill-in. */
    View[] quickPickRows(boolean recents) {
        // The recents extra selects the list: true gives the user's recent statuses and false the
        // company's quick picks.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent().putExtra("recents", recents));
        // onCreate is called before getCount, as a launcher would call them.
        factory.onCreate();
        ListView list = widget(quickPicks).findViewById(R.id.listView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // With this flag, click fill-in intents set on the row act on the list's
            // pending-intent template, as they do in a real collection widget.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(row.apply(context, list));
        }
        // The adapter hands back the rows built here and ignores convert views.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int p) { return rows.get(p); }
            public long getItemId(int p) { return p; }
            public View getView(int p, View convert, ViewGroup parent) { return rows.get(p); }
        });
        // An exact 400 by 800 layout makes the ListView create child views. Only rows that fit
        // become children, so the array can be shorter than getCount.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        View[] shown = new View[list.getChildCount()];
        for (int i = 0; i < shown.length; i++) shown[i] = list.getChildAt(i);
        return shown;
    }

    @Test
    public void widgetsFollowSignInAnInAppChangeAndSignOut() {
        assertEquals(context.getString(R.string.you_are_not_logged_in), text(widget(myStatus), R.id.failuretext));
        assertEquals(context.getString(R.string.you_are_not_logged_in), text(widget(quickPicks), R.id.failuretext));
        assertFalse(shown(home, R.id.buttons));

        AppTestSupport.signInNewAdmin();
        // Runs the queued widget updates so the views reflect the sign-in.
        ShadowLooper.idleMainLooper();
        assertFalse(shown(myStatus, R.id.failure));
        assertEquals(MyApplication.getCurrentUser().name, text(widget(myStatus), R.id.name));
        assertEquals(View.VISIBLE, widget(quickPicks).findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, widget(home).findViewById(R.id.buttons).getVisibility());

        ActivityController<TabsActivity> tabs = MyStatusJobTest.openTabs();
        MyStatusJobTest.updateThroughTheFab(tabs, true, "Desk 4");
        ShadowLooper.idleMainLooper();

        assertEquals("Desk 4", text(widget(myStatus), R.id.comment));
        assertFalse(shown(myStatus, R.id.mask));
        // The first recents row carries the latest comment.
        assertEquals("Desk 4", text(quickPickRows(true)[0], R.id.comment));
        // Since Android 8 an implicit broadcast does not reach the providers in the manifest.
        for (Intent sent : shadowOf((Application) context).getBroadcastIntents())
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction()))
                assertEquals(context.getPackageName(), sent.getPackage());

        // Signing out must put every widget back into the not-logged-in state once the looper is
        // idled.
        new PerformLogout().logout();
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.you_are_not_logged_in), text(widget(myStatus), R.id.failuretext));
        assertFalse(shown(home, R.id.buttons));
    }

    @Test
    public void widgetButtonsQuickPicksAndRefreshSetAndShowTheStatus() {
        String email = AppTestSupport.signInNewAdmin();
        Model.User me = AppTestSupport.SERVER.model.user(email);
        ShadowLooper.idleMainLooper();

        synchronized (AppTestSupport.SERVER.model) {
            // while the server has not answered, the widget says so
            tap(myStatus, R.id.in_button);
            ShadowLooper.idleMainLooper();
            // While the request is in flight, the failure title shows please_wait.
            assertEquals(context.getString(R.string.please_wait), text(widget(myStatus), R.id.failuretitle));
        }
        // The test waits until the server holds the status and the widget has dropped its failure
        // view.
        AppTestSupport.waitFor(() -> "in".equals(me.status.status) && !shown(myStatus, R.id.failure));
        assertEquals(context.getString(R.string.in), text(widget(myStatus), R.id.comment));
        tap(home, R.id.out_button);
        AppTestSupport.waitFor(() -> "out".equals(me.status.status) && !shown(myStatus, R.id.failure));

        // quick picks an admin saved elsewhere reach the widget's company tab on refresh
        List<Favorite> favorites = List.of(new Favorite("In the office", "in"), new Favorite("Working from home", "out"));
        // Saves two company quick picks through the API, as another admin would; the widget sees
        // them only after a refresh.
        AppTestSupport.call(done -> ((MyApplication) context).getApi().companiesFavorites(favorites, done));
        tap(quickPicks, R.id.company_unpressed_text);
        ShadowLooper.idleMainLooper();
        // When company_unpressed is hidden, the company tab is the selected one.
        assertFalse(shown(quickPicks, R.id.company_unpressed));
        tap(quickPicks, R.id.refresh);
        // The refresh has arrived once both picks are stored locally in CompanyFavorites.
        AppTestSupport.waitFor(() -> CompanyFavorites.count(CompanyFavorites.class) == 2);
        View[] rows = quickPickRows(false);
        assertEquals("Working from home", text(rows[1], R.id.comment));

        ListView list = widget(quickPicks).findViewById(R.id.listView);
        // Clicks the second row (position 1, id 1), which sends that row's fill-in and sets
        // "Working from home".
        list.performItemClick(rows[1], 1, 1);
        AppTestSupport.waitFor(() -> "Working from home".equals(me.status.comment) && "Working from home".equals(text(widget(myStatus), R.id.comment)));

        // The status changes on the server without the widget knowing, so only the refresh tap can
        // bring it in.
        MyStatusJobTest.setStatusElsewhere("in", "Back at my desk");
        tap(myStatus, R.id.refresh);
        AppTestSupport.waitFor(() -> "Back at my desk".equals(text(widget(myStatus), R.id.comment)));
    }

    @Test
    public void widgetsShowWhenTheCompanyIsInLimbo() {
        String email = AppTestSupport.signInNewAdmin();
        // After the trial ends, the company's requests fail, and the tap on in makes the widgets
        // show the expired state.
        AppTestSupport.SERVER.model.endTrial(email);

        tap(home, R.id.in_button);
        String expired = context.getString(R.string.your_trial_or_sub_has_expired);
        AppTestSupport.waitFor(() -> expired.equals(text(widget(myStatus), R.id.failuretext)));

        assertTrue(shown(myStatus, R.id.failure));
        assertEquals(expired, text(widget(quickPicks), R.id.failuretext));
        assertFalse(shown(home, R.id.buttons));
        // The rejected tap left the user out on the server.
        assertEquals("out", AppTestSupport.SERVER.model.user(email).status.status);
    }
}
