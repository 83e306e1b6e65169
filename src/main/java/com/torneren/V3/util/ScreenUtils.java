/*
 * Reads screen sizes from the display metrics, the app version from the package manager and the
 * gyroscope from the sensor manager. getProductVariant maps the build's application id to a
 * profile number, and openWifiSettings opens the system Wi-Fi screen. Each method reads its facts
 * fresh from the context on every call and keeps nothing.
 */
package com.torneren.V3.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.torneren.V3.BuildConfig;

/** Screen sizes, this build's product profile and version, and a few device facilities. */
public class ScreenUtils {

    /**
     * This build's ProductConfig profile, named by the last part of the application id
     * (com.torneren.V3.intl is profile 2); 0 when no profile matches.
     */
    public static int getProductVariant(Context context) {
        String id = BuildConfig.APPLICATION_ID;
        // The part after the last dot is compared case-sensitively, so "Torneren" and "torneren"
        // are different profiles. An id without a dot is compared whole.
        switch (id.substring(id.lastIndexOf('.') + 1)) {
            case "Torneren":
                return 1;
            case "intl":
                return 2;
            case "torneren":
                return 3;
            case "motor":
                return 4;
            case "shadow":
                return 5;
            case "intlCommon":
                return 6;
            case "philo":
                return 7;
            case "motocam":
                return 8;
            case "careud":
                return 9;
            case "gazer":
                return 10;
            default:
                // Any other last part, such as "V3", gives 0.
                return 0;
        }
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        // The metrics follow the current orientation, so width and height swap on rotation. The
        // long-side and short-side methods stay the same.
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static int getScreenLongSide(Context context) {
        return Math.max(getScreenWidth(context), getScreenHeight(context));
    }

    public static int getScreenShortSide(Context context) {
        return Math.min(getScreenWidth(context), getScreenHeight(context));
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Null makes the version getters fall back to the values compiled into BuildConfig.
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? BuildConfig.VERSION_CODE : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        // A missing version name also falls back to BuildConfig.
        return info == null || info.versionName == null ? BuildConfig.VERSION_NAME : info.versionName;
    }

    public static boolean isGyroSupported(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    /** The VR view starts in gyroscope mode when the phone has one. */
    public static boolean isGyroTouchEnabled(Context context) {
        return isGyroSupported(context);
    }

    public static void openWifiSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // NEW_TASK lets a context that is not an activity start the screen. NO_USER_ACTION keeps
        // the screen being left from getting its user-leave-hint callback.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(intent);
    }
}
