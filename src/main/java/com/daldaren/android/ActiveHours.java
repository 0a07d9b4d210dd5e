/*
 * Lets the user edit an active-time schedule (on/off, weekdays, start and end time, time zone and
 * four trigger switches) and sends it to the server as part of a device record. onCreate reads the
 * stored values from the default shared preferences, snapshots them with storeInitialValues and
 * renders them. After that, the switches, day buttons, time pickers and time-zone dialog change
 * only the in-memory fields. haveValuesChangedFromInitialValues compares those fields against the
 * snapshot, so back, up and save either skip the network when nothing changed or offer a
 * save-or-discard dialog when something did. Saving builds an ActiveTime and either updates the
 * device whose id is stored under "device_id" or creates a new device, finishing the activity only
 * after a successful response.
 */
package com.daldaren.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.daldaren.android.helpers.IntentURLHelper;
import com.daldaren.android.models.CurrentActiveTime;
import com.daldaren.android.models.CurrentDevice;
import com.lordabex.Callback;
import com.lordabex.models.ActiveTime;
import com.lordabex.models.CreateDeviceResponse;
import com.lordabex.models.Device;
import com.lordabex.models.Role;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Response;

public class ActiveHours extends SIOActivity {

	/**
	 * How many days the locale's first weekday lies after Sunday, from 0 to 6. For a Monday-first
	 * locale it is 1. It shifts which weekday each of the seven day views stands for.
	 */
	int weekOffset;
	View underline_time1,underline_time2;
	View time_rl1,time_rl2;
	TextView time1,time2;
	RelativeLayout sunday_rl,monday_rl,tuesday_rl,wednesday_rl,thursday_rl,friday_rl,saturday_rl;
	SwitchCompat sw1,sw2,sw3,sw4,sw5;
	/**
	 * Selected weekdays as a string of single digits, where 0 is the view labelled with Sunday's
	 * letter and 6 Saturday's. dayClick keeps the digits ascending with no repeats, so "12345"
	 * means Monday to Friday.
	 */
	String selected_days = "12345";
	/**
	 * Hours run 0 to 23, as the time picker returns them. onCreate overwrites all four from
	 * preferences, whose defaults match these.
	 */
	int selected_hour_start = 6,selected_minute_start = 0,selected_hour_end = 19,selected_minute_end = 0;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	boolean triggers_auto_updates = true, triggers_push_notifications = true, triggers_safety_notifications = true, triggers_reminder_notifications = true, active_time_enabled = false;
	TextView selected_timezone;
	/**
	 * A TimeZone ID string. It is shown as-is in selected_timezone and sent unchanged as the
	 * schedule's time_zone.
	 */
	String selected_timezone_id;

	/**
	 * Snapshot of every editable field, taken right after the preferences are read.
	 * haveValuesChangedFromInitialValues compares against it to decide whether leaving needs a
	 * confirmation and whether saving needs a request.
	 */
	int initial_selected_hour_start = 6, initial_selected_minute_start = 0,
			initial_selected_hour_end = 19, initial_selected_minute_end = 0;
	String initial_selected_days = "12345";
	String initial_selected_timezone_id;
	boolean initial_triggers_auto_updates, initial_triggers_push_notifications, initial_triggers_safety_notifications, initial_triggers_reminder_notifications, initial_active_time_enabled;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_active_hours);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();

		// Calendar.getFirstDayOfWeek returns SUNDAY as 1 through SATURDAY as 7, so subtracting 1
		// gives 0 to 6.
		weekOffset = (Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek()-1);

		underline_time1 = findViewById(R.id.underline1);
		underline_time2 = findViewById(R.id.underline2);

		time_rl1 = findViewById(R.id.timerl1);
		time_rl2 = findViewById(R.id.timerl2);

		time1 = findViewById(R.id.time1);
		time2 = findViewById(R.id.time2);

        selected_timezone = findViewById(R.id.selected_timezone);
        // Stored values are read before storeInitialValues so the snapshot equals what the screen
        // starts with. Missing keys give the device's zone, weekdays "12345", 06:00 to 19:00, all
        // triggers on and the schedule off.
        selected_timezone_id = preferences.getString("at_selected_timezone_id", TimeZone.getDefault().getID());

		selected_days = preferences.getString("at_selected_days","12345");
		selected_hour_start = preferences.getInt("at_hour_start",6);
		selected_hour_end = preferences.getInt("at_hour_end",19);
		selected_minute_start = preferences.getInt("at_minute_start",0);
		selected_minute_end = preferences.getInt("at_minute_end",0);

		triggers_auto_updates = preferences.getBoolean("at_triggers_auto_updates",true);
		triggers_push_notifications = preferences.getBoolean("at_triggers_push_notifications", true);
		triggers_safety_notifications = preferences.getBoolean("at_triggers_safety_notifications", true);
		triggers_reminder_notifications = preferences.getBoolean("at_triggers_reminder_notifications", true);
		active_time_enabled = preferences.getBoolean("at_enabled", false);

		// Must run after the reads above and before any listener can change a field; otherwise an
		// untouched screen would already count as changed.
		storeInitialValues();

		setTimeStart();
		setTimeEnd();

		sunday_rl = findViewById(R.id.sunday_rl);
		monday_rl = findViewById(R.id.monday_rl);
		tuesday_rl = findViewById(R.id.tuesday_rl);
		wednesday_rl = findViewById(R.id.wednesday_rl);
		thursday_rl = findViewById(R.id.thursday_rl);
		friday_rl = findViewById(R.id.friday_rl);
		saturday_rl = findViewById(R.id.saturday_rl);

		sw1 = findViewById(R.id.sw1);
		sw2 = findViewById(R.id.sw2);
		sw3 = findViewById(R.id.sw3);
		sw4 = findViewById(R.id.sw4);
		sw5 = findViewById(R.id.sw5);

		// These setChecked calls run before any listener is attached, so they fire no callbacks.
		// That is why the content/onboarding visibility below is set by hand instead of through
		// sw1's listener.
		sw5.setChecked(triggers_reminder_notifications);
		sw4.setChecked(triggers_safety_notifications);
		sw3.setChecked(triggers_auto_updates);
		sw2.setChecked(triggers_push_notifications);
		sw1.setChecked(active_time_enabled);

		if(active_time_enabled){
			findViewById(R.id.content).setVisibility(View.VISIBLE);
			findViewById(R.id.onboarding).setVisibility(View.GONE);
		} else {
			findViewById(R.id.content).setVisibility(View.GONE);
			findViewById(R.id.onboarding).setVisibility(View.VISIBLE);
		}

		// Only sw1 changes the layout: checking it shows the settings and hides the onboarding
		// panel, and unchecking does the reverse. The field it writes is what saving and the
		// change check read later.
		sw1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				active_time_enabled = isChecked;
				if (isChecked) {
					findViewById(R.id.content).setVisibility(View.VISIBLE);
					findViewById(R.id.onboarding).setVisibility(View.GONE);
				}
				else {
					findViewById(R.id.content).setVisibility(View.GONE);
					findViewById(R.id.onboarding).setVisibility(View.VISIBLE);
				}
			}

		});

		// sw2 to sw5 each mirror their state into one trigger field. Nothing is sent until saving.
		sw2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				triggers_push_notifications = isChecked;
			}

		});

		sw3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				triggers_auto_updates = isChecked;
			}

		});

		sw4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				triggers_safety_notifications = isChecked;
			}

		});

		sw5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				triggers_reminder_notifications = isChecked;
			}

		});

		CurrentUser currentUser = MyApplication.getCurrentUser();

		// Both intent extras default to false, so a caller passing neither hides all three
		// notification rows and the auto-updates row.
		showOrHideNotificationRows(getIntent().getBooleanExtra("push", false), currentUser);

		if(!getIntent().getBooleanExtra("auto_updates", false)) findViewById(R.id.effect_auto_updates).setVisibility(View.GONE);

		// post defers the sizing until after layout, when saturday_rl has a measured width. Each
		// day cell becomes a square one pixel narrower than that width with a 4-pixel margin on
		// every side, and all seven share one LayoutParams instance.
		saturday_rl.post(new Runnable() {

			@Override
			public void run() {
				int width = saturday_rl.getWidth();
				int margin = 4;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width-1, width-1);
				params.setMargins(margin,margin,margin,margin);
				sunday_rl.setLayoutParams(params);
				monday_rl.setLayoutParams(params);
				tuesday_rl.setLayoutParams(params);
				wednesday_rl.setLayoutParams(params);
				thursday_rl.setLayoutParams(params);
				friday_rl.setLayoutParams(params);
				saturday_rl.setLayoutParams(params);
			}

		});

        // Shows the stored zone ID, labels and tags the day views for the locale, then colours
        // them from selected_days.
        setUpTimezonePicker();
        setDayFirstLetters();
		setSelectedDaysOfWeek();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing the bundle after super drops everything the superclass saved. A recreated
        // activity therefore rebuilds its state from preferences in onCreate, and edits not yet
        // saved are not carried over.
        outState.clear();
		SimpleAmazonLogs.addLog("ActiveHours - OnSaveInstanceState");
    }

    /**
     * Hides the rows for triggers that cannot apply. currentUser is read only when pushEnabled is
     * true, and its role must be non-null then. The reminder row stays visible whenever push is
     * enabled, whatever the role.
     */
    protected void showOrHideNotificationRows(boolean pushEnabled, CurrentUser currentUser) {
		//if push is disabled, hide all three push related effects
		if (!pushEnabled){
			findViewById(R.id.effect_safety_notifications).setVisibility(View.GONE);
			findViewById(R.id.effect_reminder_notifications).setVisibility(View.GONE);
			findViewById(R.id.effect_push_notifications).setVisibility(View.GONE);
		} else {
			Role role = currentUser.role();
			//hide either safety or followed users effects if the user is not subscribed to either of those channels
			if (!role.followed_users) {
				findViewById(R.id.effect_push_notifications).setVisibility(View.GONE);
			}
			if (!role.safeties) {
				findViewById(R.id.effect_safety_notifications).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The save item it inflates is handled as R.id.save in onOptionsItemSelected.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.saveoption, menu);
        return true;
    }

	private void storeInitialValues() {
		initial_selected_hour_start = selected_hour_start;
		initial_selected_minute_start = selected_minute_start;
		initial_selected_hour_end = selected_hour_end;
		initial_selected_minute_end = selected_minute_end;
		initial_selected_days = selected_days;
		initial_selected_timezone_id = selected_timezone_id;
		initial_triggers_auto_updates = triggers_auto_updates;
		initial_triggers_push_notifications = triggers_push_notifications;
		initial_triggers_safety_notifications = triggers_safety_notifications;
		initial_triggers_reminder_notifications = triggers_reminder_notifications;
		initial_active_time_enabled = active_time_enabled;
	}

	/**
	 * Returns true at the first editable field that differs from the snapshot. Day strings and
	 * zone IDs are compared ignoring case. Because dayClick keeps days sorted, turning a day off
	 * and on again gives the same string and counts as unchanged.
	 */
	private boolean haveValuesChangedFromInitialValues() {
		if (selected_hour_start != initial_selected_hour_start) return true;
		if (selected_minute_start != initial_selected_minute_start) return true;
		if (selected_hour_end != initial_selected_hour_end) return true;
		if (selected_minute_end != initial_selected_minute_end) return true;
		if (!selected_days.equalsIgnoreCase(initial_selected_days)) return true;
		if (!selected_timezone_id.equalsIgnoreCase(initial_selected_timezone_id)) return true;
		if (triggers_auto_updates != initial_triggers_auto_updates) return true;
		if (triggers_push_notifications != initial_triggers_push_notifications) return true;
		if (triggers_safety_notifications != initial_triggers_safety_notifications) return true;
		if (triggers_reminder_notifications != initial_triggers_reminder_notifications) return true;
		if (active_time_enabled != initial_active_time_enabled) return true;
		return false;
	}

	/**
	 * The view with id sunday shows the locale's first weekday, not necessarily Sunday, and so on
	 * through saturday. Each view's tag, from newTagOffset, is the Sunday-based digit that
	 * dayClick writes into selected_days.
	 */
	private void setDayFirstLetters() {
		String sunday, monday, tuesday, wednesday, thursday, friday, saturday;
		TextView sundayText = findViewById(R.id.sunday);
		TextView mondayText = findViewById(R.id.monday);
		TextView tuesdayText = findViewById(R.id.tuesday);
		TextView wednesdayText = findViewById(R.id.wednesday);
		TextView thursdayText = findViewById(R.id.thursday);
		TextView fridayText = findViewById(R.id.friday);
		TextView saturdayText = findViewById(R.id.saturday);

		//Start at the locale's first day of the week and step forward one day at a time
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		// The calendar is in GMT, so each one-day step cannot be shifted by daylight saving. The
		// int products stay in range: at most 9 days plus 2 hours is 784,800,000 ms. With
		// weekOffset 1 the first label comes from Monday.
		calendar.setTimeInMillis(86400000*weekOffset + 86400000*3 + 3600000*2); //Sunday at 02:00 GMT, shifted by the week offset

		sunday = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
		calendar.add(Calendar.DATE, 1);

		monday = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
		calendar.add(Calendar.DATE, 1);

		tuesday = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
		calendar.add(Calendar.DATE, 1);

		wednesday = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
		calendar.add(Calendar.DATE, 1);

		thursday = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
		calendar.add(Calendar.DATE, 1);

		friday = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
		calendar.add(Calendar.DATE, 1);

		saturday = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());

		// charAt(0) needs a non-empty short name; only that first character is displayed.
		sundayText.setText(sunday.charAt(0) + "");
		sundayText.setTag(newTagOffset(0));

		mondayText.setText(monday.charAt(0) + "");
		mondayText.setTag(newTagOffset(1));

		tuesdayText.setText(tuesday.charAt(0) + "");
		tuesdayText.setTag(newTagOffset(2));

		wednesdayText.setText(wednesday.charAt(0) + "");
		wednesdayText.setTag(newTagOffset(3));

		thursdayText.setText(thursday.charAt(0) + "");
		thursdayText.setTag(newTagOffset(4));

		fridayText.setText(friday.charAt(0) + "");
		fridayText.setTag(newTagOffset(5));

		saturdayText.setText(saturday.charAt(0) + "");
		saturdayText.setTag(newTagOffset(6));
	}

    /*
    based on the count of the day, offset the day of the week by the week offset
     */
	private String newTagOffset(int count) {
		// Inputs are 0 to 6, so one subtraction of 7 is enough. With weekOffset 1, view 0 gets tag
		// "1" and view 6 gets 7 - 7 = "0".
		count += weekOffset;
		if(count > 6) count -= 7;
        return count + "";
    }

	/**
	 * dayTag is a single digit, so contains works as an exact membership test. Selected days get
	 * the officehourdayunpressed background with the primary button text colour. Unselected days
	 * get the officehourdaypressed background with the default button text colour.
	 */
	protected void setDayViewState(String dayTag, RelativeLayout dayLayout, TextView dayText) {
		if (selected_days.contains(dayTag)){
			dayLayout.setBackgroundResource(ThemeAttributes.getDrawableFromAttribute(this, R.attr.officehourdayunpressed));
			dayText.setTextColor(ThemeAttributes.getColorFromAttribute(this, R.attr.primaryButtonTextColor));
		} else {
			dayLayout.setBackgroundResource(ThemeAttributes.getDrawableFromAttribute(this, R.attr.officehourdaypressed));
			dayText.setTextColor(ThemeAttributes.getColorFromAttribute(this, R.attr.defaultButtonTextColor));
		}
	}

	/**
	 * Uses the same tags setDayFirstLetters stored, so colouring and tapping agree on which digit
	 * each view stands for. dayClick calls it after every toggle.
	 */
	protected void setSelectedDaysOfWeek() {
		setDayViewState(newTagOffset(0), sunday_rl, (TextView) findViewById(R.id.sunday));
		setDayViewState(newTagOffset(1), monday_rl, (TextView) findViewById(R.id.monday));
		setDayViewState(newTagOffset(2), tuesday_rl, (TextView) findViewById(R.id.tuesday));
		setDayViewState(newTagOffset(3), wednesday_rl, (TextView) findViewById(R.id.wednesday));
		setDayViewState(newTagOffset(4), thursday_rl, (TextView) findViewById(R.id.thursday));
		setDayViewState(newTagOffset(5),friday_rl, (TextView) findViewById(R.id.friday));
		setDayViewState(newTagOffset(6), saturday_rl, (TextView) findViewById(R.id.saturday));
	}

	/**
	 * Toggles the tapped view's digit. An added digit goes before the first larger digit, or at
	 * the end, so the string stays sorted. With "135", tag "2" stops at index 1 (2 < 3) and gives
	 * "1235", while tag "6" reaches the last index and gives "1356". Removing can leave an empty
	 * string, which saveSelections rejects.
	 */
	public void dayClick(View view) {
		String tag = view.getTag().toString();
		if (selected_days.contains(tag)) {
			selected_days = selected_days.replace(tag,"");
		} else {
			if (selected_days.length() == 0){
				selected_days = tag;
			} else {
				int numTag = Integer.parseInt(tag);
				for (int i = 0; i < selected_days.length(); i++) {
					int numSelectedDay = Integer.parseInt(selected_days.charAt(i) + "");
					if (numTag < numSelectedDay) {
						//insert at i
						StringBuilder builder = new StringBuilder(selected_days);
						builder.insert(i, tag);
						selected_days = builder.toString();
						break;
					} else if (i == selected_days.length() - 1) {
						//insert at end
						selected_days = selected_days + tag;
						break;
					}
				}
			}
		}
		setSelectedDaysOfWeek();
	}

	/**
	 * getOffset at the current instant includes daylight saving. Both divisions truncate toward
	 * zero and each part takes abs. So -12,600,000 ms gives hours 3 and minutes abs(-210 % 60) =
	 * 30, which is "-03:30", and 19,800,000 ms gives "+05:30".
	 */
	public static String getTimezoneOffset(TimeZone tz) {
		long t = GregorianCalendar.getInstance(tz).getTimeInMillis();
		int offset = tz.getOffset(t);
		String sign = offset >= 0 ? "+" : "-";

		return sign + String.format("%02d:%02d", Math.abs(offset / 3600000), Math.abs((offset / 60000) % 60));
	}

	/**
	 * Builds the zone list. The device zone and the current selection are left out of the scan and
	 * put back at the top. The rest are sorted by ID and then by raw offset; since
	 * Collections.sort is stable, zones with equal raw offset stay in alphabetical order.
	 */
	public void timezone(View v) {
        //Pick the timezone from a list
        String[] system_zones = TimeZone.getAvailableIDs();
        ArrayList<TimeZone> timeZones = new ArrayList<>();
        String default_id = TimeZone.getDefault().getID();
        String[] ids;
        for (int i = 0; i < system_zones.length; i++){
            if (!system_zones[i].equalsIgnoreCase(default_id)
                    && !system_zones[i].equalsIgnoreCase(selected_timezone_id)) {
                timeZones.add(TimeZone.getTimeZone(system_zones[i]));
            }
        }

        Collections.sort(timeZones, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone tz1, TimeZone tz2) {
                return tz1.getID().compareToIgnoreCase(tz2.getID());
            }
        });

        Collections.sort(timeZones, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone tz1, TimeZone tz2) {
                // Raw offsets are milliseconds within a day, so the subtraction cannot overflow.
                return tz1.getRawOffset() - tz2.getRawOffset();
            }
        });

        // ids must line up index for index with timeZones, because the click handler maps the
        // adapter position straight into ids. When the selection is the device zone, that zone
        // appears only once, at index 0.
        if (!default_id.equalsIgnoreCase(selected_timezone_id)) {
            ids = new String[timeZones.size() + 2];
            for (int i = 0; i < timeZones.size(); i++) {
                ids[i + 2] = timeZones.get(i).getID();
            }
            //Add the previously selected timezone to index 0
            ids[0] = selected_timezone_id;
            timeZones.add(0, TimeZone.getTimeZone(ids[0]));

            //Add the phone's default timezone to index 1
            ids[1] = TimeZone.getDefault().getID();
            timeZones.add(1, TimeZone.getDefault());

        } else {
            ids = new String[timeZones.size() + 1];
            for (int i = 0; i < timeZones.size(); i++) {
                ids[i + 1] = timeZones.get(i).getID();
            }

            //Add the phone's default timezone to index 0
            ids[0] = TimeZone.getDefault().getID();
            timeZones.add(0, TimeZone.getDefault());
        }

        // Copied to a final local so the anonymous listener can capture it.
        final String[] timeZoneIds = ids;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.select_a_timezone));
        builder.setAdapter(new TimeZoneAdapter(this, timeZones),
                new DialogInterface.OnClickListener() {
                    // Changes only the label and the in-memory ID; the choice is sent when saving.
                    public void onClick(DialogInterface dialog, int which) {
                        selected_timezone.setText(timeZoneIds[which]);
                        selected_timezone_id = timeZoneIds[which];
                    }
                });

        builder.create().show();
    }

	/**
	 * Renders one row per zone showing its ID and a "GMT" offset from getTimezoneOffset. It reads
	 * the outer activity's selected_timezone_id each time a row is bound.
	 */
	public class TimeZoneAdapter extends ArrayAdapter<TimeZone> {

		public TimeZoneAdapter(Context context, ArrayList<TimeZone> timeZones) {
			super(context, R.layout.timezonepickerrow, timeZones);
		}

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Get the data item for this position
			TimeZone timeZone = getItem(position);

			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.timezonepickerrow, null);
			}

			// Lookup view for data population
			TextView timezone_id = convertView.findViewById(R.id.tz_id);
			TextView timezone_offset = convertView.findViewById(R.id.tz_offset);
			View checkbox = convertView.findViewById(R.id.checkbox);

			timezone_id.setText(timeZone.getID());
			timezone_offset.setText("GMT" + getTimezoneOffset(timeZone));

			Typeface bold = Typeface.defaultFromStyle(Typeface.BOLD);
			Typeface regular = Typeface.defaultFromStyle(Typeface.NORMAL);

			// convertView may be a recycled row, so each branch sets typeface, colours and
			// checkbox visibility explicitly; dropping an else would leave a previous row's
			// styling behind. The selected zone and the device zone are bold, and only the
			// selected one gets the accent colour and the checkbox.
			if (timeZone.getID().equalsIgnoreCase(selected_timezone_id)
                    || timeZone.getID().equalsIgnoreCase(TimeZone.getDefault().getID())) {
				timezone_id.setTypeface(bold);
				timezone_offset.setTypeface(bold);
			} else {
				timezone_id.setTypeface(regular);
				timezone_offset.setTypeface(regular);
			}

			if (timeZone.getID().equalsIgnoreCase(selected_timezone_id)){
				int myColor = ThemeAttributes.getColorFromAttribute(getContext(),R.attr.colorAccent);
				timezone_id.setTextColor(myColor);
				timezone_offset.setTextColor(myColor);
				checkbox.setVisibility(View.VISIBLE);
			} else {
				timezone_id.setTextColor(ThemeAttributes.getColorFromAttribute(getContext(),R.attr.defaultTextColor));
				timezone_offset.setTextColor(ThemeAttributes.getColorFromAttribute(getContext(),R.attr.mutedTextColor));
				checkbox.setVisibility(View.GONE);
			}

			// Marks the device's own zone with the system time zone label after its offset.
			if (timeZone.getID().equalsIgnoreCase(TimeZone.getDefault().getID())) {
				timezone_offset.append(" " + getResources().getString(R.string.system_time_zone));
			}

			// Return the completed view to render on screen
			return convertView;
		}
	}

	/**
	 * Shows the raw ID string, not a display name.
	 */
	private void setUpTimezonePicker() {
        selected_timezone.setText(selected_timezone_id);
	}

	/**
	 * Renders the start time into time1. In 24-hour mode the hour is padded by length, so "6:00"
	 * becomes "06:00". Otherwise 0 maps to 12 AM, 12 to 12 PM, and 13 to 23 drop 12 and add PM, so
	 * 19:00 shows "7:00 PM".
	 */
	private void setTimeStart() {
		android.text.format.DateFormat dateFormat = new android.text.format.DateFormat();

		if (dateFormat.is24HourFormat(this)){
			String start = selected_hour_start + ":" + String.format("%02d",selected_minute_start);
			if (start.length() == 4) start = "0" + start;
			time1.setText(start);
		} else {
			if (selected_hour_start == 0) {
				String start = 12 + ":"+ String.format("%02d",selected_minute_start) + " AM";
				time1.setText(start);
			} else if (selected_hour_start == 12) {
				String start = 12 + ":"+ String.format("%02d",selected_minute_start) + " PM";
				time1.setText(start);
			} else {
				if (selected_hour_start > 12) {
					String start = (selected_hour_start-12) + ":"+ String.format("%02d",selected_minute_start) + " PM";
					time1.setText(start);
				} else {
					String start = selected_hour_start + ":"+ String.format("%02d",selected_minute_start) + " AM";
					time1.setText(start);
				}
			}
		}
		// The underline width is copied from the time row after layout, via post, so it follows
		// the row's new text width.
		time_rl1.post(new Runnable() {

			@Override
			public void run() {
				int width = time_rl1.getWidth();
				underline_time1.getLayoutParams().width = width;
			}

		});
	}

	/**
	 * Mirrors setTimeStart for the end time into time2; the default 19:00 shows "19:00" or "7:00
	 * PM".
	 */
	private void setTimeEnd() {
		android.text.format.DateFormat dateFormat = new android.text.format.DateFormat();

		if (dateFormat.is24HourFormat(this)){
			String end = selected_hour_end + ":" + String.format("%02d",selected_minute_end);
			if (end.length() == 4) end = "0" + end;
			time2.setText(end);
		} else {

			if (selected_hour_end == 0) {
				String end = 12 + ":"+ String.format("%02d",selected_minute_end) + " AM";
				time2.setText(end);
			} else if (selected_hour_end == 12) {
				String end = 12 + ":"+ String.format("%02d",selected_minute_end) + " PM";
				time2.setText(end);
			} else {
				if (selected_hour_end > 12) {
					String end = (selected_hour_end-12) + ":"+ String.format("%02d",selected_minute_end) + " PM";
					time2.setText(end);
				} else {
					String end = selected_hour_end + ":"+ String.format("%02d",selected_minute_end) + " AM";
					time2.setText(end);
				}
			}
		}
		time_rl2.post(new Runnable() {

			@Override
			public void run() {
				int width = time_rl2.getWidth();
				underline_time2.getLayoutParams().width = width;
			}

		});
	}

	/**
	 * Opens a picker seeded with the current start time and the device's 12/24-hour setting. The
	 * listener stores the chosen hour and minute, ignores seconds and re-renders.
	 */
	public void time1(View v) {
		android.text.format.DateFormat dateFormat = new android.text.format.DateFormat();
		TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute, int second) {
				selected_hour_start = hourOfDay;
				selected_minute_start = minute;
				setTimeStart();
			}
		}, selected_hour_start, selected_minute_start, dateFormat.is24HourFormat(this));
		//This sets the color of the wheel
		timePickerDialog.setAccentColor(ThemeAttributes.getColorFromAttribute(this,R.attr.colorAccent));
		//This sets the interval time for the minute wheel
		timePickerDialog.setTimeInterval(1, 15);
		timePickerDialog.vibrate(false);
		timePickerDialog.setThemeDark(ThemeAttributes.getBooleanFromAttribute(this, R.attr.isDarkTheme));
		timePickerDialog.show(getFragmentManager(), "Timepickerdialog1");
	}

	/**
	 * Mirrors time1 for the end time. Nothing compares the end time with the start time.
	 */
	public void time2(View v) {
		android.text.format.DateFormat dateFormat = new android.text.format.DateFormat();
		TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute, int second) {
				selected_hour_end = hourOfDay;
				selected_minute_end = minute;
				setTimeEnd();
			}
		}, selected_hour_end, selected_minute_end, dateFormat.is24HourFormat(this));
		//This sets the color of the wheel
		timePickerDialog.setAccentColor(ThemeAttributes.getColorFromAttribute(this, R.attr.colorAccent));
		//This sets the interval time for the minute wheel
		timePickerDialog.setTimeInterval(1, 15);
		timePickerDialog.vibrate(false);
		timePickerDialog.setThemeDark(ThemeAttributes.getBooleanFromAttribute(this, R.attr.isDarkTheme));
		timePickerDialog.show(getFragmentManager(), "Timepickerdialog2");
	}

	/**
	 * The order of checks matters. An empty day string shows an error and keeps the activity open.
	 * An unchanged screen finishes without a request. A stored device id leads to an update, and
	 * anything else creates a device. Both network paths finish only after a successful response.
	 */
	public void saveSelections() {
		if (selected_days.equalsIgnoreCase("")) {
			showBasicAlert(getString(R.string.error), getString(R.string.no_days_selected));
		} else if (!haveValuesChangedFromInitialValues()) {
			finish();
		} else if (deviceAlreadyExists()) {
			editDevice();
		} else {
			addNewDevice();
		}
	}

	/**
	 * Save calls saveSelections again, so an empty day selection still shows the error instead of
	 * closing. Because the dialog is cancelable, dismissing it keeps the user editing.
	 */
	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.active_hours));
		builder.setMessage(getString(R.string.you_have_unsaved_changes));
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.save_caps), getSaveButtonListener());
		builder.setNegativeButton(getString(R.string.discard), getDiscardButtonListener());
		builder.show();
	}

	private DialogInterface.OnClickListener getDiscardButtonListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
	}

	private DialogInterface.OnClickListener getSaveButtonListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveSelections();
			}
		};
	}

	/**
	 * Leaves at once only when nothing differs from the snapshot.
	 */
	@Override
	public void onBackPressed() {
		if (haveValuesChangedFromInitialValues()) {
			showConfirmDialog();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Up (android.R.id.home) follows the same rule as back but calls finish directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.save:
				saveSelections();
				return true;
			case android.R.id.home:
				if (haveValuesChangedFromInitialValues()) {
					showConfirmDialog();
				} else {
					finish();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A row tap toggles its switch. setChecked then fires that switch's listener, which updates
	 * the matching field.
	 */
	public void switch1(View v) {
		sw1.setChecked(!sw1.isChecked());
	}

	public void switch2(View v) {
		sw2.setChecked(!sw2.isChecked());
	}

	public void switch3(View v) {
		sw3.setChecked(!sw3.isChecked());
	}

	public void switch4(View v) {
		sw4.setChecked(!sw4.isChecked());
	}

	public void switch5(View v) {
		sw5.setChecked(!sw5.isChecked());
	}

	/**
	 * Builds an adapter over the list exactly as passed.
	 */
	protected TimeZoneAdapter getTimeZoneAdapter(ArrayList<TimeZone> timeZones) {
		return new TimeZoneAdapter(this, timeZones);
	}

	/**
	 * Any non-empty stored "device_id" counts. An id the server no longer knows is handled by the
	 * 404 path in getUpdateDeviceCallback.
	 */
	private boolean deviceAlreadyExists() {
		return !preferences.getString("device_id", "").isEmpty();
	}

	/**
	 * Copies every editable field. wdays is the sorted digit string and time_range comes from
	 * buildTimeString.
	 */
	private ActiveTime buildActiveTimeObject() {
		ActiveTime activeTime = new ActiveTime();
		activeTime.enabled = active_time_enabled;
		activeTime.on_push = triggers_push_notifications;
		activeTime.on_safety = triggers_safety_notifications;
		activeTime.on_update = triggers_auto_updates;
		activeTime.on_reminder = triggers_reminder_notifications;
		activeTime.wdays = selected_days;
		activeTime.time_range = buildTimeString();
		activeTime.time_zone = selected_timezone_id;
		return activeTime;
	}

	/**
	 * Shows the progress dialog, which the create callback dismisses on success or failure. Only
	 * the active-time attributes and os are set on the new device.
	 */
	protected void addNewDevice() {
		progressDialogInstance.show();
		ActiveTime activeTime = buildActiveTimeObject();
		Device device = new Device();
		device.active_time_attributes = activeTime;
		device.os = "android";
		((MyApplication) getApplication())
                .getApi()
				.devicesCreate(device, getCreateDeviceCallback());
	}

	/**
	 * On success, it stores the returned device with CurrentDevice.save and passes the response
	 * meta to CompareMeta before finishing.
	 */
	private Callback<CreateDeviceResponse> getCreateDeviceCallback() { return new Callback<CreateDeviceResponse>() {

        @Override
        public void onResponse(Response<CreateDeviceResponse> response) {
            progressDialogInstance.dismiss();
            CurrentDevice.save(response.body().devices);
            new CompareMeta().compare(((MyApplication) getApplication()), response.body().meta);
            finish();
        }

        @Override
        public void onFailure(Throwable t) {
			ParseError.parse(ActiveHours.this, t);
            progressDialogInstance.dismiss();
        }
    };
	}

	/**
	 * Sends only active_time_attributes to the device whose id is stored under "device_id".
	 */
	protected void editDevice() {
		progressDialogInstance.show();
		ActiveTime activeTime = buildActiveTimeObject();
		Device device = new Device();
		device.active_time_attributes = activeTime;
		String deviceId = preferences.getString("device_id", "");
		((MyApplication) getApplication())
                .getApi()
				.devicesUpdate(deviceId, device, getUpdateDeviceCallback());
	}

	/**
	 * On success, it saves only the returned active_time part, then hands meta to CompareMeta and
	 * finishes.
	 */
	private Callback<CreateDeviceResponse> getUpdateDeviceCallback() {
        return new Callback<CreateDeviceResponse>() {

            @Override
            public void onResponse(Response<CreateDeviceResponse> response) {
                progressDialogInstance.dismiss();
				CurrentActiveTime.save(response.body().devices.active_time);
				new CompareMeta().compare(((MyApplication) getApplication()), response.body().meta);
				finish();
            }

            @Override
            public void onFailure(Throwable t) {
				// A failure whose message is "404" means the stored device id was not found. A
				// breadcrumb with the current id and an error event are recorded, the local device
				// is deleted and a new one is created. The progress dialog stays up because
				// addNewDevice shows it again and the create callback dismisses it.
				if ("404".equalsIgnoreCase(t.getMessage())) {
					//Send an error to Bugsnag that this 404 error has occurred
					Bugsnag.leaveBreadcrumb("Current Device ID = " + CurrentDevice.getId());
					MyApplication.addBugsnagEvent("Device 404 - Office Hours", Severity.ERROR);
					//Delete the device and add a new one
					CurrentDevice.delete();
					addNewDevice();
				} else {
					ParseError.parse(ActiveHours.this, t);
					progressDialogInstance.dismiss();
				}
            }
        };
    }

	/**
	 * Builds "H:MM..H:MM" with unpadded hours. A one-character minute gets "0" appended, so minute
	 * 0 becomes "00" and a 6:00 to 19:30 range gives "6:00..19:30".
	 */
	protected String buildTimeString() {
		String minuteStart = selected_minute_start + "";
		if (minuteStart.length() == 1) {
			minuteStart += "0";
		}
		String minuteEnd = selected_minute_end + "";
		if (minuteEnd.length() == 1) {
			minuteEnd += "0";
		}
		return selected_hour_start + ":" + minuteStart + ".." + selected_hour_end + ":" + minuteEnd;
	}

	/**
	 * Opens the help article in the browser through IntentURLHelper.
	 */
	public void learnmore(View view) {
		new IntentURLHelper(this).openURLInWebBrowser("https://docs.example/article/203-how-do-office-hours-work");
	}

	/**
	 * Opens the help video playlist in the browser through IntentURLHelper.
	 */
	public void helpvideos(View view) {
		new IntentURLHelper(this).openURLInWebBrowser("https://www.youtube.com/playlist?list=PLlVvirFyqB_pDvq1EtMdcPxSSCnbmqy3F");
	}

	/**
	 * The body is empty, so a tap routed here changes nothing.
	 */
	public void donothing(View view) {
	}
}
