package com.torneren.V3.more.setting.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-side settings: the measure unit (0 metric, 1 imperial), the preferred record quality, and a
 * settings version that changes with each change, so pages can tell they must redraw.
 */
public class ConfigHelper {
    private static final String PREFS = "config_helper";
    private static final double KM_PER_MILE = 1.609344;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getMeasureUnit(Context context) {
        return prefs(context).getInt("measure_unit", 0);
    }

    public static void setMeasureUnit(Context context, int unit) {
        if (unit != getMeasureUnit(context)) {
            prefs(context).edit().putInt("measure_unit", unit)
                    .putInt("settings_version", getSettingsVersion(context) + 1).apply();
        }
    }

    public static int getRecordQuality(Context context) {
        return prefs(context).getInt("record_quality", 0);
    }

    public static void setRecordQuality(Context context, int quality) {
        prefs(context).edit().putInt("record_quality", quality).apply();
    }

    /** Changes each time a setting that affects shown values changes. */
    public static int getSettingsVersion(Context context) {
        return prefs(context).getInt("settings_version", 0);
    }

    /** A speed in km/h in the app's unit, rounded down (mph when imperial). */
    public static int convertSpeed(Context context, double kmh) {
        if (context != null && getMeasureUnit(context) == 1) {
            return (int) (kmh / KM_PER_MILE);
        }
        return (int) kmh;
    }
}
