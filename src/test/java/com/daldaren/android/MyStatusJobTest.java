/*
 * Exercises the status tab and the update screen inside TabsActivity against the server model.
 * Helpers open the tabs the way the launcher does, find the StatusFragment's view, make changes
 * through the API as if from another device, and run a full update through the floating button and
 * UpdateStatusActivity. Before each test the device clock is set to the wall clock and the media
 * player's info provider is replaced so sounds the app asks for are recorded in SOUNDS. Tests
 * compare server state with what the tab shows, the recents list, the sounds played and the
 * decoded QR badge.
 */
package com.daldaren.android;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daldaren.android.fragments.StatusFragment;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lordabex.models.Status;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.scottyab.aescrypt.AESCrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7, 8 and 42: see my status, update it, manage the recents, show the QR badge. */
@RunWith(RobolectricTestRunner.class)
public class MyStatusJobTest extends StandInServerTestBase {

    /** Sounds the app asked the media player for; the device's part of playing them. */
    static final List<DataSource> SOUNDS = new ArrayList<>();

    @Before
    public void deviceClockAndSounds() {
        // Sets Robolectric's device clock to the real current time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        SOUNDS.clear();
        // Each source the app asks for is recorded; the returned MediaInfo gives a 100 ms duration
        // and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            SOUNDS.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    /** The launcher's way in for a signed-in user: MainActivity hands over to the tabs. */
    static ActivityController<TabsActivity> openTabs() {
        // Signed in, MainActivity starts TabsActivity, and that very intent builds the tabs
        // controller.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Robolectric.buildActivity(TabsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    static View statusTab(TabsActivity tabs) {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments())
            if (f instanceof StatusFragment) return f.getView();
        // Reaching this line means no StatusFragment is attached to the tabs.
        throw new AssertionError("no status tab");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A status change made on another device, through the same API client. */
    static void setStatusElsewhere(String status, String comment) {
        // call waits for the callback, so the change is on the server when this returns.
        AppTestSupport.call(done -> ((MyApplication) RuntimeEnvironment.getApplication()).getApi()
                .usersUpdateMyStatus(new Status(status, comment, null, false, false, null, 0L, null, null), "", done));
    }

    /** FAB, then the update screen as the user fills it in, then back on the tabs. */
    static void updateThroughTheFab(ActivityController<TabsActivity> tabs, boolean in, String comment) {
        tabs.get().findViewById(R.id.fab).performClick();
        // The tabs are paused while the update screen is on top and resumed once it finishes, as
        // on a device; the resume lets the status tab refresh.
        tabs.pause();
        UpdateStatusActivity update = Robolectric.buildActivity(UpdateStatusActivity.class, shadowOf(tabs.get()).getNextStartedActivity()).setup().get();
        ((EditText) update.findViewById(R.id.et)).setText(comment);
        // true picks the "in" button, false the "out" button.
        update.findViewById(in ? R.id.in_unpressed_text : R.id.out_unpressed_text).performClick();
        update.updateStatus(null);
        AppTestSupport.waitFor(update::isFinishing);
        tabs.resume();
    }

    static DataSource sound(int raw) {
        return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + raw);
    }

    @Test
    public void updateStatusSetsItOnTheServerAndTheStatusTabShowsIt() {
        String email = AppTestSupport.signInNewAdmin();
        ActivityController<TabsActivity> tabs = openTabs();
        View status = statusTab(tabs.get());
        ImageView fab = tabs.get().findViewById(R.id.fab);
        assertEquals(R.mipmap.ic_chat_white, shadowOf(fab.getDrawable()).getCreatedFromResId());
        assertEquals(tabs.get().getString(R.string.update_status), fab.getContentDescription());
        assertEquals(MyApplication.getCurrentUser().name, text(status, R.id.name));
        // Before any update the comment line shows the "out" string.
        assertEquals(tabs.get().getString(R.string.out), text(status, R.id.comment));

        updateThroughTheFab(tabs, true, "At the dentist");
        updateThroughTheFab(tabs, false, "Lunch");

        Model.User me = AppTestSupport.SERVER.model.user(email);
        assertEquals("out", me.status.status);
        assertEquals("Lunch", me.status.comment);
        // The "in" update plays glossy_interface_26 and the "out" update glossy_interface_25, in
        // that order.
        assertEquals(List.of(sound(R.raw.glossy_interface_26), sound(R.raw.glossy_interface_25)), SOUNDS);
        assertEquals("Lunch", text(status, R.id.comment));
        LinearLayout recents = status.findViewById(R.id.recentsll);
        // Recents are newest first with entries at even child positions: 0 is "Lunch", 2 is "At
        // the dentist".
        assertEquals("Lunch", text(recents.getChildAt(0), R.id.comment));
        assertEquals("At the dentist", text(recents.getChildAt(2), R.id.comment));
        tabs.get().tabLayout.getTabAt(1).select();
        RecyclerView board = tabs.get().findViewById(R.id.recyclerview);
        AppTestSupport.waitFor(() -> {
            // The board is measured and laid out on each poll so its rows exist as children before
            // they are read.
            board.measure(0, 0);
            board.layout(0, 0, 480, 800);
            return board.getChildCount() == 1 && "Lunch".equals(text(board.getChildAt(0), R.id.comment));
        });
        tabs.get().tabLayout.getTabAt(0).select();

        // a recent is a quick pick: one tap sets it again
        recents.getChildAt(2).performClick();
        // The tap re-sends that recent's comment with its "in" status; the server changes first,
        // then the tab.
        AppTestSupport.waitFor(() -> "At the dentist".equals(me.status.comment));
        AppTestSupport.waitFor(() -> "At the dentist".equals(text(status, R.id.comment)));
        assertEquals("in", me.status.status);
    }

    @Test
    public void commentStopsAtFiftyCharactersAndSoundsOnlyWhenOn() {
        AppTestSupport.signInNewAdmin();
        PreferenceHelper.put("sound", false);
        UpdateStatusActivity update = Robolectric.buildActivity(UpdateStatusActivity.class).setup().get();
        EditText comment = update.findViewById(R.id.et);

        // 58 characters go in; the field keeps the first 50, leaving 0 remaining.
        comment.setText("0123456789012345678901234567890123456789012345678901234567");

        assertEquals(50, comment.getText().length());
        assertEquals(update.getString(R.string.chars_remaining, "0"), text(update.getWindow().getDecorView(), R.id.counter));
        update.updateStatus(null);
        AppTestSupport.waitFor(update::isFinishing);
        // The sound preference was turned off, so the update plays nothing.
        assertTrue(SOUNDS.isEmpty());
    }

    @Test
    public void recentsFavoriteUnfavoriteAndHideFollowTheServer() {
        String email = AppTestSupport.signInNewAdmin();
        ActivityController<TabsActivity> tabs = openTabs();
        updateThroughTheFab(tabs, true, "Desk 4");
        updateThroughTheFab(tabs, false, "Site visit");
        Model.User me = AppTestSupport.SERVER.model.user(email);
        LinearLayout recents = statusTab(tabs.get()).findViewById(R.id.recentsll);
        // Two updates give two recents shown as four children; the entries sit at 0 ("Site visit")
        // and 2 ("Desk 4").
        assertEquals(4, recents.getChildCount());
        View desk = recents.getChildAt(2);

        desk.findViewById(R.id.not_favorite).performClick();
        // Server recents are also newest first, so child 2 matches me.recents index 1.
        AppTestSupport.waitFor(() -> me.recents.get(1).favorite);
        desk.findViewById(R.id.favorite).performClick();
        AppTestSupport.waitFor(() -> !me.recents.get(1).favorite);
        assertEquals(View.INVISIBLE, desk.findViewById(R.id.favorite).getVisibility());

        // A long press on the newest recent and confirming deletes it on the server, leaving "Desk
        // 4", and the local UserStatus table shrinks to one row.
        recents.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> me.recents.size() == 1);
        assertEquals("Desk 4", me.recents.get(0).comment);
        AppTestSupport.waitFor(() -> UserStatus.count(UserStatus.class) == 1);
    }

    @Test
    public void notModifiedKeepsTheLocalStatusAndAChangeElsewhereShows() {
        AppTestSupport.signInNewAdmin();
        ActivityController<TabsActivity> controller = openTabs();
        View status = statusTab(controller.get());
        CurrentUser local = MyApplication.getCurrentUser();
        local.comment = "Kept locally";
        local.save();

        // nothing changed on the server since the stored Last-Modified: 304
        PreferenceHelper.put("updateStatus", 1L);
        // Pausing and resuming requests the status; once the stored value rises above 1 the answer
        // has been handled, and the local comment must still stand.
        controller.pause().resume();
        AppTestSupport.waitFor(() -> PreferenceHelper.get("updateStatus", 1L) > 1L);
        assertEquals("Kept locally", MyApplication.getCurrentUser().comment);
        assertEquals("Kept locally", text(status, R.id.comment));

        setStatusElsewhere("in", "Changed on the web");
        // Resetting to 1 makes the next refresh ask again; this time the server has a newer
        // change, which replaces the local comment and status.
        PreferenceHelper.put("updateStatus", 1L);
        controller.pause().resume();
        AppTestSupport.waitFor(() -> "Changed on the web".equals(text(status, R.id.comment)));
        assertEquals("in", MyApplication.getCurrentUser().status);
    }

    @Test
    public void badgeEncodesMyIdWithTheCompanysSalt() throws Exception {
        String email = AppTestSupport.signInNewAdmin();
        View status = statusTab(openTabs().get());

        status.findViewById(R.id.badge_unpressed_text).performClick();
        ImageView barcode = status.findViewById(R.id.barcode);
        // The QR bitmap is made asynchronously; the view holds a BitmapDrawable only once it is
        // done.
        AppTestSupport.waitFor(() -> barcode.getDrawable() instanceof BitmapDrawable);

        assertEquals(View.VISIBLE, status.findViewById(R.id.barcoderl).getVisibility());
        Bitmap qr = ((BitmapDrawable) barcode.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // the image is the bare code (without the hint, the reader misses about one code in 250)
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        String salt = AppTestSupport.SERVER.model.company(email).badgeSalt;
        // The scanned text is URL-decoded, then decrypted with the company's badge salt as the AES
        // password; the result must be the user's id.
        assertEquals(AppTestSupport.SERVER.model.user(email).id, AESCrypt.decrypt(salt, Uri.decode(scanned)));
    }
}
