/*
 * Turns a Throwable from a server or network call into a reaction for the user, chosen by matching
 * its message text. The reaction ranges from a toast to opening the company-disabled screen or a
 * full logout. An unrecognised message is shown as a "type: detail" pair built from the cause's
 * message, with field and validation keys replaced by localized words from getTranslation, or
 * otherwise shown raw. The other helpers store permission data returned with a 403, react to
 * geofence error codes and test whether an error names a given key and value.
 */
package com.daldaren.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.google.gson.Gson;
import com.daldaren.android.activities.CompanyDisabledActivity;
import com.daldaren.android.helpers.IntentURLHelper;
import com.daldaren.android.models.CompanyRoles;
import com.lordabex.SendModels;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

public class ParseError {
    /**
     * Branches are tried in order and the first match wins, so the specific message checks run
     * before the generic cause-based branch. If e's message is null, the first equalsIgnoreCase
     * call throws and the outer catch shows the try-again toast instead.
     */
    public static void parse(Activity activity, Throwable e) {

        e.printStackTrace();

        try {
            String msg = e.getMessage();

            SimpleAmazonLogs.addLog("[parse-error] " + msg);
            // Starts the disabled screen in a fresh task and finishes the caller, so the back
            // stack no longer holds the caller.
            if (msg.equalsIgnoreCase("company is disabled")) {
                Intent intent = new Intent(activity, CompanyDisabledActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
            } else if (msg.equalsIgnoreCase("Error Code 304")) {
                //User not modified
            } else if (msg.equalsIgnoreCase("Error Code 400")) {
                // This is only reported to Bugsnag as a warning; the user sees nothing.
                MyApplication.addBugsnagEvent("400 Error",Severity.WARNING);
            } else if (msg.equalsIgnoreCase("404")) {
                Toast.makeText(activity, activity.getResources().getString(R.string.error404), Toast.LENGTH_SHORT).show();
            } else if (msg.equalsIgnoreCase("connect timed out")) {
                Toast.makeText(activity, activity.getResources().getString(R.string.check_your_internet_connection), Toast.LENGTH_SHORT).show();
            } else if (msg.equalsIgnoreCase("timeout")) {
                Toast.makeText(activity, activity.getResources().getString(R.string.check_your_internet_connection), Toast.LENGTH_SHORT).show();
            } else if (msg.equalsIgnoreCase("You are not authorized to view this content")) {
                Toast.makeText(activity, activity.getResources().getString(R.string.you_are_not_authorized), Toast.LENGTH_SHORT).show();
            }else if (msg.equalsIgnoreCase("403 Unauthorized")) {
                Toast.makeText(activity, activity.getResources().getString(R.string.you_are_not_authorized), Toast.LENGTH_SHORT).show();
            } else if (msg.equalsIgnoreCase("Unprocessable Entity")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.format_error,activity.getResources().getString(R.string.field),activity.getResources().getString(R.string.invalid_er)), Toast.LENGTH_SHORT).show();
            } else if (msg.equalsIgnoreCase("503")) {
                Toast.makeText(activity, activity.getResources().getString(R.string.the_server_may_be_down), Toast.LENGTH_SHORT).show();
            } else if (msg.equalsIgnoreCase("The server may be down. Try again later.")) {
                Toast.makeText(activity, activity.getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
            } else if (msg.contains("No address associated with hostname")) {
                //User lost Internet connection
                Toast.makeText(activity, activity.getResources().getString(R.string.check_your_internet_connection), Toast.LENGTH_SHORT).show();
            } else if (msg.equalsIgnoreCase("URL Not Found")) {
                // handleInvalidUrl reads the cause's message (the requested URL) when there is one.
                handleInvalidUrl(activity, e);
            } else if (msg.equalsIgnoreCase("The access token was revoked")) {
                logoutFromTokenFailure(activity);
            } else if (e.getCause() != null && e.getCause().getMessage() != null) {
                // Example: message "email" with cause message "taken" becomes the localized email
                // and taken words placed into format_error.
                String errorType = getTranslation(activity.getResources(), msg);
                String errorDetail = getTranslation(activity.getResources(), e.getCause().getMessage());
                Toast.makeText(activity, activity.getString(R.string.format_error, errorType, errorDetail), Toast.LENGTH_LONG).show();
            } else {
                // With no cause detail, the raw server message is shown as is.
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Reached when anything above throws, including resource or toast failures; the nested
            // try keeps the fallback toast from throwing again.
            if (activity != null) {
                try {
                    Toast.makeText(activity, activity.getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                } catch (Exception toastException) {

                }
            }
        }
    }


    private static void handleInvalidUrl(Activity activity, Throwable e) {
        Toast.makeText(activity, activity.getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
        // The breadcrumb is left before the event is sent, so the event carries the requested URL
        // when the cause had one.
        Bugsnag.leaveBreadcrumb("URL = " + (e.getCause() == null ? null : e.getCause().getMessage()));
        MyApplication.addBugsnagEvent("404 Invalid URL",Severity.ERROR);
    }


    /**
     * Clears the session through PerformLogout, then opens the main screen in a new task with a
     * token_failure extra set to true, and finishes the caller.
     */
    public static void logoutFromTokenFailure(Activity activity) {
        PerformLogout logout = new PerformLogout();
        logout.logout();
        Intent intent = logout.getLoginScreenIntent(activity);
        intent.putExtra("token_failure", true);
        activity.startActivity(intent);
        activity.finish();
    }


    /**
     * Maps a server field or validation key to its localized label and returns any other key
     * unchanged. For example, "radius" gives the radius_string text, while "zip" comes back as
     * "zip". Matching is exact and case-sensitive, and a null s throws, because a switch on a null
     * String does.
     */
    public static String getTranslation(Resources res, String s) {
        switch (s) {
            case "name":
                return res.getString(R.string.name);
            case "email":
                return res.getString(R.string.email);
            case "uuid":
                return res.getString(R.string.uuid);
            case "entry":
                return res.getStringArray(R.array.entry_exit_array)[1];
            case "exit":
                return res.getStringArray(R.array.entry_exit_array)[2];
            case "password":
                return res.getString(R.string.password);
            case "apply_at":
                return res.getString(R.string.apply_at);
            case "radius":
                return res.getString(R.string.radius_string);
            case "latitude":
                return res.getString(R.string.latitude);
            case "longitude":
                return res.getString(R.string.longitude);
            case "ssid":
                return res.getString(R.string.network_ssid);
            case "status":
                return res.getString(R.string.status);
            case "comment":
                return res.getString(R.string.comment);
            case "taken":
                return res.getString(R.string.taken);
            case "inclusion":
                return  res.getString(R.string.inclusion);
            case "invalid":
                return res.getString(R.string.invalid_er);
            case "empty":
                return res.getString(R.string.empty);
            case "blank":
                return  res.getString(R.string.blank);
            case "too_long":
                return res.getString(R.string.too_long);
            case "not_a_hex":
                return res.getString(R.string.not_a_hex);
            case "not_a_number":
                return  res.getString(R.string.not_a_number);
            case "not_an_integer":
                return res.getString(R.string.not_an_integer);
            case "greater_than":
                return  res.getString(R.string.greater_than);
            case "greater_than_or_equal_to":
                return res.getString(R.string.greater_than);
            case "less_than":
                return  res.getString(R.string.less_than);
            case "less_than_or_equal_to":
                return res.getString(R.string.less_than);
            default:
                return s;
        }
    }




    /**
     * Parses the 403 body as JSON into Error403 and saves the company's scheduled statuses. It
     * then resets updateStatus to 0 and applies the user's new roles to both the current user and
     * CompanyRoles, and only then tells the user that their permissions changed.
     */
    public static void saveNewDataAfter403(Context context, String response) {

        SendModels.Error403 result = new Gson().fromJson(response, SendModels.Error403.class);

        PreferenceHelper.put("scheduled_statuses", result.company.scheduled_statuses);

        long zero = 0;

        PreferenceHelper.put("updateStatus", zero);

        CurrentUser current = MyApplication.getCurrentUser();
        current.updateRole(result.user.roles);
        current.save();

        CompanyRoles.updateItem(result.user.roles);
        Toast.makeText(context, context.getString(R.string.permissions_have_changed), Toast.LENGTH_SHORT).show();
    }

    public static void parseGeofenceErrorCode(String code, Context context) {

        // Codes are matched by substring, so a longer message that contains 1000 or 1001 still
        // reaches its branch; any other code is appended to the connection-failure toast.
        if (code.contains("1000")) {
            IntentURLHelper helper = new IntentURLHelper(context);
            helper.openURLInWebBrowser("https://help.example/article/269-unable-to-enable-geofences-on-android-error-code-1000");
        } else if (code.contains("1001")) {
            Toast.makeText(context, context.getString(R.string.you_may_only_enable, "100", context.getString(R.string.geofences)), Toast.LENGTH_SHORT).show();
            MyApplication.addBugsnagEvent("User attempted to enable over 100 Geofences", Severity.ERROR);
        } else {
            Toast.makeText(context, context.getString(R.string.failed_to_connect_to_google_api) + " - " + code, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True when the error's message is "base" and its cause's message is "greater_than".
     */
    public static boolean isCompanyLimitReached(Throwable e) {
        return isKeyError(e, "base", "greater_than");
    }

    /**
     * @return true if the key has the value
     */
    public static boolean isKeyError(Throwable e, String key, String value) {
        // A null cause or cause message gives false before any equals call. key.equals also
        // returns false when e's own message is null, so callers need no null checks of their own.
        return e.getCause() != null && e.getCause().getMessage() != null && (key.equals(e.getMessage())) &&
                (e.getCause().getMessage().equals(value));
    }


}
