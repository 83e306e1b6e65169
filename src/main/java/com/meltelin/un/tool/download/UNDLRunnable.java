/*
 * Runs one HTTP download on whatever thread executes it. run reports DL_START, opens the
 * connection, and streams into the temp file while updating the UNDLFile and reporting progress.
 * It then either deletes the temp file and reports DL_CANCELLED or DL_FAILED, or renames the file
 * to its final path and reports DL_DONE. cancelDownload may be called from any thread; the loop
 * sees the flag between reads.
 */
package com.meltelin.un.tool.download;

import com.meltelin.un.tool.util.UNLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a UNDLFile over plain HTTP into its dir (created if missing), through a "_DLTMP" file
 * renamed when complete, and reports start, progress (about each percent), done, failure or
 * cancel to the listener.
 */
public class UNDLRunnable implements Runnable {
    /**
     * DL_DONE, DL_FAILED and DL_CANCELLED are final reports. DL_START and DL_PROGRESS only come
     * before one of them.
     */
    public static final int DL_DONE = 100;
    public static final int DL_FAILED = 101;
    public static final int DL_CANCELLED = 102;
    public static final int DL_START = 103;
    public static final int DL_PROGRESS = 104;
    private static final String TAG = "UNDLRunnable";

    private final UNDLFile dlFile;
    private final UNDLRunnableListener listener;
    /**
     * Volatile so that a cancel from another thread is seen by the read loop.
     */
    private volatile boolean cancelled;

    public UNDLRunnable(UNDLFile dlFile, UNDLRunnableListener listener) {
        this.dlFile = dlFile;
        this.listener = listener;
    }

    public UNDLFile getDlFile() {
        return dlFile;
    }

    public void cancelDownload() {
        cancelled = true;
    }

    @Override
    public void run() {
        report(DL_START);
        File tmp = new File(dlFile.getTempPath());
        HttpURLConnection conn = null;
        try {
            File dir = new File(dlFile.getDir());
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            conn = (HttpURLConnection) new URL(dlFile.getUrl()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            // Any status other than 200 counts as a failure and goes through the catch below,
            // which deletes the temp file.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // getContentLength gives -1 when the server sends no length; in that case the size
            // from the constructor stays in use.
            long length = conn.getContentLength();
            if (length > 0) {
                dlFile.setSize(length);
            }
            long done = 0;
            int lastPercent = -1;
            byte[] buf = new byte[8192];
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked after each read, so the chunk just read is dropped and at most one
                    // more blocking read happens after a cancel.
                    if (cancelled) {
                        break;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    dlFile.setDownloaded(done);
                    // Reports only when the whole percent changes, so a 1,000,000-byte file gives
                    // at most 101 reports rather than one per read. With the size unknown,
                    // progress stays 0 and only the first chunk reports.
                    int percent = (int) (dlFile.getProgress() * 100);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        report(DL_PROGRESS);
                    }
                }
            } finally {
                // Both streams are closed before the delete or rename below, so the temp file is
                // no longer held open.
                out.close();
                in.close();
            }
            if (cancelled) {
                tmp.delete();
                report(DL_CANCELLED);
                return;
            }
            // When the size is known, a stream that ends early without an error is caught here.
            // With an unknown size, any length is accepted.
            if (dlFile.getSize() > 0 && done < dlFile.getSize()) {
                throw new IOException("short file " + done + "/" + dlFile.getSize());
            }
            File target = new File(dlFile.getPath());
            // Removes an older file at the target so it doesn't block renameTo, whose handling of
            // an existing target depends on the platform.
            target.delete();
            if (!tmp.renameTo(target)) {
                throw new IOException("cannot rename " + tmp);
            }
            report(DL_DONE);
        } catch (IOException e) {
            UNLog.debug_print(3, TAG, dlFile.getUrl() + ": " + e.getMessage());
            tmp.delete();
            // A cancel that breaks the connection can surface as an IOException; the flag makes it
            // report as a cancel, not a failure.
            report(cancelled ? DL_CANCELLED : DL_FAILED);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Runs on the download thread. A null listener means the download runs without reports.
     */
    private void report(int code) {
        if (listener != null) {
            listener.downloadRtn(code, this);
        }
    }
}
