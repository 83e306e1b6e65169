/*
 * Turns epoch milliseconds into date texts through SimpleDateFormat. It also reshapes build times
 * given as digits and formats second counts as clock-style durations.
 */
package com.torneren.V3.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Date and duration texts. */
public class DateUtils {

    public static String format(long timeMillis, String pattern) {
        // Makes a new formatter on every call, using the phone's locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }

    public static String formatDate(long timeMillis) {
        return format(timeMillis, "yyyy-MM-dd");
    }

    /**
     * A device build time given as digits (yyyyMMdd, optionally followed by HHmmss) as its date
     * digits alone when dateOnly, else all of them; text with fewer than 8 digits is returned as it is.
     */
    public static String formatTime(String buildTime, boolean dateOnly) {
        // Drops every non-digit, so separators in the input don't matter. Null counts as having no
        // digits.
        String digits = buildTime == null ? "" : buildTime.replaceAll("[^0-9]", "");
        if (digits.length() < 8) {
            return buildTime == null ? "" : buildTime;
        }
        // With 10 digits, dateOnly gives the first 8 and otherwise all 10. Anything past 14 digits
        // is cut off.
        return dateOnly ? digits.substring(0, 8) : digits.substring(0, Math.min(14, digits.length()));
    }

    public static String formatDateTime(long timeMillis) {
        return format(timeMillis, "yyyy-MM-dd HH:mm:ss");
    }

    /** A duration in seconds as "mm:ss", or "h:mm:ss" from an hour up. */
    public static String formatDuration(int seconds) {
        // For 3725 seconds, h is 1, m is 2 and s is 5, giving "1:02:05". For 125 seconds the
        // result is "02:05".
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

}
