/*
 * Static answers about the running build, read from the ProductConfig profile on every call. Two
 * checks also consult stored state: the last device's SDV flag and the user session.
 */
package com.torneren.V3;

import android.content.Context;

import com.torneren.V3.more.setting.options.RecordQualityOptions;
import com.torneren.V3.user.account.UserSession;

/**
 * What this build is, from ProductConfig's profile (ScreenUtils.getProductVariant picks it) and the
 * last connected device.
 */
public class AppSession {

    private static ProductConfig config() {
        // Fetched per call through the application context, so callers need no setup of their own.
        return ProductConfig.getInstance(TornerenApplication.getContext());
    }

    /** The profile number (1 domestic ... 10 no audio); share targets are chosen by it. */
    public static int getAppType() {
        return config().variantId;
    }

    public static String getAppName() {
        return config().appName;
    }

    /** The folder under the storage root that holds the app's files. */
    public static String getAppFolderName(Context context) {
        // Unlike the other getters, it looks up the profile through the caller's context.
        return ProductConfig.getInstance(context).storageFolderName;
    }

    /** True for an SDV build, or when the last connected device was an SDV one. */
    public static boolean isSdvDevice() {
        // Either condition is enough, so a non-SDV build still answers true after an SDV device
        // was connected.
        return config().isSdvVariant || RecordQualityOptions.isLastDeviceSdv(TornerenApplication.getContext());
    }

    /** A user is signed in. */
    public static boolean isLogin() {
        return UserSession.isLogin(TornerenApplication.getContext());
    }

    /** Car details belong to car builds; motorbike builds have none. */
    public static boolean isCarEnabled() {
        return !config().hasMotor;
    }
}
