/*
 * Reads and writes flags about the device screens in one private preferences file, each under its
 * own key; every getter gives its default until the matching setter has run. Writes use apply, so
 * they reach memory at once and disk later. The update info is stored as a fastjson string and
 * parsed back on each read.
 */
package com.torneren.V3;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.torneren.V3.model.UpdateInfoEntity;

/** App preferences about the device screens. */
public class DeviceSettings {
    /**
     * The file name and keys are what is stored on the phone; renaming any of them loses the
     * stored value.
     */
    private static final String PREFS = "device_settings";
    private static final String KEY_GUIDE_SHOWN = "guide_shown";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";
    private static final String KEY_SPEED_DISPLAY = "speed_display";
    private static final String KEY_VIDEO_ROTATED = "video_rotated";
    private static final String KEY_TIPS_DISMISSED = "tips_dismissed";
    private static final String KEY_ACCELERATE_TIME = "accelerate_time";
    private static final String KEY_UPDATE_INFO = "update_info";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean shouldShowGuide(Context context) {
        // Inverted: the guide shows until markGuideShown has stored true.
        return !prefs(context).getBoolean(KEY_GUIDE_SHOWN, false);
    }

    public static void markGuideShown(Context context) {
        // apply returns at once; a read right after sees the new value, because the preferences
        // object is shared in memory.
        prefs(context).edit().putBoolean(KEY_GUIDE_SHOWN, true).apply();
    }

    /** Files the device announces are downloaded at once. */
    public static boolean isAutoDownload(Context context) {
        return prefs(context).getBoolean(KEY_AUTO_DOWNLOAD, false);
    }

    public static void setAutoDownload(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_AUTO_DOWNLOAD, on).apply();
    }

    /** The OBD speed gauges are shown over the live view. */
    public static boolean isSpeedDisplayEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SPEED_DISPLAY, false);
    }

    public static void setSpeedDisplayEnabled(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_SPEED_DISPLAY, on).apply();
    }

    /** The live view is turned upside down (the device is mounted that way). */
    public static boolean isVideoRotated(Context context) {
        return prefs(context).getBoolean(KEY_VIDEO_ROTATED, false);
    }

    public static void setVideoRotated(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_VIDEO_ROTATED, on).apply();
    }

    /** The live-view tips were dismissed for good. */
    public static boolean isTipsDismissed(Context context) {
        return prefs(context).getBoolean(KEY_TIPS_DISMISSED, false);
    }

    /** Set by the tips dialog's "don't show again". */
    public static void setTipsDismissed(Context context) {
        // Only ever set to true here; no method in this class clears it.
        prefs(context).edit().putBoolean(KEY_TIPS_DISMISSED, true).apply();
    }

    public static void saveAccelerateTime(Context context, long time) {
        // Overwrites any earlier time; getAccelerateTime reports 0 only before the first save or
        // after 0 is saved.
        prefs(context).edit().putLong(KEY_ACCELERATE_TIME, time).apply();
    }

    /** The last acceleration test's time (ms) not yet uploaded; 0 when none. */
    public static long getAccelerateTime(Context context) {
        return prefs(context).getLong(KEY_ACCELERATE_TIME, 0);
    }

    /** The newer app version the last check found; null when none is stored. */
    public static UpdateInfoEntity getUpdateInfo(Context context) {
        // Kept as text, since preferences cannot hold objects.
        String json = prefs(context).getString(KEY_UPDATE_INFO, null);
        if (json == null) {
            return null;
        }
        try {
            return JSON.parseObject(json, UpdateInfoEntity.class);
        } catch (Exception e) {
            // Stored text that no longer parses counts as no update instead of failing the caller.
            return null;
        }
    }

    /** Stores info, or clears it when null. */
    public static void saveUpdateInfo(Context context, UpdateInfoEntity info) {
        if (info == null) {
            // Removing the key makes getUpdateInfo return null without parsing.
            prefs(context).edit().remove(KEY_UPDATE_INFO).apply();
        } else {
            prefs(context).edit().putString(KEY_UPDATE_INFO, JSON.toJSONString(info)).apply();
        }
    }
}
