/*
 * Schedules a future in or out status with a comment for a chosen date and time and submits it to
 * the API. Setup fills the selected_* fields with a default date and time. The date and time
 * pickers overwrite those fields, and setDate and setTime render them. The date picker opens on
 * the first resume, and the first date chosen chains into the time picker. updateStatus rejects
 * past times, builds a Future and posts it for the user id passed in, or for "my". Success returns
 * the created futures as JSON; failures go to handleFailure.
 */
package com.daldaren.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lordabex.Callback;
import com.lordabex.models.CreateFutureResponse;
import com.lordabex.models.Future;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;

import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;

import retrofit2.Response;

public class FutureStatusActivity extends SIOActivity {

    TextView date,time;
    /**
     * selected_month is zero-based like Calendar.MONTH. setDefaults overwrites these initial
     * values before anything reads them.
     */
    int selected_day = 1, selected_month = 1, selected_year = 2017, selected_hour = 12, selected_minute = 0;
    int min_month = 1, min_day = 1, min_year = 2016;
    /**
     * 0 means "in" and any other value "out"; the screen starts on 1.
     */
    int selectedStatus = 1;
    View underline_time, underline_date;
    /**
     * This stays null when no "id" extra was passed, and the request then targets "my".
     */
    String user_id = null;
    View date_rl,time_rl;

    /**
     * Makes only the first date choice chain into the time picker.
     */
    boolean showTimeAfter = true;
    /**
     * Makes the date picker open automatically only once per activity instance.
     */
    boolean first = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_future_status);
        initScreen();
    }

    protected void initScreen() {
        getSupportActionBar().hide();
        underline_date = findViewById(R.id.underline1);
        underline_time = findViewById(R.id.underline2);
        date_rl     = findViewById(R.id.daterl);
        time_rl     = findViewById(R.id.timerl);
        date = findViewById(R.id.date);
        time = findViewById(R.id.time);
        user_id = getIntent().getStringExtra("id");
        // Must run after the views above are found, because setTime and setDate write into time
        // and date and post to time_rl and date_rl.
        setDefaults();
        View in = findViewById(R.id.in_unpressed), out = findViewById(R.id.out_unpressed);
        View inText = findViewById(R.id.in_unpressed_text), outText = findViewById(R.id.out_unpressed_text);
        inText.setOnClickListener(getButtonListener(in, out, 0));
        outText.setOnClickListener(getButtonListener(out, in, 1));
        // Starts with "out" selected (status 1), so its unpressed view is hidden. Each listener
        // hides its own option's unpressed view, reveals the other's and records its status.
        out.setVisibility(View.GONE);
        in.setVisibility(View.VISIBLE);
        selectedStatus = 1;
        final TextView counter = findViewById(R.id.counter);
        counter.setText(getString(R.string.chars_remaining, "50"));
        final EditText et = findViewById(R.id.et);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed from the full text length on every change; for example, 12 characters
                // show 38 remaining.
                counter.setText(getString(R.string.chars_remaining, "" + (50-s.length())));
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    protected View.OnClickListener getButtonListener(final View toBeGone, final View toBeVisible, final int status){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toBeGone.setVisibility(View.GONE);
                toBeVisible.setVisibility(View.VISIBLE);
                selectedStatus = status;
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // first is cleared before the picker opens, so later resumes, such as returning
                // from the dialog, do not reopen it.
                if (first) {
                    first = false;
                    date(null);
                }
            }
        },150);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Clearing after super discards everything super saved, so no view or fragment state is
        // restored when the activity is recreated.
        savedInstanceState.clear();
    }

    private long getSelectedTimeInMillis(){
        Calendar selected = Calendar.getInstance();
        selected.set(selected_year, selected_month, selected_day, selected_hour, selected_minute, 0);
        return selected.getTimeInMillis();
    }

    protected void setDefaults() {
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(new Date(System.currentTimeMillis()));
        min_day     = rightNow.get(Calendar.DAY_OF_MONTH);
        min_month   = rightNow.get(Calendar.MONTH);
        min_year    = rightNow.get(Calendar.YEAR);
        Calendar weekFromNow = Calendar.getInstance();
        // 1000*60*60*24*7 = 604,800,000 ms fits in an int; the default date is seven days ahead.
        weekFromNow.setTime(new Date(System.currentTimeMillis() + (1000*60*60*24*7)));
        selected_day    = weekFromNow.get(Calendar.DAY_OF_MONTH);
        selected_month  = weekFromNow.get(Calendar.MONTH);
        selected_year   = weekFromNow.get(Calendar.YEAR);
        int remainder =  rightNow.get(Calendar.MINUTE) % 15;
        // Rounds to the nearest quarter hour: remainder 7 (10:37) rounds down to 10:30, and
        // remainder 8 (10:38) rounds up to 10:45. Only the hour and minute are kept, so rolling
        // past midnight does not change the default date, which comes from weekFromNow.
        rightNow.add(Calendar.MINUTE, remainder < 8 ? -remainder: 15-remainder);
        selected_hour    = rightNow.get(Calendar.HOUR_OF_DAY);
        selected_minute  = rightNow.get(Calendar.MINUTE);
        setTime();
        setDate();
    }

    public void updateStatus(View view){
        long futureDateInMillis = getSelectedTimeInMillis();
        // The date picker only blocks earlier days, so this check also catches a time already past
        // on the current day.
        if(futureDateInMillis < System.currentTimeMillis()){
            Toast.makeText(FutureStatusActivity.this,
                    getString(R.string.format_error, getString(R.string.apply_at), getString(R.string.in_the_past)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        progressDialogInstance.show();
        Future future = buildNewFuture(futureDateInMillis);
        String id = user_id == null? "my" : user_id;
        ((MyApplication) getApplication()).getApi().usersAddFutureStatus(future, id, "changed_by_user", getFutureCallback());
    }

    private Callback<CreateFutureResponse> getFutureCallback() {
        return new Callback<CreateFutureResponse>() {
            @Override
            public void onResponse(Response<CreateFutureResponse> response) {
                Intent intent = new Intent();
                // Returns the created futures to the caller as JSON under "result", with RESULT_OK.
                intent.putExtra("result", new Gson().toJson(response.body().futures));
                setResult(RESULT_OK, intent);
                finish();
            }
            @Override
            public void onFailure(Throwable t) {
                handleFailure(t);
            }
        };
    }

    private Future buildNewFuture(long futureDateInMillis) {
        // Maps selectedStatus to the API value: 0 becomes "in" and anything else "out".
        String status = (selectedStatus == 0 ? "in" : "out");
        EditText comment_et = findViewById(R.id.et);
        // "\r\n" is replaced first, so a CRLF becomes one space rather than two.
        String comment = comment_et.getText().toString().replace("\r\n"," ").replace("\n"," ");
        // The API takes seconds, so milliseconds are divided by 1000 and truncated.
        return new Future(null, status, comment, futureDateInMillis/1000, null, null);
    }

    public void handleFailure(Throwable t){
        // For a "403 Unauthorized" failure, the cause's message is handed to
        // ParseError.saveNewDataAfter403 and the screen closes with RESULT_CANCELED. Any other
        // failure is parsed for display and the dialog is dismissed.
        if("403 Unauthorized".equalsIgnoreCase(t.getMessage())){
            String value = t.getCause().getMessage();
            ParseError.saveNewDataAfter403(getApplicationContext(), value);
            setResult(RESULT_CANCELED);
            finish();
        }
        else{
            ParseError.parse(FutureStatusActivity.this, t);
            progressDialogInstance.dismiss();
        }
    }

    public void setTime() {
        // Builds an unpadded string; for example, hour 9 and minute 5 give "9:5", which the "H:m"
        // pattern parses. The output then follows the device setting: "09:05" in 24-hour mode,
        // otherwise "9:05 AM".
        String time_format = selected_hour+":"+selected_minute;
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("H:m");
        DateTimeFormatter formatter2 = android.text.format.DateFormat.is24HourFormat(this)?
                DateTimeFormatter.ofPattern("HH:mm") :
                DateTimeFormatter.ofPattern("h:mm a");
        time.setText(LocalTime.parse(time_format, formatter).format(formatter2));
        // post defers the work until after layout, so getWidth returns the container's measured
        // width for the underline.
        time_rl.post(new Runnable() {
            public void run() {
                underline_time.getLayoutParams().width   = time_rl.getWidth();
            }
        });
    }

    public void setDate() {
        // Shows MM/DD/YYYY and adds 1 because the month is stored zero-based; for example, month 2
        // and day 9 render as "03/09/" followed by the year.
        date.setText(String.format("%02d",selected_month + 1) + "/" + String.format("%02d",selected_day) + "/" + selected_year);
        date_rl.post(new Runnable() {
            public void run() {
                underline_date.getLayoutParams().width   = date_rl.getWidth();
            }
        });
    }

    public void date(View view) {
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        selected_year = year;
                        selected_month = monthOfYear;
                        selected_day = dayOfMonth;
                        setDate();
                        // Only the first date selection opens the time picker; later date edits
                        // leave the time alone.
                        if(showTimeAfter){
                            time(null);
                            showTimeAfter = false;
                        }
                    }
                },
                selected_year,
                selected_month,
                selected_day
        );
        dpd.setAccentColor(ThemeAttributes.getColorFromAttribute(this, R.attr.colorAccent));
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTimeInMillis(System.currentTimeMillis());
        // Days before today are disabled; the time of day is validated later in updateStatus.
        dpd.setMinDate(rightNow);
        dpd.vibrate(false);
        boolean isDarkTheme = ThemeAttributes.getBooleanFromAttribute(this, R.attr.isDarkTheme);
        dpd.setThemeDark(isDarkTheme);
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }


    public void time(View view) {
        boolean is24Hour = android.text.format.DateFormat.is24HourFormat(this);
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                        selected_hour   = hourOfDay;
                        selected_minute = minute;
                        setTime();
                    }
                },
                selected_hour,
                selected_minute,
                is24Hour
        );
        tpd.setAccentColor(ThemeAttributes.getColorFromAttribute(this, R.attr.colorAccent));
        // The second argument sets the minute step to 15, matching the quarter-hour rounding in
        // setDefaults.
        tpd.setTimeInterval(1, 15);
        tpd.vibrate(false);
        boolean isDarkTheme = ThemeAttributes.getBooleanFromAttribute(this, R.attr.isDarkTheme);
        tpd.setThemeDark(isDarkTheme);
        tpd.show(getFragmentManager(), "Timepickerdialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish();  return true; }
        return super.onOptionsItemSelected(item);
    }

}
