/*
 * Callback for taps in the horizontal tag and music lists; the music hook has an empty default
 * body.
 */
package com.torneren.V3.social.adapter;

import android.view.View;

/**
 * Taps on the items of a horizontal chooser (tags, background music).
 */
public interface PlaybackControl {

    void onItemClick(View view, int position);

    /** A background track was chosen (0: none); only the music chooser tells this. */
    default void onBgMusicSelected() {
    }
}
