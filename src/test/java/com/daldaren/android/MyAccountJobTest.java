/*
 * Walks through changing the profile picture and the language from AccountSettings. pickAndCrop
 * plays the system's part: it answers the picker with a PNG written to the cache directory, builds
 * UploadImage from the crop intent, starts its upload and hands UploadImage's result back to
 * AccountSettings. The picture test then checks the S3 object, URL and ACL in the server model,
 * and repeats the flow after key rotations, one timed to fall between storing the object and
 * making it public. The language test picks Español, then pauses and resumes AccountSettings to
 * see the new label.
 */
package com.daldaren.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lordabex.preferencehelper.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18 and 19: my profile picture (cropped, uploaded to S3, saved on the profile) and my language. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountJobTest extends StandInServerTestBase {

    /** Picks a picture as the system's picker would and saves it cropped in UploadImage. */
    private static void pickAndCrop(AccountSettings account) throws Exception {
        // The avatar click must start an ACTION_GET_CONTENT picker for a result; the answer
        // delivered back is a 400 by 300 solid-colour bitmap.
        account.findViewById(R.id.avatar).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(0xff3366cc);
        File file = new File(account.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // The picked picture makes AccountSettings start the crop screen for a result, which runs
        // here as a real UploadImage activity.
        ShadowActivity.IntentForResult crop = shadowOf(account).getNextStartedActivityForResult();
        UploadImage upload = Robolectric.buildActivity(UploadImage.class, crop.intent).setup().get();
        // The crop view's image loads asynchronously, so the upload starts only once it has a
        // drawable.
        AppTestSupport.waitFor(() -> ((ImageView) upload.findViewById(R.id.cropImageView)).getDrawable() != null);
        upload.doAmazonUpload(null);
        // Feeding back UploadImage's own result code and intent is what the system would do on
        // returning from the crop screen.
        shadowOf(account).receiveResult(crop.intent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
    }

    @Test
    public void newPictureIsCroppedUploadedAndSavedOnMyProfile() throws Exception {
        String admin = AppTestSupport.signInNewAdmin();
        Model.User me = AppTestSupport.SERVER.model.user(admin);
        AccountSettings account = Robolectric.buildActivity(AccountSettings.class).setup().get();

        pickAndCrop(account);
        AppTestSupport.waitFor(() -> MyApplication.getCurrentUser().image != null);

        // The object key is the URL's tail from "avatar-temporary/" on; the next line checks that
        // the rest is the bucket's s3.amazonaws.com host.
        String key = me.imageUrl.substring(me.imageUrl.indexOf("avatar-temporary/"));
        assertEquals("https://" + AppTestSupport.SERVER.model.s3Bucket + ".s3.amazonaws.com/" + key, me.imageUrl);
        byte[] jpeg = AppTestSupport.SERVER.model.s3Object(key);
        Bitmap stored = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A JPEG stream starts with the bytes FF D8, so the PNG was re-encoded as JPEG before
        // upload.
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        // The longer side of the stored picture is 270 pixels, from a 400 by 300 source.
        assertEquals(270, Math.max(stored.getWidth(), stored.getHeight()));
        assertEquals("public-read", AppTestSupport.SERVER.model.s3Acl.get(AppTestSupport.SERVER.model.s3Bucket + "/" + key));
        assertEquals(me.imageUrl, MyApplication.getCurrentUser().image);

        // Keys the app cached are refused after a rotation: it fetches the new ones and uploads again.
        AppTestSupport.SERVER.model.rotateS3Keys();
        String first = me.imageUrl;
        pickAndCrop(account);
        // Waiting for the image to differ from the first URL shows the retried upload has
        // finished; the new URL is then both on the server and on the local user.
        AppTestSupport.waitFor(() -> !first.equals(MyApplication.getCurrentUser().image));
        assertEquals(me.imageUrl, MyApplication.getCurrentUser().image);
        assertTrue(AppTestSupport.SERVER.model.s3Object(me.imageUrl.substring(me.imageUrl.indexOf("avatar-temporary/"))) != null);
        assertFalse(errorShown());

        // Keys revoked once the picture is stored but before it is made public: the error shows, the old picture stays.
        String second = me.imageUrl;
        int objects = storedObjects();
        pickAndCrop(account);
        // Polls for up to 60 seconds, in 5 ms steps, until the object count grows, that is until
        // the upload has stored the picture; the keys are rotated right then, before the ACL is
        // set.
        for (long end = System.currentTimeMillis() + 60000; storedObjects() == objects && System.currentTimeMillis() < end; )
            Thread.sleep(5);
        AppTestSupport.SERVER.model.rotateS3Keys();
        AppTestSupport.waitFor(MyAccountJobTest::errorShown);
        assertEquals(second, me.imageUrl);
        assertEquals(second, MyApplication.getCurrentUser().image);
    }

    private static boolean errorShown() {
        // Matches any AlertDialog shown since the test began, so the assertFalse earlier must run
        // before the last part's error appears.
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog);
    }

    private static int storedObjects() {
        // Reads the number of stored objects while holding the server model's lock.
        synchronized (AppTestSupport.SERVER.model) {
            return AppTestSupport.SERVER.model.s3.size();
        }
    }

    @Test
    public void languageIsSentAloneAndShownOnMyAccount() {
        String admin = AppTestSupport.signInNewAdmin();
        Model.User me = AppTestSupport.SERVER.model.user(admin);
        String name = me.name;
        ActivityController<AccountSettings> account = Robolectric.buildActivity(AccountSettings.class).setup();
        account.get().findViewById(R.id.language).performClick();
        Intent toLanguages = shadowOf(account.get()).getNextStartedActivity();

        LanguageSettings unchanged = Robolectric.buildActivity(LanguageSettings.class, toLanguages).setup().get();
        // Going back without picking a language only finishes the screen.
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        LanguageSettings languages = Robolectric.buildActivity(LanguageSettings.class, toLanguages).setup().get();
        LinearLayout rows = languages.findViewById(R.id.ll);
        // Rows are matched by their visible text, so the click lands on whichever row shows
        // "Español".
        for (int i = 0; i < rows.getChildCount(); i++)
            if ("Español".contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.tv)).getText()))
                rows.getChildAt(i).performClick();
        languages.onBackPressed();
        AppTestSupport.waitFor(languages::isFinishing);

        assertEquals("es", me.lang);
        // The name is unchanged next to the new lang, so the language change did not overwrite
        // other profile fields.
        assertEquals(name, me.name);
        assertEquals("es", PreferenceHelper.get("user_lang", ""));
        // Pausing and resuming AccountSettings makes it read the language again for its label.
        account.pause().resume();
        assertEquals("Español", ((TextView) account.get().findViewById(R.id.language_value)).getText().toString());
    }
}
