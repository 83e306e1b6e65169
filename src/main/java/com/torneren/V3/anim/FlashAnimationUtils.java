/*
 * Makes views blink with an endless alpha animation and remembers each blinking view through a
 * weak reference, so the list never keeps a discarded view alive. startFlashing adds a view at
 * most once. resetAll later restarts every view that still has an animation and removes the rest
 * from the list.
 */
package com.torneren.V3.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Blinking of small indicators (the recording dot). Every view made to blink is remembered so
 * that resetAll, called when the screen turns, can start their blinking over on the new layout.
 */
public class FlashAnimationUtils {

    private static final List<WeakReference<View>> flashingViews = new ArrayList<>();

    private FlashAnimationUtils() {
    }

    /** Makes the view fade out and in again, endlessly, until its animation is cleared. */
    public static void startFlashing(View view) {
        if (view == null) return;
        view.clearAnimation();
        view.startAnimation(createFlash());
        // Compares by identity, so restarting the same view does not add a second entry.
        for (WeakReference<View> ref : flashingViews) {
            if (ref.get() == view) return;
        }
        flashingViews.add(new WeakReference<>(view));
    }

    /**
     * Restarts the blinking of the remembered views that still blink and forgets the views whose
     * animation was cleared in the meantime.
     */
    public static void resetAll() {
        Iterator<WeakReference<View>> it = flashingViews.iterator();
        while (it.hasNext()) {
            View view = it.next().get();
            // A view that was collected, or whose animation was cleared, no longer blinks and is
            // removed here.
            if (view == null || view.getAnimation() == null) {
                it.remove();
                continue;
            }
            view.clearAnimation();
            view.startAnimation(createFlash());
        }
    }

    private static Animation createFlash() {
        AlphaAnimation flash = new AlphaAnimation(1f, 0f);
        flash.setDuration(600);
        flash.setRepeatCount(Animation.INFINITE);
        // REVERSE fades back from 0 to 1, so one full blink takes 1200 ms: 600 ms out and 600 ms
        // in.
        flash.setRepeatMode(Animation.REVERSE);
        return flash;
    }
}
