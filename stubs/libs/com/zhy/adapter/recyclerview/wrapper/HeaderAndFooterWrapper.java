// Stand-in for hongyang's base-rvadapter (com.zhy:base-rvadapter), which is not served from a
// Maven repository: an adapter that shows header views before the items of the adapter it wraps.
package com.zhy.adapter.recyclerview.wrapper;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows headers only. The library's wrapper also takes footer views and gives header and footer
 * rows the full span in grid layouts.
 */
public class HeaderAndFooterWrapper<T> extends WrappingAdapter {
    private static final int TYPE_HEADER_BASE = 100000;

    private final List<View> headers = new ArrayList<>();

    public HeaderAndFooterWrapper(RecyclerView.Adapter adapter) {
        super(adapter);
    }

    public void addHeaderView(View view) {
        headers.add(view);
    }

    public int getHeadersCount() {
        return headers.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size()) {
            return TYPE_HEADER_BASE + position;
        }
        return inner.getItemViewType(position - headers.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int header = viewType - TYPE_HEADER_BASE;
        if (header >= 0 && header < headers.size()) {
            return new ViewHolder(parent.getContext(), headers.get(header));
        }
        return inner.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position >= headers.size()) {
            inner.onBindViewHolder(holder, position - headers.size());
        }
    }

    @Override
    public int getItemCount() {
        return headers.size() + inner.getItemCount();
    }
}
