/*
 * Checks for newer versions on a background executor and delivers each result to the current
 * listener on the main thread. The app check (type 1) always sends a request. The device check
 * (type 2) reads the last device's manufacturer and version from UpdateManager's preferences and
 * does nothing when they are absent. Both produce a FacturerVersionEntity whose updateInfo is null
 * when there is nothing new or the request failed.
 */
package com.torneren.V3.more.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torneren.V3.DeviceSettings;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.model.UpdateInfoEntity;
import com.torneren.V3.provider.dao.entity.FacturerVersionEntity;
import com.torneren.V3.util.DownloadExecutor;
import com.torneren.V3.util.ScreenUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 版本检查：先检查App（type 1），再检查上次连接的设备固件（type 2）
 */
public class UpdateChecker {

    public interface UpdateCheckListener {
        void onVersionChecked(FacturerVersionEntity versionEntity);
    }

    /**
     * A single instance holds only the application context, so no activity is kept alive by it.
     */
    private static UpdateChecker instance;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is set from the caller's thread and read on the main thread at delivery
     * time.
     */
    private volatile UpdateCheckListener listener;

    private UpdateChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UpdateChecker getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateChecker(context);
        }
        return instance;
    }

    public void setUpdateCheckListener(UpdateCheckListener listener) {
        this.listener = listener;
    }

    /** 检查App版本 */
    public void check() {
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "1");
                params.put("version_code", String.valueOf(ScreenUtils.getVersionCode(context)));
                UpdateInfoEntity info = request(params);
                // The result is stored as returned, including null when the check failed or found
                // nothing.
                DeviceSettings.saveUpdateInfo(context, info);
                FacturerVersionEntity entity = new FacturerVersionEntity();
                entity.setType(1);
                // The version shown is the version name, while the request sends the numeric
                // version code.
                entity.setVersion(ScreenUtils.getVersionName(context));
                entity.setUpdateInfo(info);
                deliver(entity);
            }
        });
    }

    /** 继续检查上次连接的设备的固件版本；没有新固件时 updateInfo 为 null */
    public void continueCheck(boolean fromUser) {
        SharedPreferences prefs = context.getSharedPreferences(UpdateManager.PREFS, Context.MODE_PRIVATE);
        final String manufacturer = prefs.getString("manufacturer", null);
        final String otaVersion = prefs.getString("ota_version", null);
        final String buildTime = prefs.getString("build_time", null);
        // Needs a non-empty manufacturer and an OTA version with a '-' after its first character;
        // otherwise it returns without any callback.
        if (TextUtils.isEmpty(manufacturer) || otaVersion == null || otaVersion.lastIndexOf('-') <= 0) {
            return;
        }
        // The split is at the last '-': "A-B-1.0" gives model "A-B" and version "1.0".
        final int split = otaVersion.lastIndexOf('-');
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FacturerVersionEntity entity = new FacturerVersionEntity();
                entity.setType(2);
                entity.setManufacturer(manufacturer);
                entity.setModel(otaVersion.substring(0, split));
                entity.setVersion(otaVersion.substring(split + 1));
                entity.setBuildtime(buildTime);
                Map<String, String> params = new HashMap<>();
                params.put("type", "2");
                params.put("manufacturer", manufacturer);
                params.put("model", entity.getModel());
                params.put("version", entity.getVersion());
                // The reply is stored on the entity; null means no new firmware was found or the
                // request failed.
                entity.setUpdateInfo(request(params));
                deliver(entity);
            }
        });
    }

    private UpdateInfoEntity request(Map<String, String> params) {
        HttpResult result = ApiClient.get("/version/check", params);
        // Any failed or empty reply gives null, so callers see no update.
        if (result == null || result.getCode() != 0 || TextUtils.isEmpty(result.getData())) {
            return null;
        }
        return JSON.parseObject(result.getData(), UpdateInfoEntity.class);
    }

    private void deliver(final FacturerVersionEntity entity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read once, when the result arrives; a listener that was cleared
                // before then gets nothing.
                UpdateCheckListener l = listener;
                if (l != null) {
                    l.onVersionChecked(entity);
                }
            }
        });
    }
}
