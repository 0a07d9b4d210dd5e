package com.daldaren.android;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.android.gms.common.internal.zzag;
import com.google.android.gms.common.wrappers.Wrappers;
import com.lordabex.Callback;
import com.lordabex.models.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.Model;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test support: one stand-in server per JVM, whose address the app reads when MyApplication
 * is created (touch this class first, e.g. from @BeforeClass), bounded waits on the main looper,
 * and a company with its admin signed in through the app's own create-company step.
 */
public final class AppTestSupport {

    public static final String PASSWORD = "secret123";
    public static final StandInServer SERVER;
    private static int companies;

    static {
        try {
            SERVER = StandInServer.start(0);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("daldaren.server_url", SERVER.baseUrl());
    }

    private AppTestSupport() {}

    /**
     * Starts the server once and points daldaren.server_url at it; call from @BeforeClass (a test
     * class in another Robolectric sandbox has its own server).
     */
    public static void startServer() {
        System.setProperty("daldaren.server_url", SERVER.baseUrl());
    }

    /**
     * Waits, without running the main looper, until no request is on its way (OkHttp names its
     * thread after the URL while a call runs), so that no answer of this test reaches the next one.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith("OkHttp http"))) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper (where Retrofit delivers) until the condition holds, for at most 60 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in 60 s");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until an activity of this class is started, dropping others started meanwhile. */
    public static Intent started(Class<? extends Activity> activity) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (next.getComponent().getClassName().equals(activity.getName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** Makes a request through the app's API client (signed-in user's tokens) and waits for its success. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void call(Consumer<Callback> request) {
        AtomicBoolean done = new AtomicBoolean();
        request.accept(new Callback() {
            @Override
            public void onResponse(retrofit2.Response response) {
                done.set(true);
            }

            @Override
            public void onFailure(Throwable t) {
                throw new AssertionError(t);
            }
        });
        waitFor(done::get);
    }

    /**
     * Creates a new company on the server through CreateCompanyActivity4 and waits until its admin
     * is signed in (tokens, user, company settings and device stored); returns the admin's e-mail.
     */
    public static String signInNewAdmin() {
        // Play services reads the manifest's version once per class loader, through the first
        // application it met (a read between tests keeps 0); each test is a fresh install
        ReflectionHelpers.setStaticField(Wrappers.class, "zza", new Wrappers());
        ReflectionHelpers.setStaticField(zzag.class, "zzb", false);
        String email = "admin" + (++companies) + "@company" + companies + ".example";
        Intent intent = new Intent()
                .putExtra("company_name", "Company " + companies)
                .putExtra("full_name", "Admin " + companies)
                .putExtra("email", email);
        final CreateCompanyActivity4 activity = Robolectric.buildActivity(CreateCompanyActivity4.class, intent).setup().get();
        activity.createCompany(email, PASSWORD, "Company " + companies, "Admin " + companies);
        waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(TabsActivity.class.getName());
        });
        shadowOf(activity).getNextStartedActivity();
        return email;
    }

    /** Waits until the screen's requests are answered: its progress dialog is gone or it finishes. */
    public static void waitUntilIdle(SIOActivity screen) {
        waitFor(() -> screen.isFinishing() || screen.progressDialogInstance.progressDialog == null
                || !screen.progressDialogInstance.progressDialog.isShowing());
    }

    /** A colleague of the signed-in admin, created through the app's API client; returns the server's user. */
    public static Model.User createColleague(String name, String email) {
        User user = new User();
        user.name = name;
        user.email = email;
        call(callback -> ((MyApplication) RuntimeEnvironment.getApplication()).getApi().usersCreate(user, callback));
        return SERVER.model.user(email);
    }

    /**
     * Moves the user's current status on the server back by whole days, as if it changed then;
     * returns the full weekday name of that day, as the app names it.
     */
    public static String statusChangedDaysAgo(Model.User user, int days) {
        long changedAt = user.status.createdAt - days * 86400L;
        ReflectionHelpers.setField(user.status, "createdAt", changedAt);
        return weekday(changedAt);
    }

    /** The full weekday name of a time in seconds, in the device's zone and language. */
    public static String weekday(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
    }

    /** Another app's content provider: every query answers these rows (see provide). */
    public static class RowsProvider extends ContentProvider {
        String[] columns;
        Object[][] rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Registers a provider for the authority whose every query answers these columns and rows. */
    public static void provide(String authority, String[] columns, Object[]... rows) {
        RowsProvider provider = Robolectric.setupContentProvider(RowsProvider.class, authority);
        provider.columns = columns;
        provider.rows = rows;
    }
}
