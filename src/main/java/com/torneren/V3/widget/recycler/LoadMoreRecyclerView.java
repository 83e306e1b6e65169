package com.torneren.V3.widget.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView whose adapter starts with a number of header rows (user header, tabs); the
 * header count tells callers where the list's own rows begin.
 */
public class LoadMoreRecyclerView extends RecyclerView {

    private int headerCount;

    public LoadMoreRecyclerView(Context context) {
        super(context);
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
    }
}
