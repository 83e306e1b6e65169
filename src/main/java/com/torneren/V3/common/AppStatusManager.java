/*
 * Lazily created singleton over the app_status preferences, built from the application context, so
 * getInstance needs TornerenApplication.onCreate to have run first. Every write uses apply and is
 * stored in the background.
 */
package com.torneren.V3.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.torneren.V3.TornerenApplication;

/** The app's status record: how often and when it started cold, and when a login changed it. */
public class AppStatusManager {
    private static final String PREFS = "app_status";
    private static AppStatusManager instance;
    private final SharedPreferences prefs;

    private AppStatusManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized AppStatusManager getInstance() {
        if (instance == null) {
            instance = new AppStatusManager(TornerenApplication.getContext());
        }
        return instance;
    }

    /** A cold start: counts it and keeps its time. */
    public void init() {
        // Reads the count and writes it back plus one, so the first start turns 0 into 1; the
        // start time is the wall clock in milliseconds.
        prefs.edit().putInt("start_count", prefs.getInt("start_count", 0) + 1)
                .putLong("start_time", System.currentTimeMillis()).apply();
    }

    /** The user changed (a login): keeps its time. */
    public void refresh() {
        prefs.edit().putLong("refresh_time", System.currentTimeMillis()).apply();
    }
}
