/*
 * Turns the build profile's app type number into a string for sending with posts; profile 1, for
 * example, gives "1".
 */
package com.torneren.V3;

import android.content.Context;

/**
 * Facts about this app sent along with posts.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** The product this build is for (the build profile's app type). */
    public static String getProductType(Context context) {
        return String.valueOf(AppSession.getAppType());
    }
}
