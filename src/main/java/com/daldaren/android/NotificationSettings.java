/*
 * Runs the notification settings screen for the current device, which has three switches (master,
 * reminders, status notifications) plus rows for followed users, safeties, language and
 * diagnostics. On create it shows a progress dialog and asks CurrentDevice.find for the device;
 * when the token is in sync it fetches fresh device state from the server, otherwise it draws the
 * device it was handed. Each switch change that is not being ignored sends one API request, and
 * the shared switch callback saves the returned device and redraws the whole screen through
 * refreshUiForDevice. All three switch listeners share the ignoreSwitch flag so that reverting a
 * switch after a failed request does not send a second request. A 404 from the server deletes the
 * stored device and starts the device lookup again.
 */
package com.daldaren.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.daldaren.android.helpers.IntentURLHelper;
import com.daldaren.android.models.CurrentDevice;
import com.lordabex.CallAPI;
import com.lordabex.Callback;
import com.lordabex.models.CreateDeviceResponse;
import com.lordabex.models.Device;
import com.lordabex.models.Role;

import retrofit2.Response;

public class NotificationSettings extends SIOActivity {

    /**
     * Request code for starting NotificationSettings2 in pressFun; onActivityResult needs both
     * this code and result code 404 before it calls handle404.
     */
    public static final int FOLLOWED_USERS_REQUEST_CODE = 1234;
    SwitchCompat masterSwitch;
    SwitchCompat reminderSwitch;
    SwitchCompat asuNotificationsSwitch;

    SharedPreferences prefs;

    /**
     * One-shot flag set to true only in handleSwitchFailure; whichever switch listener fires next
     * clears it and skips its API call. setupSwitch detaches listeners before setting state, so a
     * redraw never uses up the flag.
     */
    boolean ignoreSwitch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // prefs is read by showOrHideRows, setLanguageRow, setFollowCount and setSafetyCount, so
        // it has to be assigned before refreshUiForDevice first runs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        masterSwitch = findViewById(R.id.sw1);
        reminderSwitch = findViewById(R.id.sw2);
        asuNotificationsSwitch = findViewById(R.id.asu_switch);

        // The dialog stays up until the device callback dismisses it, either right away or after
        // the server fetch in getRetrieveDeviceResponse returns.
        progressDialogInstance.show();
        CurrentDevice.find(this, getDeviceCallback());
    }

    /**
     * Called from onResume, the device lookup, the server fetch and every successful switch
     * request; each call redraws the whole screen from the device fields, the user's role and the
     * stored preferences.
     */
    private void refreshUiForDevice(Device device) {

        // The onboarding panel is shown only while notifications are disabled for the device.
        setOnboardingVisibility(device.notifications_enabled);

        //Initialize the different switches
        setupSwitch(masterSwitch, device.notifications_enabled, getMasterSwitchListener());
        setupSwitch(reminderSwitch, device.on_reminder, getReminderSwitchListener());
        setupSwitch(asuNotificationsSwitch, device.deliver_status_notifications, statusNotificationsSwitchListener());
        showOrHideRows(MyApplication.getCurrentUser().role());
        updateItemCounts();
        //Update things about various languages
        setLanguageRow();
        // A new helper is built on each redraw, so the diagnostics count reflects the state at the
        // time of the redraw.
        determineDiagnosticsCount(new NotificationTroubleshootingHelper(NotificationSettings.this));
    }

    private void setOnboardingVisibility(boolean notificationsEnabled) {
        final View onboarding = findViewById(R.id.onboarding);
        onboarding.setVisibility(notificationsEnabled? View.GONE: View.VISIBLE);
    }

    /**
     * The listener is removed while the checked state is set, so a programmatic update neither
     * sends a request nor clears ignoreSwitch; it is attached again afterwards.
     */
    private void setupSwitch(SwitchCompat theSwitch, boolean isChecked, CompoundButton.OnCheckedChangeListener listener) {
        theSwitch.setOnCheckedChangeListener(null);
        theSwitch.setChecked(isChecked);
        theSwitch.setOnCheckedChangeListener(listener);
    }

    private void updateItemCounts() {
        //Set active/inactive text color
        int active = ThemeAttributes.getColorFromAttribute(this, R.attr.colorAccent);
        int inactive = ThemeAttributes.getColorFromAttribute(this, R.attr.mutedTextColor);
        setFollowCount(active, inactive);
        setSafetyCount(active, inactive);
    }

    private CurrentDevice.CurrentDeviceCallback getDeviceCallback()
    {
        return new CurrentDevice.CurrentDeviceCallback() {
            @Override
            public void onReady(Device device, int responseCode) {
                // A device that cannot use notifications gets the error dialog instead, with its
                // response code passed on to pick the message.
                if (device.canUseNotifications()) {
                    // Only the in-sync case goes to the server, and in that case
                    // getRetrieveDeviceResponse dismisses the dialog; any other usable result is
                    // drawn straight from the given device.
                    if (responseCode == CurrentDevice.RESULT_TOKEN_IN_SYNC) {
                        //Token is in sync; fetch the latest device state from the server.
                        CallAPI api = ((MyApplication)getApplication()).getApi();
                        api.devicesShow(device.id, null,
                                getRetrieveDeviceResponse()
                        );
                    } else {
                        refreshUiForDevice(device);
                        progressDialogInstance.dismiss();
                    }
                } else {
                    showErrorDialog(responseCode);
                    progressDialogInstance.dismiss();
                }
            }
        };
    }

    /**
     * Only RESULT_FAILURE_API maps to the connection message; every other code, including
     * unexpected ones, gets the cloud messaging failure text.
     */
    private String getErrorStringFromCode(int resultCode) {
        if (resultCode == CurrentDevice.RESULT_FAILURE_API) {
            return getString(R.string.check_your_internet_connection);
        } else {
            return getString(R.string.firebase_cloud_messaging_failed);
        }
    }


    /**
     * Where the reminder switch toggle is handled
     */
    protected CompoundButton.OnCheckedChangeListener getReminderSwitchListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // Same skip rule as the other listeners, written with else instead of an early
                // return.
                if (ignoreSwitch) {
                    ignoreSwitch = false;
                } else {
                    enableOrDisableReminders(isChecked);
                }
            }
        };
    }

    protected CompoundButton.OnCheckedChangeListener getMasterSwitchListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (ignoreSwitch) {
                    ignoreSwitch = false;
                    return;
                }

                // Both branches pass masterSwitch to the callback, so a failed request reverts the
                // master switch.
                if (isChecked) {
                    enableNotificationsEdit();
                } else {
                    disableNotifications();
                }
            }
        };
    }

    protected void showErrorDialog(int error) {
        final AlertDialog.Builder alert = getAlertDialogBuilder();
        alert.setTitle(getString(R.string.notification_settings));
        alert.setMessage(getErrorStringFromCode(error));
        // The dialog can't be cancelled, so the user has to choose between retry, which repeats
        // the lookup from onCreate, and back, which finishes the activity.
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.retry), getRetryButton());
        alert.setNegativeButton(getString(R.string.back), getCloseDialogButton());
        alert.show();
    }

    protected AlertDialog.Builder getAlertDialogBuilder() {
        return new AlertDialog.Builder(NotificationSettings.this);
    }

    protected DialogInterface.OnClickListener getRetryButton() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                progressDialogInstance.show();
                CurrentDevice.find(NotificationSettings.this, getDeviceCallback());
            }
        };
    }

    protected DialogInterface.OnClickListener getCloseDialogButton() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finish();
            }
        };
    }

    /**
     * The status row follows role.manage_own_status. The follow and safety rows follow the role
     * flags only when the "company_has_push" preference is true. When it is false or missing, the
     * pro-options views are shown and both rows are forced visible. For example, followed_users
     * false with no stored preference still leaves line1 VISIBLE.
     */
    public void showOrHideRows(Role role)
    {
        int followsVis = View.GONE;
        int safetiesvis = View.GONE;

        if (!role.manage_own_status) {
            findViewById(R.id.status_notifications).setVisibility(View.GONE);
        } else {
            findViewById(R.id.status_notifications).setVisibility(View.VISIBLE);
        }

        if (role.followed_users) {
            followsVis = View.VISIBLE;
        }
        if (role.safeties) {
            safetiesvis = View.VISIBLE;
        }

        //Customized notifications
        if (prefs.getBoolean("company_has_push", false)) {
            findViewById(R.id.pro_options_mask).setVisibility(View.GONE);
            findViewById(R.id.pro_options_divider).setVisibility(View.GONE);
            findViewById(R.id.pro_options_gap).setVisibility(View.GONE);
            findViewById(R.id.pro_options_text).setVisibility(View.GONE);
        } else {
            findViewById(R.id.pro_options_mask).setVisibility(View.VISIBLE);
            findViewById(R.id.pro_options_divider).setVisibility(View.VISIBLE);
            findViewById(R.id.pro_options_gap).setVisibility(View.VISIBLE);
            findViewById(R.id.pro_options_text).setVisibility(View.VISIBLE);
            followsVis = View.VISIBLE;
            safetiesvis = View.VISIBLE;
        }

        findViewById(R.id.line1).setVisibility(followsVis);
        findViewById(R.id.line2).setVisibility(safetiesvis);
    }

    /**
     * Both paths dismiss the dialog first. On success the device is saved and drawn, and then the
     * response meta goes to CompareMeta together with the application. On failure only a 404 gets
     * handling here.
     */
    protected Callback<CreateDeviceResponse> getRetrieveDeviceResponse()
    {
        return new Callback<CreateDeviceResponse>() {
            @Override
            public void onResponse(Response<CreateDeviceResponse> response) {
                progressDialogInstance.dismiss();
                Device device = response.body().devices;
                CurrentDevice.save(device);
                refreshUiForDevice(device);
                CompareMeta compare = getCompareMeta();
                compare.compare((MyApplication)getApplication(), response.body().meta);

            }

            @Override
            public void onFailure(Throwable t) {
                progressDialogInstance.dismiss();
                didWe404(t);
            }
        };
    }

    /**
     * Returns a new instance on every call; because the method is protected, a subclass can supply
     * a different comparer.
     */
    protected CompareMeta getCompareMeta() {
        return new CompareMeta();
    }

    /**
     * Row tap handler; toggling goes through the master switch listener, so tapping the row does
     * the same as tapping the switch.
     */
    public void pressMasterSwitch(View v) {
        masterSwitch.toggle();
    }

    public void learnmore(View v) {
        new IntentURLHelper(this).openURLInWebBrowser("https://docs.example/article/220-what-are-notifications");
    }

    public void helpvideos(View v) {
        new IntentURLHelper(this).openURLInWebBrowser("https://www.youtube.com/playlist?list=PLACEHOLDER_PLAYLIST_ID");
    }

    /**
     * This method and disableNotifications differ only in the boolean they send to
     * deviceModifyMasterSwitch.
     */
    protected void enableNotificationsEdit() {
        progressDialogInstance.show();
        CallAPI api = ((MyApplication)getApplication()).getApi();
        api.deviceModifyMasterSwitch(CurrentDevice.getId(), true, getDeviceSwitchCallback(masterSwitch));
    }

    protected void disableNotifications() {
        progressDialogInstance.show();
        CallAPI api = ((MyApplication)getApplication()).getApi();
        api.deviceModifyMasterSwitch(CurrentDevice.getId(), false, getDeviceSwitchCallback(masterSwitch));
    }

    // Refresh this screen whenever it resumes.
    @Override
    public void onResume() {

        super.onResume();
        Device device = CurrentDevice.getLocal();
        refreshUiForDevice(device);
    }

    /**
     * The language defaults to "en" when none is stored. A supported code shows its name and opens
     * LanguageSettings, and an unsupported one opens a dialog that offers an app store update. In
     * the unsupported case the selectedlang text is left unchanged.
     */
    protected void setLanguageRow() {
        String lang = prefs.getString("user_lang", "en");
        if (LanguageSupport.isLanguageSupported(lang)) {
            ((TextView) findViewById(R.id.selectedlang)).setText(LanguageSupport.getLanguageFromCode(lang));
            findViewById(R.id.languagerow).setOnClickListener(
                    getLanguageSupportedClickListener());
        } else {
            findViewById(R.id.languagerow).setOnClickListener(
                    getLanguageUnsupportedClickListener());
        }
    }

    private View.OnClickListener getLanguageSupportedClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newintent = new Intent(NotificationSettings.this, LanguageSettings.class);
                startActivity(newintent);
            }
        };
    }

    private View.OnClickListener getLanguageUnsupportedClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NotificationSettings.this);
                builder.setTitle(getString(R.string.app_update_available));
                builder.setMessage(getString(R.string.language_unsupported_error));
                builder.setNegativeButton(getString(R.string.back), null);
                builder.setPositiveButton(getString(R.string.update), getUpdateButtonListener());
                builder.show();
            }
        };
    }

    /**
     * Positive button of the unsupported-language dialog; it opens the app store through
     * IntentURLHelper.
     */
    private DialogInterface.OnClickListener getUpdateButtonListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                new IntentURLHelper(NotificationSettings.this).goToAppStore();
            }
        };
    }

    /**
     * When "follow_all" is set, the text reads all users in the accent color. Otherwise the count
     * comes from FollowDetermine's id list: 0 gives xusers with "0" in muted color, 1 swaps in the
     * singular oneusers text, and 5 gives xusers with "5" in the accent color.
     */
    public void setFollowCount(int active, int inactive) {
        TextView etv = findViewById(R.id.enabled1);
        if (prefs.getBoolean("follow_all", false)) {
            etv.setText(getString(R.string.allusers));
            etv.setTextColor(active);
        } else {
            int count = new FollowDetermine(this).getListIds().size();
            etv.setText(getString(R.string.xusers, count + ""));
            if (count == 0) {
                etv.setTextColor(inactive);
            } else if (count == 1) {
                etv.setText(getString(R.string.oneusers));
                etv.setTextColor(active);
            } else {
                etv.setTextColor(active);
            }
        }
    }

    /**
     * Same count rules as setFollowCount, using the stored "safety_count", which defaults to 0.
     * For example, 0 gives muted xitems "0", 1 gives oneitems, and 3 gives xitems "3".
     */
    public void setSafetyCount(int active, int inactive) {
        TextView etv = findViewById(R.id.enabled2);
        int count = prefs.getInt("safety_count", 0);
        etv.setText(getString(R.string.xitems, count + ""));
        if (count == 0) {
            etv.setTextColor(inactive);
        } else if (count == 1) {
            etv.setText(getString(R.string.oneitems));
            etv.setTextColor(active);
        } else {
            etv.setTextColor(active);
        }
    }

    /**
     * A count above zero writes the number and shows the diagnostics section; zero hides the
     * section and leaves the old number in the hidden text.
     */
    public void determineDiagnosticsCount(NotificationTroubleshootingHelper helper) {
        TextView countTxt = findViewById(R.id.diagnostics_count);
        int count = helper.getListOfTroubleshootingItems().size();

        if (count > 0) {
            countTxt.setText(count + "");
            findViewById(R.id.diagnostics).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.diagnostics).setVisibility(View.GONE);
        }
    }

    public void pressSafety(View v) {
        Intent intent = new Intent(this, SafetyNotifications.class);
        startActivity(intent);
    }

    public void pressFun(View v) {
        Intent intent = new Intent(this, NotificationSettings2.class);
        startActivityForResult(intent, FOLLOWED_USERS_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both conditions must hold, so any other request code or result code is passed over.
        if (requestCode == FOLLOWED_USERS_REQUEST_CODE && resultCode == 404) {
            handle404();
        }
    }

    public void pressReminders(View v) {
        reminderSwitch.toggle();
    }

    protected void enableOrDisableReminders(boolean remindersOn) {
        progressDialogInstance.show();
        CallAPI api = ((MyApplication) getApplication()).getApi();
        api.deviceModifyReminder(CurrentDevice.getId(), remindersOn, getDeviceSwitchCallback(reminderSwitch));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Treats the failure as a 404 only when the exception message equals "404", ignoring case; a
     * null message does not match. Returns true when it has handled the failure, so callers stop
     * their own handling.
     */
    protected boolean didWe404(Throwable t) {
        String message = t.getMessage();
        if ("404".equalsIgnoreCase(message)) {
            handle404();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The breadcrumb records the device id before CurrentDevice.delete() runs. After the toast,
     * the lookup starts again with the same callback, without showing the progress dialog.
     */
    private void handle404() {
        Bugsnag.leaveBreadcrumb("Current Device ID = " + CurrentDevice.getId());
        MyApplication.addBugsnagEvent("Device 404", Severity.ERROR);
        CurrentDevice.delete();
        Toast.makeText(this, getString(R.string.push_failed_error), Toast.LENGTH_LONG).show();
        CurrentDevice.find(this, getDeviceCallback());
    }

    /**
     * Sends a Device that has only deliver_status_notifications set through devicesUpdate, and a
     * failure reverts asuNotificationsSwitch.
     */
    public CompoundButton.OnCheckedChangeListener statusNotificationsSwitchListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (ignoreSwitch) {
                    ignoreSwitch = false;
                    return;
                }
                progressDialogInstance.show();
                Device dev = new Device();
                dev.deliver_status_notifications = isChecked;
                CallAPI api = ((MyApplication)getApplication()).getApi();
                api.devicesUpdate(CurrentDevice.getId(), dev, getDeviceSwitchCallback(asuNotificationsSwitch));
            }
        };
    }

    /**
     * Shared by all three switches. theSwitch is used only on failure, to revert it. On success
     * the redraw resets every switch from the server's device values.
     */
    protected Callback<CreateDeviceResponse> getDeviceSwitchCallback(final SwitchCompat theSwitch)
    {
        return new Callback<CreateDeviceResponse>() {
            @Override
            public void onResponse(Response<CreateDeviceResponse> response) {
                Device device = response.body().devices;
                CurrentDevice.save(device);
                refreshUiForDevice(device);
                progressDialogInstance.dismiss();
            }

            @Override
            public void onFailure(Throwable t) {
                handleSwitchFailure(t, theSwitch);
            }
        };
    }

    /**
     * A 404 returns before the revert, because handle404 has already started a fresh lookup. Other
     * errors go to ParseError.parse, and then the switch is flipped back.
     */
    private void handleSwitchFailure(Throwable t, SwitchCompat theSwitch) {
        progressDialogInstance.dismiss();
        if (didWe404(t)) {
            return;
        }
        ParseError.parse(this, t);
        // Setting the flag before toggling back keeps the revert from sending another request: the
        // master, reminder and status update listeners see the flag, clear it and return without
        // calling the API.
        ignoreSwitch = true;
        theSwitch.toggle();
    }

    public void pressStatusNotifications(View v) {
        asuNotificationsSwitch.toggle();
    }

    public void diagnostics(View v) {
        Intent intent = new Intent(NotificationSettings.this, NotificationsTroubleshootingActivity.class);
        startActivity(intent);
    }

    /**
     * Empty click handler; taps routed to it have no effect.
     */
    public void donothing(View v) {
    }
}
