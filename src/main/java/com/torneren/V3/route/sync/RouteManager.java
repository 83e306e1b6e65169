/*
 * Queues route uploads as a JSON array in the private route_sync preferences and sends them to the
 * server. addTrack and addTrip append an item stamped with the connected dashcam's uid and name,
 * under LOCK. sync runs upload on one background thread, and upload is synchronized, so a direct
 * call and a background one never overlap. upload sends each item, keeps the unreachable and 401
 * ones, adds the items queued meanwhile and writes the rest back. A sent track's file is deleted,
 * and its device id becomes the route tab's device.
 */
package com.torneren.V3.route.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meltelin.un.tool.util.CCGlobal;
import com.torneren.V3.TornerenApplication;
import com.torneren.V3.model.DeviceEntity;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.provider.dao.DevicesDao;
import com.torneren.V3.route.DriveRoutePrefs;
import com.torneren.V3.route.RouteApi;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.Logger;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps what goes to the cloud's route store until it is sent: track files read from the dashcam
 * and the trip names it reports (each with the dashcam's uid and name). sync() sends them in the
 * background while a user is signed in; what fails stays for the next sync (at start, on a
 * network change, after a track is read).
 */
public class RouteManager {
    private static final String PREFS = "route_sync";
    private static final String KEY_PENDING = "pending";

    /** The server's code for a request without a valid login: the item is kept for later. */
    private static final int NOT_LOGGED_IN = 401;

    /** True while an upload runs. */
    public static volatile boolean isSyncing;

    /**
     * Guards the read-modify-write of the pending array, which addPending and the end of upload
     * share; without it, an item added during an upload could be overwritten.
     */
    private static final Object LOCK = new Object();
    private static RouteManager instance;

    /**
     * Not final: getInstance replaces it with the latest application context.
     */
    private Context context;
    /**
     * One thread, so background syncs run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private RouteManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RouteManager getInstance(Context context) {
        if (instance == null) {
            instance = new RouteManager(context);
        } else {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public static RouteManager getInstance() {
        return getInstance(TornerenApplication.getAppContext());
    }

    /** Where the track files read from the dashcam wait for upload. */
    public File getTrackDir() {
        // Uses CCGlobal.MAIN_DIR when it is set, else the app's files dir; the folder is created
        // on each call.
        File dir = TextUtils.isEmpty(CCGlobal.MAIN_DIR) ? new File(context.getFilesDir(), "route")
                : new File(CCGlobal.MAIN_DIR, "route");
        dir.mkdirs();
        return dir;
    }

    /** A trip the connected dashcam reported (its start, s, and its name). */
    public void addTrip(long tripId, String name) {
        JSONObject item = deviceItem("trip");
        item.put("trip_id", tripId);
        item.put("name", name);
        addPending(item);
    }

    /** A track file read from the connected dashcam. */
    public void addTrack(File file) {
        JSONObject item = deviceItem("track");
        // Only the path is queued, so the file must stay in place until upload sends it.
        item.put("path", file.getAbsolutePath());
        addPending(item);
    }

    /** Sends what is pending in the background. */
    public void sync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
    }

    /**
     * Sends what is pending now (call it off the main thread). What the server refuses is dropped;
     * what can't reach it (or needs a login) stays. True when all went through.
     */
    public synchronized boolean upload() {
        // When signed out, nothing is sent and the queue is left as it is, so the items wait for a
        // login; isSyncing is not set.
        if (!UserSession.isLogin(context)) {
            return false;
        }
        isSyncing = true;
        try {
            // A snapshot of the queue: items appended later lie past its end.
            JSONArray pending = getPending();
            JSONArray left = new JSONArray();
            boolean rejected = false;
            for (int i = 0; i < pending.size(); i++) {
                JSONObject item = pending.getJSONObject(i);
                HttpResult result = send(item);
                // Unreachable or 401: the item is kept for the next sync. Any other reply counts
                // as handled and is dropped, but a non-zero code makes the call return false.
                if (result == null || result.getCode() == NOT_LOGGED_IN) {
                    left.add(item);
                } else {
                    rejected |= result.getCode() != 0;
                }
            }
            // Items added while this ran are kept as well.
            synchronized (LOCK) {
                // This relies on items only ever being appended, so those past the snapshot's size
                // are new. E.g. 3 pending at the start, 5 now and 1 left: 1 + 2 items are saved.
                JSONArray now = getPending();
                for (int i = pending.size(); i < now.size(); i++) {
                    left.add(now.get(i));
                }
                savePending(left);
            }
            // E.g. with 4 items: all code 0 gives true; one code 500 is dropped but gives false;
            // one unreachable item is kept and gives false.
            return left.isEmpty() && !rejected;
        } finally {
            // Cleared in finally so an exception can't leave isSyncing set.
            isSyncing = false;
        }
    }

    /** The server's reply; null when it could not be reached. */
    private HttpResult send(JSONObject item) {
        String uid = item.getString("uid");
        HttpResult result;
        if ("track".equals(item.getString("type"))) {
            File file = new File(item.getString("path"));
            if (!file.isFile()) {
                // A track file that no longer exists counts as sent with code 0, so its item is
                // dropped.
                return new HttpResult(0, null, null);
            }
            result = RouteApi.uploadTrack(uid, item.getString("mark"), file);
            // Any reply except 401 deletes the file, even a refusal. The item is dropped as well,
            // so no queued item points at a deleted file.
            if (result != null && result.getCode() != NOT_LOGGED_IN) {
                file.delete();
            }
            if (result != null && result.getCode() == 0 && result.getData() != null) {
                // getIntValue gives 0 when device_id is absent, and that 0 is then saved as the
                // device.
                saveDevice(JSON.parseObject(result.getData()).getIntValue("device_id"), item.getString("mark"));
            }
        } else {
            result = RouteApi.uploadTrip(uid, item.getLongValue("trip_id"), item.getString("name"));
        }
        Logger.debug("route sync " + item + " -> " + result);
        return result;
    }

    /** The synced dashcam becomes the route tab's device, and joins its list when it is new. */
    private void saveDevice(int deviceId, String mark) {
        DeviceEntity device = new DeviceEntity();
        device.setDevice_id(deviceId);
        device.setMark(mark);
        DriveRoutePrefs.saveDevice(context, device);
        DevicesDao dao = new DevicesDao(context);
        // Only an id not yet stored is added, by rewriting the whole list with the new device
        // appended.
        if (!dao.exists(deviceId)) {
            List<DeviceEntity> devices = dao.queryAll();
            devices.add(device);
            dao.saveAll(devices);
        }
    }

    private JSONObject deviceItem(String type) {
        // true keeps the insertion order, so the stored JSON lists type first.
        JSONObject item = new JSONObject(true);
        item.put("type", type);
        // With no connected device, the item has no uid or mark but is still queued.
        if (CCGlobal.device != null) {
            item.put("uid", CCGlobal.device.getUid());
            String mark = CCGlobal.device.getProduct_vsn();
            // getProduct_vsn is used when it is not empty; otherwise getName is used.
            item.put("mark", TextUtils.isEmpty(mark) ? CCGlobal.device.getName() : mark);
        }
        return item;
    }

    private void addPending(JSONObject item) {
        synchronized (LOCK) {
            JSONArray pending = getPending();
            pending.add(item);
            savePending(pending);
        }
    }

    private JSONArray getPending() {
        String json = prefs().getString(KEY_PENDING, null);
        try {
            // Missing, empty or unparsable data all read as an empty queue.
            JSONArray array = TextUtils.isEmpty(json) ? null : JSON.parseArray(json);
            return array == null ? new JSONArray() : array;
        } catch (RuntimeException e) {
            return new JSONArray();
        }
    }

    private void savePending(JSONArray pending) {
        // commit, unlike apply, finishes the disk write before it returns, so the queue is stored
        // by the time the calling method ends.
        prefs().edit().putString(KEY_PENDING, pending.toJSONString()).commit();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
