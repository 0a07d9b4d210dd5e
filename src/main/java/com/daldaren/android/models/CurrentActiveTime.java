/*
 * Stores a device's active-time settings under separate preference keys and rebuilds them into an
 * ActiveTime on demand. save splits the "H:MM..H:MM" time_range into four integer keys, and get
 * joins them back. The presence of "at_enabled" marks whether settings exist. save(null) and
 * delete both remove every key.
 */
package com.daldaren.android.models;

import com.lordabex.models.ActiveTime;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.util.TimeZone;

public class CurrentActiveTime {
	private CurrentActiveTime() {}

	public static void save(ActiveTime activeTime) {
		if (activeTime == null) {
			delete();
		} else {
			// The time range is parsed while the puts run. If time_range lacks a colon, "..", or a
			// second colon, parsing throws after the time zone and days keys are already written.
			PreferenceHelper.put("at_selected_timezone_id", activeTime.time_zone);
			PreferenceHelper.put("at_selected_days", activeTime.wdays);
			PreferenceHelper.put("at_hour_start", getHourStart(activeTime.time_range));
			PreferenceHelper.put("at_hour_end", getHourEnd(activeTime.time_range));
			PreferenceHelper.put("at_minute_start", getMinuteStart(activeTime.time_range));
			PreferenceHelper.put("at_minute_end", getMinuteEnd(activeTime.time_range));
			PreferenceHelper.put("at_triggers_auto_updates", activeTime.on_update);
			PreferenceHelper.put("at_triggers_push_notifications", activeTime.on_push);
			PreferenceHelper.put("at_triggers_safety_notifications", activeTime.on_safety);
			PreferenceHelper.put("at_triggers_reminder_notifications", activeTime.on_reminder);
			PreferenceHelper.put("at_enabled", activeTime.enabled);
		}
	}

	public static void delete() {
		PreferenceHelper.remove("at_selected_timezone_id");
		PreferenceHelper.remove("at_selected_days");
		PreferenceHelper.remove("at_hour_start");
		PreferenceHelper.remove("at_hour_end");
		PreferenceHelper.remove("at_minute_start");
		PreferenceHelper.remove("at_minute_end");
		PreferenceHelper.remove("at_triggers_auto_updates");
		PreferenceHelper.remove("at_triggers_push_notifications");
		PreferenceHelper.remove("at_triggers_safety_notifications");
		PreferenceHelper.remove("at_triggers_reminder_notifications");
		PreferenceHelper.remove("at_enabled");
	}

	public static ActiveTime get() {
		// Without "at_enabled", null is returned even if other keys remain. With it, missing keys
		// fall back to 6:00 to 19:00, days "12345", all triggers on, and the device's default time
		// zone.
		if (PreferenceHelper.contains("at_enabled")) {
			ActiveTime activeTime = new ActiveTime();
			activeTime.enabled = PreferenceHelper.get("at_enabled", false);
			activeTime.on_update = PreferenceHelper.get("at_triggers_auto_updates", true);
			activeTime.on_push = PreferenceHelper.get("at_triggers_push_notifications", true);
			activeTime.on_safety = PreferenceHelper.get("at_triggers_safety_notifications", true);
			activeTime.on_reminder = PreferenceHelper.get("at_triggers_reminder_notifications", true);
			activeTime.time_range = getTimeRange();
			activeTime.wdays = PreferenceHelper.get("at_selected_days", "12345");
			activeTime.time_zone = PreferenceHelper.get("at_selected_timezone_id", TimeZone.getDefault().getID());
			return activeTime;
		} else {
			return null;
		}
	}

	private static String getTimeRange() {
		String hour_start = "" + PreferenceHelper.get("at_hour_start", 6);
		String minute_start = "" + PreferenceHelper.get("at_minute_start", 0);
		String hour_end = "" + PreferenceHelper.get("at_hour_end", 19);
		String minute_end = "" + PreferenceHelper.get("at_minute_end", 0);

		// A zero minute is written as "00" and other minutes as stored, so a start of 6/0 and an
		// end of 19/30 give "6:00..19:30".
		return hour_start + ":" + (minute_start.equals("0") ? "00" : minute_start) + ".." + hour_end + ":" + (minute_end.equals("0") ? "00" : minute_end);
	}

	private static int getHourStart(String timeRange) {
		return Integer.parseInt(timeRange.substring(0, timeRange.indexOf(":")));
	}

	private static int getMinuteStart(String timeRange) {
		return Integer.parseInt(timeRange.substring(timeRange.indexOf(":") + 1, timeRange.indexOf("..")));
	}

	private static int getHourEnd(String timeRange) {
		// Reads from just after ".." up to the second colon, which is found by searching past the
		// first one. For "6:30..19:00" this gives "19". getMinuteEnd then takes everything after
		// that second colon, "00", which parses to 0.
		return Integer.parseInt(timeRange.substring(timeRange.indexOf("..") + 2, timeRange.indexOf(":", timeRange.indexOf(":") + 1)));
	}

	private static int getMinuteEnd(String timeRange) {
		return Integer.parseInt(timeRange.substring(timeRange.indexOf(":", timeRange.indexOf(":") + 1) + 1));
	}
}
