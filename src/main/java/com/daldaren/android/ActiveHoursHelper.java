package com.daldaren.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads the active time stored by CurrentActiveTime and ActiveHours. Defaults match theirs: days
 * "12345", 6:00 to 19:00 and the device time zone.
 */
public class ActiveHoursHelper {

    private ActiveHoursHelper() {}

    /**
     * Whether the moment falls inside the active window, seen in the selected time zone. Days are
     * digits with Sunday as 0. The window includes its start minute and ends before its end
     * minute. An end earlier than the start runs across midnight, and the part after midnight
     * belongs to the day the window started on. Equal start and end cover the whole day.
     */
    public static boolean isDateActive(long timeMillis, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String days = preferences.getString("at_selected_days", "12345");
        int start = preferences.getInt("at_hour_start", 6) * 60 + preferences.getInt("at_minute_start", 0);
        int end = preferences.getInt("at_hour_end", 19) * 60 + preferences.getInt("at_minute_end", 0);
        String timeZoneId = preferences.getString("at_selected_timezone_id", TimeZone.getDefault().getID());

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        calendar.setTimeInMillis(timeMillis);
        int day = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        int previousDay = (day + 6) % 7;

        if (start == end) {
            return days.contains("" + day);
        } else if (start < end) {
            return days.contains("" + day) && minute >= start && minute < end;
        } else {
            return (days.contains("" + day) && minute >= start)
                    || (days.contains("" + previousDay) && minute < end);
        }
    }
}
