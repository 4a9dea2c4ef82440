/*
 * Parses compact timestamps of the form YYYYMMDDTHHMMSS into a Calendar by fixed character
 * positions, rejecting wrong lengths, non-digits and impossible dates with
 * IllegalArgumentException.
 */
package com.gallavio.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date helpers.
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * Parses a date and time in the basic ISO 8601 form YYYYMMDDTHHMMSS, in the default time
     * zone, or in UTC when it ends with 'Z'.
     *
     * @throws IllegalArgumentException if the text is not in that form or is not a valid date
     */
    public static Calendar parseDateTime(String dateTime) {
        // A null argument throws NullPointerException here; surrounding whitespace is allowed.
        String text = dateTime.trim();
        boolean utc = text.endsWith("Z");
        if (utc) {
            text = text.substring(0, text.length() - 1);
        }
        // Once any trailing Z is removed, the text must be exactly 15 characters: 8 date digits,
        // 'T' at index 8, then 6 time digits.
        if (text.length() != 15 || text.charAt(8) != 'T') {
            throw new IllegalArgumentException("Invalid date time: " + dateTime);
        }
        try {
            Calendar cal = Calendar.getInstance(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
            cal.setLenient(false);
            // clear() zeroes every field, including milliseconds, so the result does not carry
            // over any part of the current time.
            cal.clear();
            // The month is passed minus 1 because Calendar months start at 0.
            cal.set(Integer.parseInt(text.substring(0, 4)),
                    Integer.parseInt(text.substring(4, 6)) - 1,
                    Integer.parseInt(text.substring(6, 8)),
                    Integer.parseInt(text.substring(9, 11)),
                    Integer.parseInt(text.substring(11, 13)),
                    Integer.parseInt(text.substring(13, 15)));
            // Computes the fields now, so an invalid date fails here.
            cal.getTimeInMillis();
            return cal;
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Invalid date time: " + dateTime);
        }
    }
}
