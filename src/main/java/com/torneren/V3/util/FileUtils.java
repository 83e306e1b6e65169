/*
 * Checks, measures and deletes files by path, and reads their extensions. It decodes images at a
 * reduced size to save memory and writes a JPEG thumbnail from a video's first frame. Every method
 * works on plain paths or Files and keeps no state between calls.
 */
package com.torneren.V3.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** File checks and decoding. */
public class FileUtils {

    public static boolean isFileExist(String path) {
        // False for null and for directories; only a regular file counts.
        return path != null && new File(path).isFile();
    }

    /** The bytes of the files at paths together. */
    public static long totalLength(Iterable<String> paths) {
        long total = 0;
        for (String path : paths) {
            // A missing file adds 0, because File.length gives 0 for it.
            total += new File(path).length();
        }
        return total;
    }

    /** The extension of path without the dot; "" when it has none. */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        // Only the last path part is searched, so a dot in a directory name doesn't count:
        // "a/b.c/d" gives "".
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The image at path, subsampled to about width x height; null when it can't be read. */
    public static Bitmap decodeBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image's size into options, without decoding any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while halving again would still leave both sides at least the
        // requested size. A 4000x3000 image asked at 1000x750 goes 1, 2, 4 and decodes at
        // 1000x750.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // The second pass decodes the pixels at that sample size.
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeBitmap(File file, int width, int height) {
        return decodeBitmap(file.getAbsolutePath(), width, height);
    }

    /** Deletes the file at path; true when it is gone. */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        // A file that was never there counts as deleted.
        return !file.exists() || file.delete();
    }

    /** Writes a JPEG of the video's first frame to thumbPath; true when one was made. */
    public static boolean createVideoThumbnail(String thumbPath, String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // Time 0 asks for the frame at the start of the video.
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                return false;
            }
            File thumb = new File(thumbPath);
            // Creates the thumbnail's directory if it is missing.
            thumb.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(thumb);
            try {
                // JPEG quality is 85 out of 100.
                frame.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } finally {
                out.close();
            }
            return true;
        } catch (RuntimeException | IOException e) {
            return false;
        } finally {
            try {
                // The retriever is released on every way out of the method, whether the thumbnail
                // was made or not.
                retriever.release();
            } catch (RuntimeException | IOException ignored) {
                // Nothing to release.
            }
        }
    }
}
