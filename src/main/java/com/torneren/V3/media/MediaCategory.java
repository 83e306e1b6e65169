/*
 * Maps the category numbers to titles, dashcam folders and phone folders, and tells media files
 * from other files. CATEGORIES and FOLDERS are parallel arrays, so index i of one belongs to index
 * i of the other. ALL has no folder of its own: it lists everything and falls back to video
 * wherever one folder is needed.
 */
package com.torneren.V3.media;

import com.torneren.V3.R;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The media categories (the value of MediaFileListActivity.EXTRA_CATEGORY). On the dashcam a
 * file's category is the folder it lies in (DCIM/Movie, Photo, Emr for SOS, Short for highlights);
 * on the phone it is the CCGlobal folder a download of that category goes to.
 */
public final class MediaCategory {
    public static final int ALL = 0;
    public static final int VIDEO = 1;
    public static final int PHOTO = 2;
    public static final int SOS = 3;
    public static final int WONDERFUL = 4;

    /**
     * Order matters: it pairs with FOLDERS and sets the order of the phone folders for ALL.
     */
    static final int[] CATEGORIES = {VIDEO, PHOTO, SOS, WONDERFUL};
    /** the dashcam's folder of each category (as CATEGORIES) */
    private static final String[] FOLDERS = {"/movie/", "/photo/", "/emr/", "/short/"};

    private MediaCategory() {
    }

    /**
     * Returns a string resource id; ALL and any unknown number get the "all" title.
     */
    public static int titleOf(int category) {
        switch (category) {
            case VIDEO:
                return R.string.torneren_media_video;
            case PHOTO:
                return R.string.torneren_media_photo;
            case SOS:
                return R.string.torneren_media_sos;
            case WONDERFUL:
                return R.string.torneren_media_wonderful;
            default:
                return R.string.torneren_media_all;
        }
    }

    /**
     * The category of a dashcam path, from its folder; a path in no known folder counts as video.
     */
    public static int ofDevicePath(String path) {
        // Lower-cased so folder case does not matter, e.g. "/DCIM/Photo/a.jpg" matches "/photo/";
        // a null path becomes "" and ends as VIDEO.
        String lower = path == null ? "" : path.toLowerCase(Locale.US);
        // The first folder found wins, in CATEGORIES order.
        for (int i = 0; i < FOLDERS.length; i++) {
            if (lower.contains(FOLDERS[i])) {
                return CATEGORIES[i];
            }
        }
        return VIDEO;
    }

    /**
     * The phone folder of one category.
     */
    public static String localDir(int category) {
        // VIDEO, ALL and any unknown number all fall to the video folder.
        switch (category) {
            case PHOTO:
                return CCGlobal.PHOTO_DIR;
            case SOS:
                return CCGlobal.SOS_DIR;
            case WONDERFUL:
                return CCGlobal.WONDERFUL_DIR;
            default:
                return CCGlobal.VIDEO_DIR;
        }
    }

    /**
     * The phone folders listed for a category: ALL takes every category's folder and the general
     * download folder.
     */
    public static List<String> localDirs(int category) {
        List<String> dirs = new ArrayList<>();
        if (category == ALL) {
            for (int c : CATEGORIES) {
                dirs.add(localDir(c));
            }
            // The general download folder is only listed for ALL, after the four category folders.
            dirs.add(CCGlobal.DOWNLOAD_DIR);
        } else {
            dirs.add(localDir(category));
        }
        return dirs;
    }

    /**
     * Photos and videos only; unfinished downloads ("_DLTMP") and other files are not media.
     */
    public static boolean isMediaFile(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        // Directories are never media; a name is accepted only when it ends in one of these
        // extensions, so any temporary name with a different ending is left out.
        return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg")
                || name.endsWith(".png") || name.endsWith(".mp4") || name.endsWith(".mov")
                || name.endsWith(".ts") || name.endsWith(".avi"));
    }
}
