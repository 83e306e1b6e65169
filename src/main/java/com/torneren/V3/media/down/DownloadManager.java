package com.torneren.V3.media.down;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torneren.V3.model.X1File;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the list of the dashcam's media files over its HTTP server (GET FILE_LIST_PATH, a JSON
 * array of {"path","thumb","size","locked"}) and tells the registered callbacks, on the loading
 * thread, when it is ready or failed. One load runs at a time; a start() during a load is
 * answered by that load.
 */
public class DownloadManager {

    public static final String FILE_LIST_PATH = "/filelist";

    public interface DownloadCallback {
        void onFileListLoaded();

        void onFileListFailed();
    }

    private static DownloadManager instance;

    private final Map<String, DownloadCallback> callbacks = new LinkedHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private List<X1File> fileList = new ArrayList<>();
    private boolean loading;

    private DownloadManager() {
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public synchronized void register(String tag, DownloadCallback callback) {
        callbacks.put(tag, callback);
    }

    public synchronized void unregister(String tag) {
        callbacks.remove(tag);
    }

    /**
     * The list of the last load (a copy; empty before the first).
     */
    public synchronized List<X1File> getFileList() {
        return new ArrayList<>(fileList);
    }

    public synchronized void start() {
        if (loading) {
            return;
        }
        loading = true;
        final String host = CCGlobal.getDeviceHost();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<X1File> list = null;
                try {
                    if (!host.isEmpty()) {
                        list = parseFileList(host, readText(host + FILE_LIST_PATH));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<DownloadCallback> targets;
                synchronized (DownloadManager.this) {
                    loading = false;
                    if (list != null) {
                        fileList = list;
                    }
                    targets = new ArrayList<>(callbacks.values());
                }
                for (DownloadCallback callback : targets) {
                    if (list != null) {
                        callback.onFileListLoaded();
                    } else {
                        callback.onFileListFailed();
                    }
                }
            }
        });
    }

    /**
     * Device paths become X1Files whose file and thumbnail URLs are host + path.
     */
    static List<X1File> parseFileList(String host, String json) {
        JSONArray array = JSON.parseArray(json);
        List<X1File> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            String path = item.getString("path");
            if (path == null || path.isEmpty()) {
                continue;
            }
            X1File file = new X1File(path);
            file.setUrl(host + path);
            String thumb = item.getString("thumb");
            if (thumb != null && !thumb.isEmpty()) {
                file.setThumbUrl(host + thumb);
            }
            if (item.getIntValue("locked") == 1) {
                file.changeLocked();
            }
            list.add(file);
        }
        return list;
    }

    private static String readText(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("file list: HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
