/*
 * Writes the manufacturer, OTA version and build time into the private preferences file named by
 * PREFS, under fixed keys, replacing earlier values. A reader must use the same file and the keys
 * manufacturer, ota_version and build_time.
 */
package com.torneren.V3.more.update;

import android.content.Context;

/**
 * Keeps the version facts of the connected device that the firmware update check sends to the
 * server (manufacturer, OTA version, build time); the GPS data and OBD versions and the product
 * VSN are not read by anything.
 */
public class UpdateManager {
    public static final String PREFS = "update_manager";

    public static void saveVersionInfo(Context context, String manufacturer, String otaVersion,
                                       String buildTime, int gpsDataVersion, String obdVersion,
                                       String productVsn) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new values.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("manufacturer", manufacturer)
                .putString("ota_version", otaVersion)
                .putString("build_time", buildTime)
                .apply();
    }
}
