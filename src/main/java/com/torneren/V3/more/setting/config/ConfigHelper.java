/*
 * Reads app-side settings from private preferences and converts speeds into the chosen unit. A
 * missing value reads as 0, which means metric.
 */
package com.torneren.V3.more.setting.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-side settings: the measure unit (0 metric, 1 imperial) and a settings version, which pages
 * compare to tell they must redraw.
 */
public class ConfigHelper {
    private static final String PREFS = "config_helper";
    /**
     * The exact international mile in kilometres.
     */
    private static final double KM_PER_MILE = 1.609344;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getMeasureUnit(Context context) {
        return prefs(context).getInt("measure_unit", 0);
    }

    public static int getSettingsVersion(Context context) {
        return prefs(context).getInt("settings_version", 0);
    }

    /** A speed in km/h in the app's unit, rounded down (mph when imperial). */
    public static int convertSpeed(Context context, double kmh) {
        if (context != null && getMeasureUnit(context) == 1) {
            // 100 km/h / 1.609344 = 62.14, cast down to 62 mph. A null context always gives km/h.
            return (int) (kmh / KM_PER_MILE);
        }
        return (int) kmh;
    }
}
