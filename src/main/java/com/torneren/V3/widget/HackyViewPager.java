/*
 * Wraps ViewPager's touch handling so a page's own gestures cannot crash it and so paging can be
 * frozen. Both touch entry points check the shared locked flag first and then defer to ViewPager,
 * turning its IllegalArgumentException into an unhandled event.
 */
package com.torneren.V3.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager for zoomable pages: a multi-touch gesture that the pager sees half of makes it throw
 * IllegalArgumentException, which is dropped here. setLocked(true) stops paging by touch.
 */
public class HackyViewPager extends ViewPager {

    /**
     * Starts false, so a new pager pages normally until setLocked(true) is called.
     */
    private boolean locked;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting leaves every touch with the page under the finger, such as a zoomable
        // image.
        if (locked) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false means the pager does not consume the gesture and later events in it go
        // elsewhere.
        if (locked) {
            return false;
        }
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
