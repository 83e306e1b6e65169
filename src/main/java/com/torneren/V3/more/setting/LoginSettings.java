/*
 * Holds app-wide settings in static state. init must run first because every preference access and
 * the login check use appContext. load reads the stored last version into memory so that update
 * writes only on a change. The cache methods walk three folders with one recursive helper, either
 * summing sizes or deleting files, and can skip unfinished downloads.
 */
package com.torneren.V3.more.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltelin.un.tool.util.CCGlobal;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torneren.V3.common.AppStatusManager;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.user.account.UserApi;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.DownloadExecutor;
import com.torneren.V3.util.FileNameUtil;
import com.torneren.V3.util.ScreenUtils;

import java.io.File;

/**
 * The settings of the app's use: the signed-in user's info kept current, the version last run,
 * and the cache (cache folder, device thumbnails, image cache).
 */
public class LoginSettings {
    private static final String PREFS = "login_settings";
    /**
     * Null until init is called; prefs() and refresh depend on it.
     */
    private static Context appContext;
    /**
     * In-memory copy of the stored version. Without load it stays 0, so the first update always
     * writes.
     */
    private static int lastVersionCode;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Reads the stored settings. */
    public static void load() {
        lastVersionCode = prefs().getInt("version_code", 0);
    }

    /** Fetches the signed-in user's info in the background and stores it. */
    public static void refresh() {
        // A signed-out user triggers no request at all.
        if (!UserSession.isLogin(appContext)) {
            return;
        }
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpResult result = UserApi.fetchUserInfo();
                // The user info is stored only on code 0; a failed request leaves the stored info
                // untouched.
                if (result != null && result.getCode() == 0) {
                    UserSession.saveUserInfo(appContext, result.getData());
                }
            }
        });
    }

    /** Logs the signed-in user out: the stored session is removed. */
    public static void logout(Context context) {
        UserSession.clear(context);
        // After the session is cleared, the app-wide status is refreshed so screens see the
        // signed-out state.
        AppStatusManager.getInstance().refresh();
    }

    /** Records the running version as the last one run. */
    public static void update(Context context) {
        int versionCode = ScreenUtils.getVersionCode(context);
        // For example, a stored 12 and a running 13 store 13; an equal value skips the preference
        // write.
        if (versionCode != lastVersionCode) {
            lastVersionCode = versionCode;
            prefs().edit().putInt("version_code", versionCode).apply();
        }
    }

    private static File[] cacheDirs() {
        // The three roots are the app cache, the device thumbnails and the image loader's disk
        // cache; a root that does not exist counts 0.
        return new File[]{new File(CCGlobal.CACHE_DIR), new File(CCGlobal.THUMB_DIR),
                ImageLoader.getInstance().getDiskCache().getDirectory()};
    }

    /** The cache size as text; while downloading, unfinished downloads (…DLTMP) are left out. */
    public static String getCacheSize(boolean isDownloading) {
        long size = 0;
        for (File dir : cacheDirs()) {
            // With delete set to false, walk only sums the file sizes.
            size += walk(dir, isDownloading, false);
        }
        return FileNameUtil.formatFileSize(size);
    }

    /** Deletes the cache; while downloading, unfinished downloads (…DLTMP) are kept. */
    public static void clearCache(boolean isDownloading) {
        for (File dir : cacheDirs()) {
            walk(dir, isDownloading, true);
        }
        // Clears the image loader's in-memory cache too, so images deleted from disk are not still
        // shown from memory.
        ImageLoader.getInstance().clearMemoryCache();
    }

    /**
     * Depth-first walk that returns the bytes of the files it visits. Only files are deleted;
     * folders remain. A folder that cannot be listed counts 0, and skipped unfinished downloads
     * are neither counted nor removed, so the size shown matches what clearing would free.
     */
    private static long walk(File file, boolean keepUnfinished, boolean delete) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isDirectory()) {
            long size = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    size += walk(child, keepUnfinished, delete);
                }
            }
            return size;
        }
        if (keepUnfinished && file.getName().endsWith("DLTMP")) {
            return 0;
        }
        // The length is read before deleting, so the total is the space freed; the result of
        // delete is not checked.
        long size = file.length();
        if (delete) {
            file.delete();
        }
        return size;
    }
}
