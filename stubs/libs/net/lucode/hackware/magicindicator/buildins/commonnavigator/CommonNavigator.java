/*
 * Stand-in for MagicIndicator's CommonNavigator: a horizontally scrolling row of the adapter's
 * titles with its indicator drawn over them. Selecting a page marks that title (and deselects the
 * others) and scrolls it to the middle; the left and right paddings let the end titles get there.
 * Skim-over is ignored (the row has no pager to follow).
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

public class CommonNavigator extends FrameLayout {
    private final HorizontalScrollView scrollView;
    private final FrameLayout content;
    private final LinearLayout titleContainer;
    private IPagerIndicator indicator;
    private CommonNavigatorAdapter adapter;
    private int leftPadding;
    private int rightPadding;
    private int selectedIndex = -1;

    public CommonNavigator(Context context) {
        super(context);
        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setFillViewport(true);
        content = new FrameLayout(context);
        titleContainer = new LinearLayout(context);
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        titleContainer.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(titleContainer, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        scrollView.addView(content, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The body is empty, so the flag changes nothing. In the library it governs how titles between
     * the old and new page react while the pager scrolls past them.
     */
    public void setSkimOver(boolean skimOver) {
    }

    public void setLeftPadding(int leftPadding) {
        this.leftPadding = leftPadding;
        titleContainer.setPadding(leftPadding, 0, rightPadding, 0);
    }

    public void setRightPadding(int rightPadding) {
        this.rightPadding = rightPadding;
        titleContainer.setPadding(leftPadding, 0, rightPadding, 0);
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        this.adapter = adapter;
        titleContainer.removeAllViews();
        if (indicator != null) {
            content.removeView((View) indicator);
            indicator = null;
        }
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            IPagerTitleView title = adapter.getTitleView(getContext(), i);
            title.onDeselected(i, adapter.getCount());
            titleContainer.addView((View) title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        indicator = adapter.getIndicator(getContext());
        if (indicator != null) {
            content.addView((View) indicator, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Only the indicator hears the scroll. The library's navigator also passes it to its titles as
     * onEnter and onLeave and can scroll the row along with the pager.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (indicator != null) {
            indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    public void onPageSelected(int position) {
        if (adapter == null || position < 0 || position >= titleContainer.getChildCount()) {
            return;
        }
        selectedIndex = position;
        int count = titleContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            IPagerTitleView title = (IPagerTitleView) titleContainer.getChildAt(i);
            if (i == position) {
                title.onSelected(i, count);
            } else {
                title.onDeselected(i, count);
            }
        }
        if (indicator != null) {
            indicator.onPageSelected(position);
        }
        scrollToSelected();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (indicator != null) {
            List<Rect> bounds = new ArrayList<>();
            for (int i = 0; i < titleContainer.getChildCount(); i++) {
                View child = titleContainer.getChildAt(i);
                bounds.add(new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
            }
            indicator.onPositionDataProvide(bounds);
        }
        if (changed) {
            scrollToSelected();
        }
    }

    private void scrollToSelected() {
        if (selectedIndex < 0 || selectedIndex >= titleContainer.getChildCount()) {
            return;
        }
        View child = titleContainer.getChildAt(selectedIndex);
        int x = child.getLeft() + child.getWidth() / 2 - scrollView.getWidth() / 2;
        scrollView.scrollTo(Math.max(0, x), 0);
    }
}
