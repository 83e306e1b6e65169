/*
 * STAND-IN for ScrollableLayout's ScrollableHelper (com.github.w446108264:ScrollableLayout, not
 * served): holds the view of the current tab that the layout asks whether it is scrolled to its top.
 */
package com.scrollablelayout;

import android.view.View;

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
        return view == null || !view.canScrollVertically(-1);
    }
}
