/*
 * Describes one download together with its live state. UNDLRunnable fills in size and downloaded
 * on its own thread while other threads read getProgress.
 */
package com.meltelin.un.tool.download;

import java.io.File;

/**
 * A file to fetch over HTTP: saved as dir/name (written to dir/name_DLTMP until complete).
 * size is the expected size (0 when unknown; the server's length is used then).
 */
public class UNDLFile {
    private final String name;
    private final String url;
    private final String dir;
    /**
     * Volatile because the download thread writes size and downloaded while the listener or the UI
     * reads them.
     */
    private volatile long size;
    private volatile long downloaded;

    public UNDLFile(String name, String url, String dir) {
        this(name, url, dir, 0);
    }

    public UNDLFile(String name, String url, String dir, long size) {
        this.name = name;
        this.url = url;
        this.dir = dir;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getDir() {
        return dir;
    }

    public long getSize() {
        return size;
    }

    void setSize(long size) {
        this.size = size;
    }

    void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    /** 0 to 1. */
    public float getProgress() {
        // For example, size 200 and downloaded 50 give 0.25. A size of 0 or less gives 0, and any
        // overshoot past size is held at 1.
        return size <= 0 ? 0f : Math.min(1f, (float) downloaded / size);
    }

    public String getPath() {
        return dir + File.separator + name;
    }

    public String getTempPath() {
        // The temp file sits beside the target, so the final rename stays within the same
        // directory.
        return getPath() + "_DLTMP";
    }
}
