/*
 * A RecyclerView that passes both constructors straight to RecyclerView; setHeaderCount accepts a
 * value and stores nothing, so its behaviour is RecyclerView's own.
 */
package com.torneren.V3.widget.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView whose adapter starts with header rows (user header, tabs).
 */
public class LoadMoreRecyclerView extends RecyclerView {

    public LoadMoreRecyclerView(Context context) {
        super(context);
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Nothing in the app asks for the count back, so it is not kept. */
    public void setHeaderCount(int headerCount) {
    }
}
