/*
 * Fetches dashcam files to the phone one at a time and reports on each of them. addFiles puts
 * every new file into an ordered map with progress 0 and hands a task to a single background
 * thread. That task, download, fetches the file and then its thumbnail, and finally drops the file
 * from the map. The map, the running file and its runnable are shared between that thread and
 * callers, and they are only touched while holding the queue's lock. cancelDownloads also takes
 * files out of the map, and each task checks the map before starting and after ending, so each
 * queuing of a file ends in one finished call on the main thread.
 */
package com.torneren.V3.media.down;

import android.os.Handler;
import android.os.Looper;

import com.torneren.V3.media.MediaCategory;
import com.torneren.V3.model.X1File;
import com.torneren.V3.util.FileNameUtil;
import com.meltelin.un.tool.download.UNDLFile;
import com.meltelin.un.tool.download.UNDLRunnable;
import com.meltelin.un.tool.download.UNDLRunnableListener;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The download queue: dashcam files are fetched over HTTP one after the other into the phone
 * folder of their category (a video's thumbnail goes with it into the local thumbnail folder).
 * Listeners hear of progress and of each end on the main thread.
 */
public class DownloadQueue {

    /**
     * Both callbacks run on the main thread, because they are posted through the main-looper
     * handler.
     */
    public interface DownloadListener {
        /**
         * percent is the downloader's progress fraction times 100, truncated.
         */
        void onDownloadProgress(X1File file, int percent);

        /**
         * success is false for a failed or cancelled download.
         */
        void onDownloadFinished(X1File file, boolean success);
    }

    /**
     * Created by the first getInstance call and never reset, so the queue and its listeners last
     * as long as the process.
     */
    private static DownloadQueue instance;

    /** queued and running files, with their progress in percent */
    private final Map<X1File, Integer> queue = new LinkedHashMap<>();
    /**
     * Copy-on-write, so the main thread can loop over the listeners while other threads add or
     * remove them without a ConcurrentModificationException; each loop sees the list as it was
     * when the loop began.
     */
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so every listener call lands on the UI thread whichever thread
     * posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs the tasks one after another in the order addFiles submitted them, so
     * at most one file downloads at a time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The file the worker is fetching and its runnable are set and cleared under the lock in
     * download; cancelDownloads reads them to stop a running transfer. Both are null between
     * files.
     */
    private X1File current;
    private UNDLRunnable currentRunnable;

    private DownloadQueue() {
    }

    /**
     * Synchronized, so two threads calling at once cannot create two queues.
     */
    public static synchronized DownloadQueue getInstance() {
        if (instance == null) {
            instance = new DownloadQueue();
        }
        return instance;
    }

    /**
     * A listener that is already registered is ignored, so it is not called twice per event.
     */
    public void addListener(DownloadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * The phone file a dashcam file downloads to.
     */
    public static File getLocalFile(X1File file) {
        // The folder comes from the category of the file's device path, and the dashcam name is
        // kept. addFiles and download both call this, so the skip check and the success check look
        // at the same path.
        return new File(MediaCategory.localDir(MediaCategory.ofDevicePath(file.getLocation())),
                file.getName());
    }

    /**
     * Queues the files that are neither queued nor on the phone already.
     */
    public synchronized void addFiles(List<X1File> files) {
        // A null list queues nothing.
        if (files == null) {
            return;
        }
        for (final X1File file : files) {
            // Skips null entries, files already queued and files whose phone copy already exists.
            // The queued check uses X1File's equals and hashCode, so a duplicate later in the same
            // list is skipped too.
            if (file == null || queue.containsKey(file) || getLocalFile(file).exists()) {
                continue;
            }
            // The entry goes in before the task is submitted, so getProgress reports 0 and
            // cancelDownloads can drop the file while it still waits.
            queue.put(file, 0);
            // Each file gets its own task; if the file was cancelled meanwhile, the task finds it
            // missing from the map and returns at once.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(file);
                }
            });
        }
    }

    public synchronized List<X1File> getDownloadingFiles() {
        // Returns a copy in queue order, so callers can loop over it or cancel from it without
        // holding the lock.
        return new ArrayList<>(queue.keySet());
    }

    public synchronized boolean isDownloading() {
        // True from the moment a file is queued until the last file has finished or been
        // cancelled, including the thumbnail fetch after a video.
        return !queue.isEmpty();
    }

    /**
     * The progress in percent of a queued file, -1 when it is not queued.
     */
    public synchronized int getProgress(X1File file) {
        // A queued file that the worker has not reached yet reads 0.
        Integer progress = queue.get(file);
        return progress == null ? -1 : progress;
    }

    /**
     * Drops the files from the queue; the one being fetched is stopped (its partial file goes).
     */
    public void cancelDownloads(List<X1File> files) {
        // Files are gathered under the lock, but listeners are told only after it is released.
        List<X1File> dropped = new ArrayList<>();
        synchronized (this) {
            for (X1File file : files) {
                // Only files still in the map count; unknown or already finished files are skipped
                // without a callback.
                if (queue.remove(file) != null) {
                    dropped.add(file);
                    // Only the transfer in flight has a runnable to stop. Waiting files just leave
                    // the map, and their tasks return early.
                    if (file.equals(current) && currentRunnable != null) {
                        currentRunnable.cancelDownload();
                    }
                }
            }
        }
        // These are reported as failed. download will not report them again, because it finds them
        // gone from the map.
        for (X1File file : dropped) {
            notifyFinished(file, false);
        }
    }

    /**
     * Stops the running download and empties the queue.
     */
    public void stopDownload() {
        // Works on a snapshot of the queue, so files added after the snapshot are left alone.
        cancelDownloads(getDownloadingFiles());
    }

    /**
     * Called when the dashcam goes away: nothing more can be fetched.
     */
    public void clear() {
        stopDownload();
    }

    /**
     * Runs on the worker thread and blocks it for the whole transfer, and this is what keeps
     * downloads one at a time.
     */
    private void download(final X1File file) {
        final UNDLRunnable runnable;
        synchronized (this) {
            // cancelDownloads has already sent this file's failed callback, so the method returns
            // without another.
            if (!queue.containsKey(file)) {
                return; // cancelled while waiting
            }
            File target = getLocalFile(file);
            // The download goes into the folder of the local path under the dashcam file's own
            // name, which is the same path getLocalFile checks afterwards.
            UNDLFile dlFile = new UNDLFile(file.getName(), file.getUrl(), target.getParent());
            runnable = new UNDLRunnable(dlFile, new UNDLRunnableListener() {
                @Override
                public void downloadRtn(int code, UNDLRunnable r) {
                    // Only progress codes are forwarded. Other result codes are ignored, because
                    // the outcome is judged afterwards from the file on disk.
                    if (code == UNDLRunnable.DL_PROGRESS) {
                        onProgress(file, r);
                    }
                }
            });
            // These are set before the lock is released, so any cancel arriving from now on
            // reaches this runnable.
            current = file;
            currentRunnable = runnable;
        }
        // Runs on this thread outside the lock, so progress updates and cancels can take the lock
        // in the meantime.
        runnable.run();
        // Success means only that the phone file exists after the run.
        boolean success = getLocalFile(file).exists();
        // The thumbnail is fetched only after a successful download that has a thumbnail URL. Its
        // result is ignored and does not change success.
        if (success && file.getThumbUrl() != null) {
            File thumb = new File(FileNameUtil.getThumbPath(file.getName()));
            new UNDLRunnable(new UNDLFile(thumb.getName(), file.getThumbUrl(), thumb.getParent()),
                    new UNDLRunnableListener() {
                        @Override
                        public void downloadRtn(int code, UNDLRunnable r) {
                        }
                    }).run();
        }
        boolean wasQueued;
        synchronized (this) {
            current = null;
            currentRunnable = null;
            // A false result means a cancel took the file out first and already reported it, so
            // nothing more is sent.
            wasQueued = queue.remove(file) != null;
        }
        if (wasQueued) {
            notifyFinished(file, success);
        }
    }

    private void onProgress(final X1File file, UNDLRunnable r) {
        float p = r.getDlFile().getProgress();
        // Truncates rather than rounds, e.g. 0.457 gives 45.
        final int percent = (int) (p * 100);
        synchronized (this) {
            // A cancelled file must not be written back here: put would return it to the map and
            // make it look queued again.
            if (!queue.containsKey(file)) {
                return;
            }
            queue.put(file, percent);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener l : listeners) {
                    l.onDownloadProgress(file, percent);
                }
            }
        });
    }

    /**
     * Every end, whether success, failure or cancel, goes through here and reaches listeners on
     * the main thread.
     */
    private void notifyFinished(final X1File file, final boolean success) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener l : listeners) {
                    l.onDownloadFinished(file, success);
                }
            }
        });
    }
}
