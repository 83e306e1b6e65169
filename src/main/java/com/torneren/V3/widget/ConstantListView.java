/*
 * Makes a ListView measure every row and take their total height, so a ScrollView around it
 * scrolls the whole list instead of the list scrolling inside itself.
 */
package com.torneren.V3.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView as tall as all its rows, for lists inside a ScrollView.
 */
public class ConstantListView extends ListView {

    public ConstantListView(Context context) {
        super(context);
    }

    public ConstantListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the
        // largest size it can carry. With AT_MOST and that size, ListView measures all rows and
        // returns their summed height rather than clipping to the parent.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
