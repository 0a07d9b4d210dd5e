/*
 * Starts the app the way a launcher would and records its first screen. The server starts when the
 * class loads, the launch intent is read from the package manager, and the resulting activity runs
 * on the main looper for about a second. Its visible texts are then printed depth first, and the
 * decor view is drawn into a PNG file under target.
 */
package com.daldaren.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start, not a test (surefire's default includes do not match it): starts the
 * stand-in server, launches the manifest's launcher activity as a device would, prints the
 * visible texts and saves target/start-screen.png.
 * Run: mvn -q -o test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    static {
        // This runs when the class is loaded, before any test, so the server's address is set
        // before the application is created.
        AppTestSupport.startServer();
    }

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + AppTestSupport.SERVER.baseUrl());
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher's class name comes from the manifest, so the class is loaded by name and
        // checked to be an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // lets the intro pages' images load
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of 20 ms, about one second, run the main looper's pending work between
            // sleeps.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(screen);
        // The bitmap is sized to the laid-out decor view: the configured 360 by 640 dp at xhdpi,
        // twice the baseline density, gives about 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or off-screen view is skipped together with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
