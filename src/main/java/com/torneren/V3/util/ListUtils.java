/*
 * Checks collections and arrays for null or empty, and turns text into numbers without throwing.
 * Each parse method trims its input and falls back to 0 or a given default on null, empty or
 * malformed text. It also reads the size and use of the phone's internal data storage through
 * StatFs.
 */
package com.torneren.V3.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.util.Collection;

/** Empty checks, safe number parsing and the phone's storage figures. */
public class ListUtils {

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(byte[] array) {
        return array == null || array.length == 0;
    }

    /** The int in value, or 0 when it holds none. */
    public static int parseInt(String value) {
        try {
            // Null throws on trim, and bad or out-of-range text throws in parseInt; both land in
            // the catch. So " 42 " gives 42, while "4a" or null gives 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The long in value, or 0 when it holds none. */
    public static long parseLong(String value) {
        try {
            // Values beyond the long range also fail and give 0.
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    public static float parseFloat(String value) {
        return parseFloat(value, 0f);
    }

    public static float parseFloat(String value, float defaultValue) {
        try {
            // Text that parses to NaN or Infinity is returned as that value, not as the default.
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static double parseDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** A duration in milliseconds given as text, or defaultMillis when it holds none. */
    public static int parseDuration(String value, int defaultMillis) {
        try {
            // Follows the same rules as parseInt but returns the caller's default: "abc" with 3000
            // gives 3000.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultMillis;
        }
    }

    private static StatFs phoneStat() {
        // Measures the file system that holds the app data directory, not external storage.
        return new StatFs(Environment.getDataDirectory().getPath());
    }

    /** The phone's storage size in bytes. */
    public static long getTotalSize() {
        return phoneStat().getTotalBytes();
    }

    /** The phone's used storage in bytes. */
    public static long getUsedSize() {
        StatFs stat = phoneStat();
        // Used space is the total minus what apps can still use, so space the system reserves
        // counts as used.
        return stat.getTotalBytes() - stat.getAvailableBytes();
    }

    public static String formatUsedSize(Context context) {
        // Formatter gives a localized text with its unit.
        return Formatter.formatFileSize(context, getUsedSize());
    }

    public static String formatTotalSize(Context context) {
        return Formatter.formatFileSize(context, getTotalSize());
    }
}
