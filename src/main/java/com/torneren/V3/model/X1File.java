/*
 * Models one recorded media file, either from a line of the dashcam's file list or from a file on
 * the phone. parseFileList splits the device's reply into lines and fields and builds one instance
 * per line, putting the host before the video and thumbnail paths. The File constructor reads
 * size, time and a file URL from local storage. Both routes store the same shapes: location is the
 * identity used by equals and hashCode, createTime is always in milliseconds, and name drives
 * isVideo.
 */
package com.torneren.V3.model;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A media file: on the dashcam (location = its path on the TF card, url/thumbUrl = its HTTP
 * addresses) or on the phone (location = absolute path). Two files are equal when their
 * locations are.
 */
public class X1File implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String[] VIDEO_EXT = {"mp4", "mov", "ts", "avi", "3gp", "mkv"};

    private String location;
    private String name;
    private String url;
    private String thumbUrl;
    private long size;
    private long createTime;
    private boolean locked;

    /** A device file by its path on the TF card. */
    public X1File(String path) {
        this.location = path;
        // name is everything after the last '/', so "/DCIM/a.mp4" gives "a.mp4"; a path with no
        // slash gives lastIndexOf -1, so the whole path is kept.
        this.name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
    }

    /** A file on the phone. */
    public X1File(File file) {
        this(file.getAbsolutePath());
        this.size = file.length();
        this.createTime = file.lastModified();
        this.url = "file://" + file.getAbsolutePath();
        // Only non-video files reuse their own URL as thumbnail, since an image can be drawn
        // directly; a local video keeps thumbUrl null.
        if (!isVideo()) {
            this.thumbUrl = url;
        }
    }

    /**
     * Parses the device's file list (reply 41007): UTF-8 text, one file a line,
     * "path;size in bytes;creation time in epoch seconds;locked 0|1;thumbnail path" (NUL padding
     * and empty lines ignored). host is CCGlobal.getDeviceHost(), put before both paths.
     */
    public static List<X1File> parseFileList(String host, byte[] data) {
        List<X1File> files = new ArrayList<>();
        if (data == null) {
            return files;
        }
        String text = new String(data, Charset.forName("UTF-8"));
        for (String line : text.split("\n")) {
            // NUL padding is removed first so that trim can also drop a trailing carriage return,
            // which makes lines ending in CR LF parse the same way.
            line = line.replace("\0", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            // The -1 limit keeps empty trailing fields, so "a.mp4;10;;;" yields five parts and the
            // empty thumbnail field is skipped below; a field that is missing leaves size, time or
            // lock at its default.
            String[] parts = line.split(";", -1);
            X1File file = new X1File(parts[0]);
            file.setUrl(host + parts[0]);
            if (parts.length > 1) {
                file.size = parseLong(parts[1]);
            }
            if (parts.length > 2) {
                // Seconds become milliseconds to match File.lastModified in the other constructor,
                // e.g. 60 becomes 60000.
                file.createTime = parseLong(parts[2]) * 1000L;
            }
            if (parts.length > 3) {
                file.locked = "1".equals(parts[3]);
            }
            if (parts.length > 4 && !parts[4].isEmpty()) {
                file.setThumbUrl(host + parts[4]);
            }
            files.add(file);
        }
        return files;
    }

    private static long parseLong(String s) {
        try {
            // Blank or non-numeric fields fall back to 0 instead of aborting the whole list.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public long getSize() {
        return size;
    }

    /** Milliseconds since the epoch. */
    public long getCreateTime() {
        return createTime;
    }

    public boolean isLocked() {
        return locked;
    }

    public void changeLocked() {
        locked = !locked;
    }

    public boolean isVideo() {
        int dot = name.lastIndexOf('.');
        // Case is folded with Locale.US so "A.MP4" matches "mp4"; a name without a dot yields an
        // empty extension, which never matches.
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        for (String v : VIDEO_EXT) {
            if (v.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof X1File)) {
            return false;
        }
        String other = ((X1File) o).location;
        // Only location is compared, so a freshly parsed copy equals an existing entry even if its
        // size, lock or URLs differ; hashCode follows the same rule, and both accept a null
        // location.
        return location == null ? other == null : location.equals(other);
    }

    @Override
    public int hashCode() {
        return location == null ? 0 : location.hashCode();
    }
}
