/*
 * Singleton that loads the dashcam's file list and reports the result to every registered callback
 * by tag. start() sets loading under the lock, then on the main thread registers the reply
 * receiver, arms the timeout and sends the request. finishLoad runs on the main thread from the
 * reply, the timeout or a missing connection, clears loading, keeps a successful list and tells a
 * copy of the callback set. The callbacks, the list and the loading flag are shared across threads
 * behind the instance lock.
 */
package com.torneren.V3.media.down;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torneren.V3.IOCtrlReceiver;
import com.torneren.V3.TornerenApplication;
import com.torneren.V3.model.X1File;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the list of the dashcam's media files: start() asks the dashcam (41006); its reply (41007,
 * which AbsMainActivity broadcasts) becomes the file list, and the registered callbacks are told
 * on the main thread. Without a reply in LOAD_TIMEOUT_MS, or without a dashcam, the load fails.
 */
public class DownloadManager {

    static final long LOAD_TIMEOUT_MS = 10000L;

    public interface DownloadCallback {
        void onFileListLoaded();

        void onFileListFailed();
    }

    private static DownloadManager instance;

    /**
     * Keyed by tag, so registering a tag again replaces its callback; kept in registration order
     * for notifying.
     */
    private final Map<String, DownloadCallback> callbacks = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced only by a successful load; a failure keeps the previous list.
     */
    private List<X1File> fileList = new ArrayList<>();
    /**
     * Set by start and cleared by finishLoad; a reply that arrives while it is false is ignored.
     */
    private boolean loading;
    /**
     * The context the receiver is registered with, so it is registered only once per context.
     */
    private Context receiverContext;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finishLoad(null);
        }
    };

    private final IOCtrlReceiver replyReceiver = new IOCtrlReceiver() {
        @Override
        protected void onIOCtrlReturn(IOCtrlReturnMsg msg) {
            // Only file list replies count, and only while a load is open, so a reply after the
            // timeout changes nothing.
            if (msg.getIOCTRLType() == UNIOCtrlDefs.IOTYPE_GET_FILE_LIST_RESP && loading) {
                finishLoad(X1File.parseFileList(CCGlobal.getDeviceHost(), msg.getData()));
            }
        }
    };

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

    /**
     * Asks the dashcam for its files; a start during a load is answered by that load.
     */
    public void start() {
        synchronized (this) {
            // A second start while loading returns; its caller is still told, because finishLoad
            // tells every registered callback.
            if (loading) {
                return;
            }
            loading = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Without a connected dashcam the load fails at once, with no request and no
                // timeout.
                if (!CCGlobal.isDeviceConnect()) {
                    finishLoad(null);
                    return;
                }
                Context context = TornerenApplication.getContext();
                if (receiverContext != context) {
                    receiverContext = context;
                    replyReceiver.register(context);
                }
                // Armed before the request is sent, so even an immediate reply finds a timeout to
                // cancel.
                mainHandler.postDelayed(timeout, LOAD_TIMEOUT_MS);
                CCGlobal.sendIOCtrlMsgToDevs(UNIOCtrlDefs.IOTYPE_GET_FILE_LIST_REQ, 0L);
            }
        });
    }

    /**
     * Main thread. list is null for a failed load.
     */
    private void finishLoad(List<X1File> list) {
        // Whichever of reply or timeout comes first cancels the other.
        mainHandler.removeCallbacks(timeout);
        List<DownloadCallback> targets;
        synchronized (this) {
            loading = false;
            if (list != null) {
                fileList = list;
            }
            // Copied under the lock and called outside it, so a callback can unregister itself, as
            // DownloadFileFragment does, during notification.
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
}
