/*
 * STAND-IN for ScrollableLayout (com.github.w446108264:ScrollableLayout, not served): a vertical
 * layout whose first child (the header) scrolls away before the current tab's content scrolls,
 * and comes back when the content is at its top. The last child gets the layout's full height.
 */
package com.scrollablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class ScrollableLayout extends LinearLayout {

    private final ScrollableHelper helper = new ScrollableHelper();
    private final int touchSlop;
    private float lastY;
    private boolean dragging;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ScrollableHelper getHelper() {
        return helper;
    }

    private int getMaxScroll() {
        return getChildCount() > 1 ? getChildAt(0).getMeasuredHeight() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        if (count > 0) {
            // The content below the headers fills the whole height once the headers are scrolled away.
            View last = getChildAt(count - 1);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            for (int i = 1; i < count - 1; i++) {
                height -= getChildAt(i).getMeasuredHeight();
            }
            measureChild(last, widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY));
            int total = 0;
            for (int i = 0; i < count; i++) {
                total += getChildAt(i).getMeasuredHeight();
            }
            setMeasuredDimension(getMeasuredWidth(), Math.max(getMeasuredHeight(), total));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                if (Math.abs(dy) > touchSlop && canTake(dy)) {
                    dragging = true;
                    lastY = ev.getY();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && dragging) {
            float dy = ev.getY() - lastY;
            lastY = ev.getY();
            scrollTo(0, Math.max(0, Math.min(getMaxScroll(), getScrollY() - (int) dy)));
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        return true;
    }

    /** Up (dy < 0) while the header shows, or down while the content is at its top and the header hidden. */
    private boolean canTake(float dy) {
        if (dy < 0) {
            return getScrollY() < getMaxScroll();
        }
        return getScrollY() > 0 && helper.isTop();
    }
}
