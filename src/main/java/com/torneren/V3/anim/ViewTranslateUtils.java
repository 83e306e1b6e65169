/*
 * Sets a view's horizontal offset. The offset is absolute, so two calls with 50 leave it at 50,
 * and null views are ignored.
 */
package com.torneren.V3.anim;

import android.view.View;

/** Horizontal shifting of views, used to pan the wide portrait video and keep its controls in place. */
public class ViewTranslateUtils {

    private ViewTranslateUtils() {
    }

    /** Moves the view sideways by the given pixels from its laid-out place (0 puts it back). */
    public static void translate(View view, float px) {
        if (view != null) {
            view.setTranslationX(px);
        }
    }
}
