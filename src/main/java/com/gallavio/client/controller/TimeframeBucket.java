/*
 * Works out the calendar month that contains a timestamp, using the default calendar: its first
 * and last millisecond and a localized "month year" label.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;

import java.util.Calendar;

/**
 * The calendar month that contains a date, as the timeline groups items: its bounds in
 * milliseconds since the epoch and its label, such as "March 2014".
 */
public class TimeframeBucket {

    private final long start;
    private final long end;
    private final String label;

    /**
     * @param localization gives the month names (keys timeframebucket_month_0 to _11)
     * @param date a time in milliseconds since the epoch, in the bucket
     */
    public TimeframeBucket(Localization localization, long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        // Clearing drops the hour, minute, second and millisecond, so start is midnight on the
        // 1st.
        cal.clear();
        cal.set(year, month, 1);
        start = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, 1);
        // The next month's start minus one gives the last millisecond. For March 2014 that is 31
        // March 23:59:59.999; in December, adding a month rolls over to January of the next year.
        end = cal.getTimeInMillis() - 1;

        // Calendar.MONTH is zero-based, so January uses key timeframebucket_month_0 and December
        // uses _11.
        label = localization.getLanguage("timeframebucket_month_" + month) + " " + year;
    }

    /**
     * @return the first millisecond of the month
     */
    public long getStart() {
        return start;
    }

    /**
     * @return the last millisecond of the month
     */
    public long getEnd() {
        return end;
    }

    /**
     * @return the month and year, for the user
     */
    public String getLabel() {
        return label;
    }
}
