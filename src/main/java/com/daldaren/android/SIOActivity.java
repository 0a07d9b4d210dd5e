/*
 * Base activity that the app's screens extend. It applies the user's theme and matching navigation
 * bar colours at creation, and recreates the screen on resume when the theme has changed. It also
 * offers a progress dialog, a snackbar helper and a basic alert. The up button and permission
 * results are handled here too, with location and contacts results routed to their handlers by
 * request code. Subclasses without an action bar must call notifyActivityHasNoActionBar before
 * super.onCreate, because the flag is read when the theme helper is built.
 */
package com.daldaren.android;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.daldaren.android.helpers.SnackbarHelper;
import com.daldaren.android.permissions.ContactsPermissionResult;
import com.daldaren.android.permissions.LocationPermissionResult;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

public class SIOActivity extends AppCompatActivity {

    public ProgressDialogInstance progressDialogInstance;

    public SnackbarHelper snackbarHelper;

    private ThemeActivityHelper themeActivityHelper;

    /**
     * Read only in onCreate when the theme helper is constructed; changing it afterwards does not
     * affect the theme.
     */
    boolean hasActionBar = true;

    /**
     * Distinct request codes let onRequestPermissionsResult tell location results apart from
     * contacts results.
     */
    public static final int REQUEST_PERMISSION_LOCATION = 10000;

    public static final int REQUEST_PERMISSION_CONTACTS = 20000;

    public void notifyActivityHasNoActionBar() {
        hasActionBar = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialogInstance = new ProgressDialogInstance(this);
        themeActivityHelper = new ThemeActivityHelper(this, hasActionBar);
        snackbarHelper = new SnackbarHelper(this);
        // Set after super.onCreate but before subclasses call setContentView, so their layouts
        // inflate with this theme.
        setTheme(themeActivityHelper.getTheme());
        setNavigationColor();
    }

    private void setNavigationColor() {
        // Navigation bar colours are only set from API 27 on; the divider colour needs API 28,
        // which is checked again inside.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            Window window = getWindow();
            updateNavigationBarColor(window);
            updateNavigationBarDividerColor(window);
            updateNavigationBarThemeVisibility(window);
        }
    }

    private void updateNavigationBarColor(Window window) {
        int newColor = ThemeAttributes.getColorFromAttribute(this, R.attr.themedNavigationBarColor);
        window.setNavigationBarColor(newColor);
    }

    private void updateNavigationBarDividerColor(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int newColor = ThemeAttributes.getColorFromAttribute(this, R.attr.themedNavigationBarBorder);
            window.setNavigationBarDividerColor(newColor);
        }
    }

    private void updateNavigationBarThemeVisibility(Window window) {
        View decorView = window.getDecorView();
        boolean isDarkTheme = ThemeAttributes.getBooleanFromAttribute(this, R.attr.isDarkTheme);
        int flags = decorView.getSystemUiVisibility();

        // Dark themes clear the light-navigation flag so the bar draws light icons, and light
        // themes set it for dark icons. Other visibility flags are kept by the bitwise update.
        if (isDarkTheme) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decorView.setSystemUiVisibility(flags);
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decorView.setSystemUiVisibility(flags);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Either a manual or an automatic theme change leaves the current screen stale, so it is
        // rebuilt.
        if (themeActivityHelper.hasUserSelectedNewTheme() || themeActivityHelper.hasThemeChangedAutomatically()) {
            SimpleAmazonLogs.addLog("Redraw Screen - Theme Has Changed");
            redrawScreen();
        }
    }

    protected void redrawScreen() {
        // Restarts the same intent and finishes this instance. Zero transitions on both steps make
        // the swap invisible.
        startActivity(getIntent());
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        progressDialogInstance.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // If this screen is the only one in its task, up opens TabsActivity first, so
                // finishing does not leave the app.
                if(isTaskRoot())
                    startActivity(new Intent(this, TabsActivity.class));
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void showBasicAlert(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(true);
        // The listener is null, so the button only dismisses the dialog.
        alert.setPositiveButton(getString(R.string.back), null);
        alert.show();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results below API 23 are ignored. Request codes other than the two constants fall
        // through without handling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            LocationPermissionResult locationResult = new LocationPermissionResult(this, permissions, grantResults);
            locationResult.resolve();
        }
        else if (requestCode == REQUEST_PERMISSION_CONTACTS) {
            ContactsPermissionResult contactsResult = new ContactsPermissionResult(this, permissions, grantResults);
            contactsResult.resolve();
        }
    }
}
