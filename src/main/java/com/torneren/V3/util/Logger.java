/*
 * Writes the app's messages under a single log tag.
 */
package com.torneren.V3.util;

import android.util.Log;

import com.torneren.V3.BuildConfig;

/** The app's log, written in debug builds. */
public class Logger {
    private static final String TAG = "Torneren";

    public static void debug(String msg) {
        // Debug messages are dropped in release builds.
        if (BuildConfig.DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String msg) {
        // Info messages are written in every build.
        Log.i(TAG, msg);
    }
}
