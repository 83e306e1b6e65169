/*
 * Joins directory and file names into paths, and formats sizes and times as short texts. It uses
 * the US locale, so the decimal point is always a dot. getThumbPath maps a file name to its JPEG
 * thumbnail under the app's thumbnail directory.
 */
package com.torneren.V3.util;

import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;
import java.util.Locale;

/** File paths and size/time texts. */
public class FileNameUtil {

    public static String buildPath(String dir, String name) {
        return dir + File.separator + name;
    }

    /** A size in bytes as "B", "KB", "MB" or "GB" text. */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024L * 1024) {
            // The float division keeps the fraction, so 1536 bytes gives "1.5KB".
            return String.format(Locale.US, "%.1fKB", size / 1024f);
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", size / 1024f / 1024f);
        }
        return String.format(Locale.US, "%.2fGB", size / 1024f / 1024f / 1024f);
    }

    /** A device storage size, which the device gives in MB, as "MB" or "GB" text. */
    public static String formatStorageSize(long sizeMb) {
        if (sizeMb < 1024) {
            return sizeMb + "MB";
        }
        // 2048 MB gives "2.0GB".
        return String.format(Locale.US, "%.1fGB", sizeMb / 1024f);
    }

    /** Milliseconds as seconds with the given number of decimals (2500, 2 gives "2.50"). */
    public static String formatTime(long millis, int decimals) {
        // The pattern is built from decimals, so 2 makes "%.2f".
        return String.format(Locale.US, "%." + decimals + "f", millis / 1000d);
    }

    /** The thumbnail the app keeps for a file on the phone: LOCAL_THUMB_DIR/<name without extension>.jpg. */
    public static String getThumbPath(String fileName) {
        // Only the last dot counts, so "a.b.mp4" becomes "a.b.jpg" and a name without a dot is
        // kept whole. fileName must not be null.
        int dot = fileName.lastIndexOf('.');
        return CCGlobal.LOCAL_THUMB_DIR + File.separator + (dot < 0 ? fileName : fileName.substring(0, dot)) + ".jpg";
    }
}
