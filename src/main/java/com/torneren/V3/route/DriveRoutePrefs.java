/*
 * Keeps the route tab's state in the private drive_route preferences: the chosen device's id and
 * name, and the latest route's JSON. Each call opens the preferences afresh. Writes go through
 * apply(), so later reads see them at once while the disk write finishes in the background.
 */
package com.torneren.V3.route;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torneren.V3.model.DeviceEntity;
import com.torneren.V3.model.RouteInfoEntity;

/**
 * The route tab's stored state: the chosen dashcam (id and name) and the last route's JSON.
 */
public class DriveRoutePrefs {
    private static final String PREFS = "drive_route";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_MARK = "device_mark";
    private static final String KEY_ROUTE = "route_info";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The last route, or null when none is stored or it does not parse. */
    public static RouteInfoEntity getRouteInfo(Context context) {
        String json = prefs(context).getString(KEY_ROUTE, null);
        // Empty also covers the cleared state, which saveRouteInfo stores as "".
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JSON.parseObject(json, RouteInfoEntity.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** "" or null clears it. */
    public static void saveRouteInfo(Context context, String json) {
        // null is stored as "", so getRouteInfo's empty check treats null and "" the same.
        prefs(context).edit().putString(KEY_ROUTE, json == null ? "" : json).apply();
    }

    /** 0 or below: no device chosen. */
    public static int getDeviceId(Context context) {
        // -1 when nothing has been saved yet.
        return prefs(context).getInt(KEY_DEVICE_ID, -1);
    }

    public static String getDeviceMark(Context context) {
        return prefs(context).getString(KEY_DEVICE_MARK, "");
    }

    public static void saveDevice(Context context, DeviceEntity device) {
        // The id and the name are written in one edit, so they change together.
        prefs(context).edit().putInt(KEY_DEVICE_ID, device.getDevice_id())
                .putString(KEY_DEVICE_MARK, device.getMark()).apply();
    }
}
