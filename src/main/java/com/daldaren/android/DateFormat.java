/*
 * Turns a Unix time in seconds into text relative to now. format() handles past times: a time on
 * today's or yesterday's calendar day gives "today/yesterday at" plus the locale's time, a time
 * under six days ago gives its weekday, anything older gives the full date and time, and zero
 * gives an empty string. formatFuture() works forward the same way: today, tomorrow, the weekday
 * when under six days ahead, otherwise the full date and time.
 */
package com.daldaren.android;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormat {
    Context context;
    long ms;

    public DateFormat(Context context, long seconds){
        this.context = context;
        // Stored as milliseconds. Example: 1,700,000,000 seconds becomes 1,700,000,000,000 ms, and
        // the product stays in long because seconds is a long.
        ms = seconds * 1000;
    }

    public String format(){
        if(ms == 0)return "";

        // Days are compared as "MMM dd, yyyy" strings in the default locale, so two times match
        // whenever they fall on the same calendar day, whatever the hour.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy");
        Date date = new Date(ms);
        String dayText = simpleDateFormat.format(date);
        String todayText = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        // "Yesterday" is taken as now minus exactly 24 hours, then formatted to its calendar day.
        String yesterdayText = simpleDateFormat.format(new Date(System.currentTimeMillis() - 60 * 60 * 24 * 1000));

        String time = android.text.format.DateFormat.getTimeFormat(context).format(date);
        if(dayText.equalsIgnoreCase(todayText)){
            return context.getResources().getString(R.string.today_at_blank, time);
        }
        if(dayText.equalsIgnoreCase(yesterdayText)){
            return context.getResources().getString(R.string.yesterday_at_blank, time);
        }
        // Anything less than 518,400,000 ms (six days) old gets its weekday name. Example: a time
        // four days ago lands here after failing the today and yesterday checks.
        if(System.currentTimeMillis() - ms < 60 * 60 * 24 * 6 * 1000){
            SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE");
            return context.getResources().getString(R.string.last_blank_at_blank, weekdayFormat.format(new Date(ms)), time);
        }
        return DateUtils.formatDateTime(context, ms, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
    }

    public String formatFuture(){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(System.currentTimeMillis() + 60 * 60 * 24 * 1000);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(ms);

        Date date = new Date(ms);
        String timestring = android.text.format.DateFormat.getTimeFormat(context).format(date);
        // The match uses Calendar's day of year and year, so any time earlier or later today
        // counts as today.
        if(
            cal.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR) &&
            cal.get(Calendar.YEAR) == time.get(Calendar.YEAR)
            ){
            return context.getResources().getString(R.string.today_at_blank, timestring);
        }
        if(
            tomorrow.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR) &&
            tomorrow.get(Calendar.YEAR) == time.get(Calendar.YEAR)
          ){
            return context.getResources().getString(R.string.tomorrow_at_blank, timestring);
        }
        // Times less than six days ahead that are neither today nor tomorrow are shown with their
        // weekday name.
        if(System.currentTimeMillis() + 60 * 60 * 24 * 6 * 1000 > ms){
            SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE");

            return context.getResources().getString(R.string.this_date_at_blank, weekdayFormat.format(new Date(ms)), timestring);
        }
        return DateUtils.formatDateTime(context, ms, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
    }
}
