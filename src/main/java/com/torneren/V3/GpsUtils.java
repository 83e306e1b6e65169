/*
 * Writes the last connected device's identifiers, Wi-Fi details and valid data index into one
 * private preferences file. It also reads a GPS tips mode kept per product under a key built from
 * the product's VSN. Each call opens the file by name and saves with apply.
 */
package com.torneren.V3;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored facts about the last connected dashcam (product ids, its Wi-Fi, the index of its valid
 * GPS/trip data) and the GPS tips mode per product.
 */
public class GpsUtils {
    private static final String PREFS = "gps_utils";
    /** GPS tips shown unless the product says otherwise. */
    private static final int DEFAULT_GPS_TIPS_MODE = 1;

    /**
     * Every method goes through this same file, so keys must stay unique across the class.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveProductInfo(Context context, String sn, String wifiMac, String cpuId,
                                       String vsn, String otaVersion) {
        // All five values are written in one edit, so they are stored together; a null value
        // removes its key.
        prefs(context).edit()
                .putString("product_sn", sn)
                .putString("product_wifimac", wifiMac)
                .putString("product_cpuid", cpuId)
                .putString("product_vsn", vsn)
                .putString("ota_version", otaVersion)
                .apply();
    }

    public static void saveWifiSsid(Context context, String ssid) {
        prefs(context).edit().putString("wifi_ssid", ssid).apply();
    }

    public static void saveWifiPsd(Context context, String psd) {
        prefs(context).edit().putString("wifi_psd", psd).apply();
    }

    public static void saveValidDataIndex(Context context, long index) {
        prefs(context).edit().putLong("valid_data_index", index).apply();
    }

    /** The GPS tips mode stored for this product (by its VSN), else the default. */
    public static int getGpsTipsMode(Context context, String productVsn) {
        // Keyed by VSN: VSN "A1" reads gps_tips_mode_A1, and a null VSN gives gps_tips_mode_null.
        // No method here writes these keys, so the default 1 holds unless one is stored elsewhere.
        return prefs(context).getInt("gps_tips_mode_" + productVsn, DEFAULT_GPS_TIPS_MODE);
    }
}
