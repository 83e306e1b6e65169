package com.torneren.V3.more.update;

import android.content.Context;

/**
 * Keeps the version facts of the connected device that the firmware update check sends to the
 * server (manufacturer, OTA version, build time, GPS data and OBD versions, product VSN).
 */
public class UpdateManager {
    public static final String PREFS = "update_manager";

    public static void saveVersionInfo(Context context, String manufacturer, String otaVersion,
                                       String buildTime, int gpsDataVersion, String obdVersion,
                                       String productVsn) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("manufacturer", manufacturer)
                .putString("ota_version", otaVersion)
                .putString("build_time", buildTime)
                .putInt("gps_data_version", gpsDataVersion)
                .putString("obd_version", obdVersion)
                .putString("product_vsn", productVsn)
                .apply();
    }
}
