/*
 * STAND-IN for ScrollableLayout's ScrollableHelper (com.github.w446108264:ScrollableLayout, not
 * served): holds the view of the current tab that the layout asks whether it is scrolled to its top.
 */
package com.scrollablelayout;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ScrollView;

public class ScrollableHelper {

    /** A tab whose content view scrolls inside a ScrollableLayout. */
    public interface ScrollableContainer {
        View getScrollableView();
    }

    private ScrollableContainer container;

    public void setCurrentScrollableContainer(ScrollableContainer container) {
        this.container = container;
    }

    /** The scrolling view itself as the current content (the video detail's comment list). */
    public void setCurrentScrollableContainer(final View view) {
        setCurrentScrollableContainer(new ScrollableContainer() {
            @Override
            public View getScrollableView() {
                return view;
            }
        });
    }

    /** True when the current tab's content shows its first row (or there is no content). */
    public boolean isTop() {
        View view = container == null ? null : container.getScrollableView();
        if (view == null) {
            return true;
        }
        if (view instanceof RecyclerView || view instanceof AbsListView || view instanceof ScrollView) {
            return !view.canScrollVertically(-1);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && child.canScrollVertically(-1)) {
                    return false;
                }
            }
            return true;
        }
        return !view.canScrollVertically(-1);
    }
}
