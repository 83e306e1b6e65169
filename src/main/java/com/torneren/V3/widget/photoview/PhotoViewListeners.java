/*
 * Holds the callback interface that PhotoView calls on a confirmed single tap.
 */
package com.torneren.V3.widget.photoview;

import android.view.View;

public class PhotoViewListeners {

    /**
     * A single tap on the view. x and y are the tap's place in the view, as fractions of its width
     * and height (0..1).
     */
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }
}
