/*
 * Decides whether the firmware check follows a declined app update.
 */
package com.torneren.V3.common;

import android.content.Context;
import android.text.TextUtils;

import com.torneren.V3.more.update.UpdateManager;

public class VersionUtils {

    /**
     * After the app update is declined, the device firmware check follows only when a device's
     * version facts are stored (UpdateManager keeps them when a device's config arrives).
     */
    public static boolean shouldContinueCheck(Context context) {
        // A missing (null) or an empty ota_version both give false, so the check stops there.
        return !TextUtils.isEmpty(context.getSharedPreferences(UpdateManager.PREFS, Context.MODE_PRIVATE)
                .getString("ota_version", null));
    }
}
