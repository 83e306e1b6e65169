/*
 * Sends the library's log lines to Android's Log, at a level chosen by number.
 */
package com.meltelin.un.tool.util;

import android.util.Log;

/**
 * Log of the device library. Level 0 is debug, 1 info, 2 warning, 3 (and above) error.
 */
public class UNLog {

    public static void debug_print(int level, String tag, String msg) {
        // Replaced so that a null message still gets logged instead of reaching Log as null.
        if (msg == null) {
            msg = "null";
        }
        switch (level) {
            case 0:
                Log.d(tag, msg);
                break;
            case 1:
                Log.i(tag, msg);
                break;
            case 2:
                Log.w(tag, msg);
                break;
            // Any level other than 0, 1 or 2, including negative ones, logs as an error.
            default:
                Log.e(tag, msg);
                break;
        }
    }
}
