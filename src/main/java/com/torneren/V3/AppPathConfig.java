package com.torneren.V3;

import com.torneren.V3.model.X1File;

import java.util.List;

/**
 * Hand-off state between screens.
 */
public class AppPathConfig {

    /**
     * The files the photo viewer pages through. The opener fills it before starting
     * ShowPhotosActivity, which edits it in place (a delete removes the entry).
     */
    public static List<X1File> mediaFiles;

    /**
     * The acceleration test's screenshot (the live picture with its overlays): written by the
     * recorder screen, shown and uploaded by the result screen. Set with the app's folders.
     */
    public static String SHOT_CUT_PATH;
}
