/*
 * Runs a form screen that creates or edits a safety entry: a name, a group, an in/out status, a
 * set of weekdays, and either a time of day with a time zone or a count of hours. onCreate fills
 * the selected_* fields from intent extras in edit mode, or from defaults otherwise, then copies
 * them into the initial_* snapshot. The dialog and picker handlers change those fields and refresh
 * their labels. save() checks the form, then buildSafetyModel() turns the fields into a Safety
 * that is sent to the create or update API. dataHasChanged() compares the fields with the snapshot
 * to decide whether leaving the screen needs a confirm dialog.
 */
package com.daldaren.android;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.daldaren.android.models.CompanyGroups;
import com.lordabex.Callback;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.models.CreateSafetyResponse;
import com.lordabex.models.Safety;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Response;

/**
 * The "edit" boolean extra picks between update and create mode; when it is true, the "id" extra
 * names the entry to update.
 */
public class AddEditSafetyNotification extends SIOActivity {
    /**
     * Label showing the chosen time of day; setTimeStart() rewrites it whenever the hour or minute
     * changes.
     */
    TextView start_time;

    /**
     * The seven day buttons in screen order. Each button's weekday comes from its tag, set by
     * setDayFirstLetters(), not from its field name.
     */
    RelativeLayout sunday_rl;
    RelativeLayout monday_rl;
    RelativeLayout tuesday_rl;
    RelativeLayout wednesday_rl;
    RelativeLayout thursday_rl;
    RelativeLayout friday_rl;
    RelativeLayout saturday_rl;

    /**
     * How many days the locale's first day of the week lies past Sunday; newTagOffset() adds it to
     * each button's screen position.
     */
    int weekOffset;
    /**
     * 0 when the time-of-day tab is shown, 1 for the hours tab; buildSafetyModel() uses it to
     * decide whether run_time or unsafe_after is sent.
     */
    int selectedTab = 0;
    /**
     * Selected weekdays as digits "0" to "6" in ascending order, one character per day; dayClick()
     * keeps that order when it toggles a day.
     */
    String selected_days = "12345";

    /**
     * Chosen group id as text; null stands for the "everyone" choice.
     */
    String selected_group = null;
    /**
     * Either "in" or "out", matching the two entries of the status dialog.
     */
    String selected_status = "in";

    /**
     * 24-hour clock values passed to the time picker and formatted by setTimeStart().
     */
    int selected_time_hour = 17;
    int selected_time_minute = 30;

    /**
     * Hours count "1" to "24" as text; buildSafetyModel() parses it with Integer.parseInt.
     */
    String selected_hours = "8";

    /**
     * Time zone ID sent as run_time_zone; it starts as the device zone in add mode.
     */
    String selected_time_zone;

    /**
     * Snapshot of the form's values after onCreate has loaded them; dataHasChanged() compares
     * against it only in edit mode.
     */
    String initial_name;
    String initial_selected_days;
    String initial_selected_group;
    String initial_selected_status;

    int initial_selected_time_hour;
    int initial_selected_time_minute;

    String initial_selected_hours;
    String initial_selected_time_zone;

    /**
     * Set apart from storeInitialValues() because onCreate decides the starting tab while it reads
     * the extras.
     */
    int initial_selected_tab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_safety_notification);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Calendar.SUNDAY is 1, so a Sunday-first locale gives 0 and a Monday-first locale gives
        // 1.
        weekOffset = (calendar.getFirstDayOfWeek() - 1);

        if (this.getIntent().getBooleanExtra("edit", false)) {
            getSupportActionBar().setTitle(getResources().getString(R.string.edit_item, getResources().getString(R.string.safety)));

            // Rebuilds the entry from the extras; unsafe_after falls back to 8 when the extra is
            // absent.
            Safety safety = new Safety(
                    getIntent().getStringExtra("id"),
                    getIntent().getStringExtra("name"),
                    getIntent().getStringExtra("group_id"),
                    getIntent().getStringExtra("device_id"),
                    getIntent().getStringExtra("run_time"),
                    getIntent().getStringExtra("run_time_zone"),
                    getIntent().getStringExtra("status"),
                    getIntent().getIntExtra("unsafe_after", 8),
                    getIntent().getStringExtra("wdays"),
                    0L,
                    0L);

            selected_days = safety.wdays;
            selected_time_zone = safety.run_time_zone;

            ((EditText)findViewById(R.id.text1)).setText(safety.name);

            // group_id must parse as an int. If no stored group matches it, selected_group stays
            // null and the label keeps its layout text.
            if (safety.group_id != null) {
                List<CompanyGroups> data = CompanyGroups.listAll(CompanyGroups.class);
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).group_id == Integer.parseInt(safety.group_id)) {
                        selected_group = data.get(i).group_id + "";
                        ((TextView)findViewById(R.id.selected_group)).setText(data.get(i).name);
                        break;
                    }
                }
            }

            // Only "out" changes the default, so any other status value leaves the form on "in".
            if (safety.status.equalsIgnoreCase("out")) {
                selected_status = "out";
                ((TextView)findViewById(R.id.selected_status)).setText(getResources().getString(R.string.out));
            }

            // A run_time means the entry fires at a time of day. The text must contain a colon,
            // e.g. "17:30" gives hour 17 and minute 30.
            if (safety.run_time != null) {
                String hour = safety.run_time.substring(0, safety.run_time.indexOf(':'));
                String minute = safety.run_time.substring(safety.run_time.indexOf(':')+1, safety.run_time.length());

                if (minute.equalsIgnoreCase("00")) {
                    minute = "0";
                }

                selected_time_hour = Integer.parseInt(hour);
                selected_time_minute = Integer.parseInt(minute);

                Log.d("TIME", selected_time_hour + ":" + selected_time_minute);
            } else {
                // With no run_time, the entry uses the hours tab. tab2 switches the views and sets
                // selectedTab to 1, and initial_selected_tab records that so switching back counts
                // as a change.
                tab2(null);

                Log.d("UNSAFE", safety.unsafe_after + "");
                selected_hours = safety.unsafe_after + "";
                initial_selected_tab = 1;
            }
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.add_item, getResources().getString(R.string.safety)));

            selected_days = "12345";
            // A new entry starts with days "12345", 17:30, status "in", 8 hours and the device's
            // time zone.
            selected_time_zone =TimeZone.getDefault().getID();
        }

        ((TextView)findViewById(R.id.selected_timezone)).setText(selected_time_zone);

        // "1" gets the singular string; every other count goes through the xhours format.
        if (selected_hours.equalsIgnoreCase("1")) {
            ((TextView)findViewById(R.id.selected_hours)).setText(getResources().getString(R.string.onehours));
        } else {
            ((TextView)findViewById(R.id.selected_hours)).setText(getResources().getString(R.string.xhours, selected_hours));
        }

        start_time = findViewById(R.id.selected_time);

        // Needs start_time, so it must come after the findViewById above.
        setTimeStart();

        sunday_rl = findViewById(R.id.sunday_rl);
        monday_rl = findViewById(R.id.monday_rl);
        tuesday_rl = findViewById(R.id.tuesday_rl);
        wednesday_rl = findViewById(R.id.wednesday_rl);
        thursday_rl = findViewById(R.id.thursday_rl);
        friday_rl = findViewById(R.id.friday_rl);
        saturday_rl = findViewById(R.id.saturday_rl);

        // Deferred until after layout, when saturday_rl has a measured width; each button is then
        // made square at that width minus one, with a 4-pixel margin, and all seven share one
        // LayoutParams.
        saturday_rl.post(new Runnable() {
            @Override
            public void run() {
                int params_width = saturday_rl.getWidth()-1;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(params_width, params_width);
                int margin = 4;
                params.setMargins(margin, margin, margin, margin);

                sunday_rl.setLayoutParams(params);
                monday_rl.setLayoutParams(params);
                tuesday_rl.setLayoutParams(params);
                wednesday_rl.setLayoutParams(params);
                thursday_rl.setLayoutParams(params);
                friday_rl.setLayoutParams(params);
                saturday_rl.setLayoutParams(params);
            }
        });

        // Tags must be set before setSelectedDaysOfWeek() reads the selection, and the snapshot is
        // taken last so it holds every value loaded above.
        setDayFirstLetters();
        setSelectedDaysOfWeek();
        storeInitialValues();

        // Don't show company groups if it's empty
        if (CompanyGroups.listAll(CompanyGroups.class).size() == 0) {
            findViewById(R.id.group).setVisibility(View.GONE);
        }
    }

    /**
     * Must run after onCreate has set every field; any earlier and dataHasChanged() would report
     * changes the user never made.
     */
    private void storeInitialValues() {
        initial_name = ((TextView)findViewById(R.id.text1)).getText().toString();
        initial_selected_days = selected_days;
        initial_selected_group = selected_group;
        initial_selected_status = selected_status;
        initial_selected_time_hour = selected_time_hour;
        initial_selected_time_minute = selected_time_minute;
        initial_selected_time_zone = selected_time_zone;
        initial_selected_hours = selected_hours;
    }

    /**
     * Item 0 is "everyone"; item n maps to data.get(n-1). The list is read when the dialog opens
     * and kept for the click handler, so indexes match what was shown.
     */
    public void clickGroup(View v) {
        final List<CompanyGroups> data = CompanyGroups.listAll(CompanyGroups.class);
        final CharSequence[] groups_names = new CharSequence[data.size()+1];
        groups_names[0] = getResources().getString(R.string.everyone);

        for (int i = 0; i < data.size(); i++) {
            groups_names[i+1] = data.get(i).name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.select_groups));

        builder.setItems(groups_names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TextView)findViewById(R.id.selected_group)).setText(groups_names[which]);

                if (which == 0) {
                    selected_group = null;
                } else {
                    selected_group = data.get(which-1).group_id +"";
                }
            }
        });

        builder.show();
    }

    /**
     * Item 0 maps to "in" and item 1 to "out"; the label shows the localized text while the field
     * keeps the fixed value.
     */
    public void clickStatus(View v) {
        final CharSequence[] items = { getResources().getString(R.string.in), getResources().getString(R.string.out) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.status));

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TextView)findViewById(R.id.selected_status)).setText(items[which]);

                if (which == 0) {
                    selected_status = "in";
                } else {
                    selected_status = "out";
                }
            }
        });

        builder.show();
    }

    /**
     * Opens the picker at the current selection, in the device's 12- or 24-hour style.
     * setTimeInterval(1, 5) limits minute choices to steps of five, and the listener writes the
     * result back.
     */
    public void clickTime(View view) {
        DateFormat df = new DateFormat();
        boolean use24Hours = df.is24HourFormat(this);

        TimePickerDialog tpd = TimePickerDialog.newInstance(getOnTimeSetListener(), selected_time_hour, selected_time_minute, use24Hours);
        tpd.setAccentColor(ThemeAttributes.getColorFromAttribute(this, R.attr.colorAccent));
        tpd.setTimeInterval(1, 5);
        tpd.vibrate(false);
        tpd.setThemeDark(ThemeAttributes.getBooleanFromAttribute(this, R.attr.isDarkTheme));
        tpd.show(this.getFragmentManager(), "Timepickerdialog1");
    }

    /**
     * Copies the picked hour and minute into the fields and redraws the label; the seconds value
     * is ignored.
     */
    public TimePickerDialog.OnTimeSetListener getOnTimeSetListener() {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                selected_time_hour = hourOfDay;
                selected_time_minute = minute;

                setTimeStart();
            }
        };
    }

    /**
     * Builds 24 entries where index i means i+1 hours, so choice 0 gives "1" and choice 23 gives
     * "24".
     */
    public void clickHours(View v) {
        final CharSequence[] hours = new CharSequence[24];

        for (int i = 1; i < 25; i++) {
            if (i == 1) {
                hours[0] = getResources().getString(R.string.onehours);
            } else {
                hours[i-1] = getResources().getString(R.string.xhours, i+"");
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.time));

        builder.setItems(hours, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TextView)findViewById(R.id.selected_hours)).setText(hours[which]);
                selected_hours = (which+1)+"";
            }
        });

        builder.show();
    }

    /**
     * Pads to two digits, e.g. minute 5 becomes "05" and 30 stays "30".
     */
    protected String getMinutesAsString() {
        String minutes = selected_time_minute + "";

        if (minutes.length() == 1) {
            minutes = "0" + minutes;
        }

        return minutes;
    }

    /**
     * The progress dialog stays up until the callback either finishes the activity or dismisses it
     * on failure.
     */
    private void saveSafety() {
        progressDialogInstance.show();

        Safety safety = buildSafetyModel();

        if (this.getIntent().getBooleanExtra("edit", false)) {
            String id = this.getIntent().getStringExtra("id");
            ((MyApplication)getApplication()).getApi().safetyUpdate(id, safety, getSafetyCallback());
        } else {
            ((MyApplication)this.getApplication()).getApi().safetyCreate(safety, getSafetyCallback());
        }
    }

    /**
     * On success it increments the stored "safety_count", passes the response meta to CompareMeta
     * and closes the screen. This expects a non-null body. On failure it hides the progress dialog
     * and hands the error to ParseError.
     */
    private Callback<CreateSafetyResponse> getSafetyCallback() {
        return new com.lordabex.Callback<CreateSafetyResponse>() {
            @Override
            public void onResponse(Response<CreateSafetyResponse> response) {
                PreferenceHelper.put("safety_count", PreferenceHelper.get("safety_count", 0) + 1);
                new CompareMeta().compare(((MyApplication)ContextHelper.get()), response.body().meta);
                finish();
            }

            @Override
            public void onFailure(Throwable t) {
                progressDialogInstance.dismiss();
                ParseError.parse(AddEditSafetyNotification.this, t);
            }
        };
    }

    /**
     * Both values are built first, and the tab then nulls one of them. Tab 0 sends e.g. run_time
     * "9:05" with unsafe_after null; tab 1 sends run_time null with unsafe_after 8. The hour is
     * not padded, and selected_hours must parse as an int.
     */
    private Safety buildSafetyModel() {
        String minutes = getMinutesAsString();
        String run_time = selected_time_hour + ":" + minutes;

        Integer unsafe_after = Integer.parseInt(selected_hours);

        if (selectedTab == 0) {
            unsafe_after = null;
        } else {
            run_time = null;
        }

        EditText name = findViewById(R.id.text1);

        Safety safety = new Safety();
        safety.name = name.getText().toString();
        safety.group_id = selected_group;
        safety.device_id = PreferenceHelper.get("device_id", null, String.class);
        safety.run_time = run_time;
        safety.run_time_zone = selected_time_zone;
        safety.status = selected_status;
        safety.unsafe_after = unsafe_after;
        safety.wdays = selected_days;

        return safety;
    }

    /**
     * An unchanged edit closes with no request. Otherwise the empty-days check runs before the
     * name check, so only one problem shows at a time, and the earlier name error is cleared
     * first.
     */
    private void save() {
        if (!dataHasChanged()) {
            finish();
            return;
        }

        EditText name = findViewById(R.id.text1);
        name.setError(null);

        if (selected_days.isEmpty()) {
            showBasicAlert(getString(R.string.error), getString(R.string.no_days_selected));
        } else if (name.getText().toString().isEmpty()) {
            name.setError(getString(R.string.required));
        } else {
            saveSafety();
        }
    }

    /**
     * Uses the offset at the current instant, so daylight saving is included. For -12600000 ms,
     * the hours are 12600000/3600000 = 3 and the minutes are (12600000/60000) % 60 = 30, giving
     * "-03:30".
     */
    public static String getTimezoneOffset(TimeZone tz) {
        int offset = tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis());
        String hours = String.format("%02d", Math.abs((offset / 3600000)));
        String minutes = String.format("%02d", Math.abs((offset / 60000) % 60));

        return (offset >= 0 ? "+" : "-") + hours + ":" + minutes;
    }

    /**
     * Lists every zone except the device zone and the selected zone, then puts those two at the
     * top. timeZoneIds is kept in the same order as tzList, so a clicked index maps to the right
     * ID.
     */
    public void clickTimezone(View view) {
        final String[] ids = TimeZone.getAvailableIDs();
        ArrayList<TimeZone> tzList = new ArrayList<>();

        String their_timezone = TimeZone.getDefault().getID();

        for (int i = 0; i < ids.length; i++) {
            // Skip their timezone and the one they already have selected
            if (!ids[i].equalsIgnoreCase(their_timezone) &&
                !ids[i].equalsIgnoreCase(selected_time_zone)) {
                tzList.add(TimeZone.getTimeZone(ids[i]));
            }
        }

        // Collections.sort is stable, so sorting by ID and then by raw offset leaves zones ordered
        // by offset, with ties in ID order. Rows show the current offset, which can differ from
        // the raw one during daylight saving.
        Collections.sort(tzList, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone lhs, TimeZone rhs) {
                return lhs.getID().compareToIgnoreCase(rhs.getID());
            }
        });

        Collections.sort(tzList, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone o1, TimeZone o2) {
                return o1.getRawOffset() - o2.getRawOffset();
            }
        });

        final String[] timeZoneIds;

        // Add the selected timezone and their timezone
        if (!their_timezone.equalsIgnoreCase(selected_time_zone)) {
            timeZoneIds = new String[tzList.size() + 2];

            for (int i = 0; i < tzList.size(); i++) {
                timeZoneIds[i+2] = tzList.get(i).getID();
            }

            timeZoneIds[0] = selected_time_zone;
            tzList.add(0, TimeZone.getTimeZone(timeZoneIds[0]));

            timeZoneIds[1] = TimeZone.getDefault().getID();
            tzList.add(1, TimeZone.getDefault());
        } else {
            timeZoneIds = new String[tzList.size() + 1];

            for (int i = 0; i < tzList.size(); i++) {
                timeZoneIds[i+1] = tzList.get(i).getID();
            }

            timeZoneIds[0] = TimeZone.getDefault().getID();
            tzList.add(0, TimeZone.getDefault());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.select_a_timezone));
        builder.setAdapter(new TimeZoneAdapter(this, tzList), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TextView)findViewById(R.id.selected_timezone)).setText(timeZoneIds[which]);
                selected_time_zone = timeZoneIds[which];
            }
        }).create().show();
    }

    protected TimeZoneAdapter getTimeZoneAdapter(ArrayList<TimeZone> tzList) {
        return new TimeZoneAdapter(this, tzList);
    }

    /**
     * Draws one time zone row. The device and selected zones are bold, and the selected zone also
     * gets the accent colour and a visible checkbox. The device zone's offset text gets the system
     * label.
     */
    public class TimeZoneAdapter extends ArrayAdapter<TimeZone> {
        public TimeZoneAdapter(Context context, ArrayList<TimeZone> data) {
            super(context, R.layout.timezonepickerrow, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TimeZone tz = getItem(position);

            // Rows are reused, so every branch below sets typeface, colour and visibility
            // explicitly, and setText resets the offset before the append; otherwise a reused row
            // would keep the previous zone's styling or label.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.timezonepickerrow, null);
            }

            TextView tz_id = convertView.findViewById(R.id.tz_id);
            TextView tz_offset = convertView.findViewById(R.id.tz_offset);

            View checkbox = convertView.findViewById(R.id.checkbox);

            tz_id.setText(tz.getID());
            tz_offset.setText("GMT" + getTimezoneOffset(tz));

            Typeface bold = Typeface.defaultFromStyle(Typeface.BOLD);
            Typeface plain = Typeface.defaultFromStyle(Typeface.NORMAL);
            if (tz.getID().equalsIgnoreCase(selected_time_zone) || tz.getID().equalsIgnoreCase(TimeZone.getDefault().getID())) {
                tz_id.setTypeface(bold);
                tz_offset.setTypeface(bold);
            } else {
                tz_id.setTypeface(plain);
                tz_offset.setTypeface(plain);
            }

            if (tz.getID().equalsIgnoreCase(selected_time_zone)) {
                int accentColor = ThemeAttributes.getColorFromAttribute(getContext(), R.attr.colorAccent);
                tz_id.setTextColor(accentColor);
                tz_offset.setTextColor(accentColor);
                checkbox.setVisibility(View.VISIBLE);
            } else {
                tz_id.setTextColor(ThemeAttributes.getColorFromAttribute(getContext(), R.attr.defaultTextColor));
                tz_offset.setTextColor(ThemeAttributes.getColorFromAttribute(getContext(), R.attr.mutedTextColor));
                checkbox.setVisibility(View.GONE);
            }

            if (tz.getID().equalsIgnoreCase(TimeZone.getDefault().getID())) {
                tz_offset.append(" " + getResources().getString(R.string.system_time_zone));
            }

            return convertView;
        }
    }

    /**
     * In 24-hour mode the text is padded to five characters, e.g. 9:05 becomes "09:05". In 12-hour
     * mode hour 0 shows as 12 AM, 12 as 12 PM, and 13 as 1 PM.
     */
    protected void setTimeStart() {
        DateFormat df = new DateFormat();
        boolean use24Hours = df.is24HourFormat(this);

        if (use24Hours) {
            String hour = selected_time_hour + ":" + String.format("%02d", selected_time_minute);

            if (hour.length() == 4) {
                hour = "0" + hour;
            }

            start_time.setText(hour);
        } else if (selected_time_hour == 0) {
            start_time.setText("12:" + String.format("%02d", selected_time_minute) + " AM");
        } else if (selected_time_hour == 12) {
            start_time.setText("12:" + String.format("%02d", selected_time_minute) + " PM");
        } else if (selected_time_hour > 12) {
            start_time.setText((selected_time_hour-12) + ":" + String.format("%02d", selected_time_minute) + " PM");
        } else {
            start_time.setText((selected_time_hour) + ":" + String.format("%02d", selected_time_minute) + " AM");
        }
    }

    /**
     * Shows the time-of-day panel and sets selectedTab to 0; tab2 does the reverse. The view
     * argument is not read, which lets onCreate call tab2(null).
     */
    public void tab1(View view) {
        findViewById(R.id.elapsed_time_button_unpressed).setVisibility(View.VISIBLE);
        findViewById(R.id.at_selected_time_unpressed).setVisibility(View.GONE);
        findViewById(R.id.tab2).setVisibility(View.GONE);
        findViewById(R.id.tab1).setVisibility(View.VISIBLE);
        findViewById(R.id.recents_shadow_right).setVisibility(View.GONE);
        findViewById(R.id.company_shadow_left).setVisibility(View.VISIBLE);

        selectedTab = 0;
    }

    public void tab2(View view) {
        findViewById(R.id.elapsed_time_button_unpressed).setVisibility(View.GONE);
        findViewById(R.id.at_selected_time_unpressed).setVisibility(View.VISIBLE);
        findViewById(R.id.tab2).setVisibility(View.VISIBLE);
        findViewById(R.id.tab1).setVisibility(View.GONE);
        findViewById(R.id.recents_shadow_right).setVisibility(View.VISIBLE);
        findViewById(R.id.company_shadow_left).setVisibility(View.GONE);

        selectedTab = 1;
    }

    private void setDayFirstLetters() {
        TextView sunday = findViewById(R.id.sunday);
        TextView monday = findViewById(R.id.monday);
        TextView tuesday = findViewById(R.id.tuesday);
        TextView wednesday = findViewById(R.id.wednesday);
        TextView thursday = findViewById(R.id.thursday);
        TextView friday = findViewById(R.id.friday);
        TextView saturday = findViewById(R.id.saturday);

        // Starts weekOffset days past a fixed instant in GMT and steps one day per label, so label
        // i and the tag from newTagOffset(i) move forward together. The sum stays well inside int
        // range.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        // First few days of 1970
        c.setTimeInMillis(weekOffset * 86400000 + 266400000);

        String weekDay0 = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        c.add(Calendar.DAY_OF_MONTH, 1);
        String weekDay1 = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        c.add(Calendar.DAY_OF_MONTH, 1);
        String weekDay2 = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        c.add(Calendar.DAY_OF_MONTH, 1);
        String weekDay3 = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        c.add(Calendar.DAY_OF_MONTH, 1);
        String weekDay4 = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        c.add(Calendar.DAY_OF_MONTH, 1);
        String weekDay5 = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        c.add(Calendar.DAY_OF_MONTH, 1);
        String weekDay6 = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());

        // Each button shows only the first character of the locale's short day name.
        sunday.setText(""+weekDay0.charAt(0));
        sunday.setTag(newTagOffset(0));

        monday.setText(""+weekDay1.charAt(0));
        monday.setTag(newTagOffset(1));

        tuesday.setText(""+weekDay2.charAt(0));
        tuesday.setTag(newTagOffset(2));

        wednesday.setText(""+weekDay3.charAt(0));
        wednesday.setTag(newTagOffset(3));

        thursday.setText(""+weekDay4.charAt(0));
        thursday.setTag(newTagOffset(4));

        friday.setText(""+weekDay5.charAt(0));
        friday.setTag(newTagOffset(5));

        saturday.setText(""+weekDay6.charAt(0));
        saturday.setTag(newTagOffset(6));
    }

    /**
     * Shifts a screen position by weekOffset and wraps past 6, e.g. with weekOffset 1, position 6
     * becomes 7 and wraps to "0".
     */
    private String newTagOffset(int tag) {
        tag += weekOffset;

        if (tag > 6) {
            tag -= 7;
        }

        return tag+"";
    }

    /**
     * A day is drawn with one background and text colour when its digit appears in selected_days,
     * and with the other pair when it does not.
     */
    protected void setDayViewState(String day, RelativeLayout rl, TextView tv) {
        if (selected_days.contains(day)) {
            rl.setBackgroundResource(ThemeAttributes.getDrawableFromAttribute(this, R.attr.officehourdayunpressed));
            tv.setTextColor(ThemeAttributes.getColorFromAttribute(this, R.attr.primaryButtonTextColor));
        } else {
            rl.setBackgroundResource(ThemeAttributes.getDrawableFromAttribute(this, R.attr.officehourdaypressed));
            tv.setTextColor(ThemeAttributes.getColorFromAttribute(this, R.attr.defaultButtonTextColor));
        }
    }

    protected void setSelectedDaysOfWeek() {
        setDayViewState(newTagOffset(0), sunday_rl, (TextView)findViewById(R.id.sunday));
        setDayViewState(newTagOffset(1), monday_rl, (TextView)findViewById(R.id.monday));
        setDayViewState(newTagOffset(2), tuesday_rl, (TextView)findViewById(R.id.tuesday));
        setDayViewState(newTagOffset(3), wednesday_rl, (TextView)findViewById(R.id.wednesday));
        setDayViewState(newTagOffset(4), thursday_rl, (TextView)findViewById(R.id.thursday));
        setDayViewState(newTagOffset(5), friday_rl, (TextView)findViewById(R.id.friday));
        setDayViewState(newTagOffset(6), saturday_rl, (TextView)findViewById(R.id.saturday));
    }

    /**
     * Removes the tapped digit if present, otherwise inserts it before the first larger digit. For
     * "135", tapping 4 gives "1345", and tapping 6 reaches the last index and appends, giving
     * "1356". An empty selection becomes just the tag.
     */
    public void dayClick(View view) {
        String tag = view.getTag().toString();

        if (selected_days.contains(tag)) {
            selected_days = selected_days.replace(tag, "");
        } else {
            if (selected_days.length() != 0) {
                int tag_int = Integer.parseInt(tag);
                int i;
                for (i = 0; i < selected_days.length(); i++) {
                    if (tag_int < Integer.parseInt("" + selected_days.charAt(i))) {
                        selected_days = new StringBuilder(selected_days).insert(i, tag).toString();
                        break;
                    } else if (i == selected_days.length()-1) {
                        selected_days = selected_days + tag;
                        break;
                    }
                }
            } else {
                selected_days = tag;
            }
        }

        setSelectedDaysOfWeek();
    }

    /**
     * Cancelable, so dismissing it keeps the screen open. Save goes through save(), which can
     * still stop on a validation error, while Discard closes the screen without sending anything.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.safety_notifications));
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
                save();
            }
        };
    }

    /**
     * Only edit mode compares against the snapshot. The name is compared exactly, so a change of
     * its letter case counts; the other string fields are compared ignoring case.
     */
    private boolean dataHasChanged() {
        // Add mode always returns true, so leaving a new entry always asks for confirmation.
        if (this.getIntent().getBooleanExtra("edit", false)) {
            if (!initial_selected_days.equalsIgnoreCase(selected_days)) {
                return true;
            }

            if (!initial_name.equals(((TextView)findViewById(R.id.text1)).getText().toString())) {
                return true;
            }

            // The two null checks cover a switch to or from "everyone" before equalsIgnoreCase is
            // reached, which needs initial_selected_group to be non-null.
            if (initial_selected_group == null && selected_group != null) {
                return true;
            }

            if (initial_selected_group != null && selected_group == null) {
                return true;
            }

            if (initial_selected_group != null && !initial_selected_group.equalsIgnoreCase(selected_group)) {
                return true;
            }

            if (!initial_selected_status.equalsIgnoreCase(selected_status)) {
                return true;
            }

            if (initial_selected_time_hour != selected_time_hour) {
                return true;
            }

            if (initial_selected_time_minute != selected_time_minute) {
                return true;
            }

            if (!initial_selected_hours.equalsIgnoreCase(selected_hours)) {
                return true;
            }

            if (!initial_selected_time_zone.equalsIgnoreCase(selected_time_zone)) {
                return true;
            }

            // A change of tab alone counts, even when every value matches its initial copy.
            if (initial_selected_tab != selectedTab) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.saveoption, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Same rule as the home button in onOptionsItemSelected: ask only when something has
        // changed.
        if (dataHasChanged()) {
            showConfirmDialog();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.save:
                save();
                return true;
            // The up arrow follows the same rule as the back button, so unsaved edits are never
            // dropped without the dialog.
            case android.R.id.home:
                if (dataHasChanged()) {
                    showConfirmDialog();
                } else {
                    finish();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
