/*
 * Builds the list of record resolutions the device supports from a bitmap and keeps it in static
 * state guarded by the class lock, because callers may come from several threads. Options are
 * ordered by bit, so a position in getOptions maps back to a device value through toDeviceValue.
 * The SDV flag selects the name table, and release clears both.
 */
package com.torneren.V3.more.setting.options;

import android.content.Context;
import android.content.SharedPreferences;

import com.torneren.V3.TornerenApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The record resolutions the connected device supports, from its record_quality_bitmap (bit n =
 * device value n), and its language bitmap. The options are listed in bit order; an option's
 * index maps back to the device value with toDeviceValue. Cleared on disconnect (release).
 */
public class RecordQualityOptions {
    private static final String PREFS = "record_quality_options";
    /**
     * The position in each table is the device value; SDV_QUALITIES takes its place when sdvDevice
     * is set.
     */
    private static final String[] CAR_QUALITIES = {"1080P", "720P", "1296P", "1440P", "2160P", "480P"};
    private static final String[] SDV_QUALITIES = {"4K 30fps", "2.7K 30fps", "1080P 60fps", "1080P 30fps",
            "720P 120fps", "720P 60fps"};

    private static boolean sdvDevice;
    /**
     * Device values of the supported options, in ascending bit order.
     */
    private static final List<Integer> values = new ArrayList<>();

    public static synchronized void saveRecordQuality(Context context, int bitmap) {
        values.clear();
        // Only bits 0 to 5 are read. For example, bitmap 19 (binary 10011) gives [0, 1, 4], which
        // is 1080P, 720P and 2160P for a car device.
        for (int bit = 0; bit < CAR_QUALITIES.length; bit++) {
            if ((bitmap & (1 << bit)) != 0) {
                values.add(bit);
            }
        }
        prefs(context).edit().putInt("record_quality_bitmap", bitmap).apply();
    }

    public static synchronized void setSdvDevice(boolean sdv) {
        sdvDevice = sdv;
        // The flag changes in memory in every case but is saved only when an application context
        // exists.
        if (TornerenApplication.getContext() != null) {
            prefs(TornerenApplication.getContext()).edit().putBoolean("sdv_device", sdv).apply();
        }
    }

    /** Whether the last device whose config was saved is an SDV one (kept across starts). */
    public static boolean isLastDeviceSdv(Context context) {
        return prefs(context).getBoolean("sdv_device", false);
    }

    /** Stores the language bitmap of the device and whether it is a screen (GUI) language. */
    public static void saveLanguage(Context context, int langBitmap, boolean gui) {
        prefs(context).edit().putInt("lang_bitmap", langBitmap).putBoolean("lang_gui", gui).apply();
    }

    /** The supported resolutions, in device-value order. */
    public static synchronized String[] getOptions() {
        String[] names = sdvDevice ? SDV_QUALITIES : CAR_QUALITIES;
        String[] out = new String[values.size()];
        for (int i = 0; i < out.length; i++) {
            // Each stored device value indexes the chosen table directly.
            out[i] = names[values.get(i)];
        }
        return out;
    }

    /** The device value of the option at index (index itself when there is no such option). */
    public static synchronized int toDeviceValue(int index) {
        // An index outside the list is returned as it is; with 3 options, index 7 gives 7.
        return index >= 0 && index < values.size() ? values.get(index) : index;
    }

    public static synchronized void release() {
        // After release, getOptions returns an empty array until saveRecordQuality runs again.
        values.clear();
        sdvDevice = false;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
