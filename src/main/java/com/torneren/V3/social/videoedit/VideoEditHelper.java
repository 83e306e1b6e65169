/*
 * Reads a video's length off the main thread and hands it back on the main thread. readDuration
 * resets the range bar's minimum to 0, runs VideoEditor.durationMs on DownloadExecutor, then posts
 * the result through a main-looper Handler. The listener is one static field shared by every
 * caller. It is read only when the result arrives, so whoever is set at that moment is told, and
 * with none set the result is dropped. A length of 0 or less is reported as onFileError.
 */
package com.torneren.V3.social.videoedit;

import android.os.Handler;
import android.os.Looper;

import com.torneren.V3.social.widget.VideoClipView;
import com.torneren.V3.util.DownloadExecutor;

/**
 * Reads a clip's length for the editor's range bar in the background; the listener (the one set
 * when the reading ends) hears it on the main thread, or that the file is no video.
 */
public final class VideoEditHelper {

    public interface EditListener {
        void onDurationReady(long durationMs);

        void onFileError();
    }

    /**
     * Bound to the main looper, so both callbacks run on the UI thread whichever thread called
     * readDuration.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Volatile because setEditListener may write it from any thread while the posted runnable
     * reads it on the main thread.
     */
    private static volatile EditListener listener;

    private VideoEditHelper() {
    }

    /** Sets (or with null, clears) the listener. */
    public static void setEditListener(EditListener editListener) {
        listener = editListener;
    }

    /** Reads the length of the video at path for the bar. */
    public static void readDuration(final VideoClipView clipView, final String path) {
        clipView.setMinValue(0);
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final long duration = VideoEditor.durationMs(path);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read once into a local so the null check and the call use the same
                        // listener.
                        EditListener current = listener;
                        if (current == null) {
                            return;
                        }
                        // durationMs returns 0 for anything it cannot parse as MP4. A text file,
                        // for example, gives 0 and ends in onFileError.
                        if (duration > 0) {
                            current.onDurationReady(duration);
                        } else {
                            current.onFileError();
                        }
                    }
                });
            }
        });
    }
}
