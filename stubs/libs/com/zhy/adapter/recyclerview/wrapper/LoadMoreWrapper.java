// Stand-in for hongyang's base-rvadapter (com.zhy:base-rvadapter), which is not served from a
// Maven repository: an adapter that adds a load-more view after the items of the adapter it wraps
// and asks its listener for more when that view comes into sight.
package com.zhy.adapter.recyclerview.wrapper;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zhy.adapter.recyclerview.base.ViewHolder;

public class LoadMoreWrapper<T> extends WrappingAdapter {
    private static final int TYPE_LOAD_MORE = Integer.MAX_VALUE - 1;

    public interface OnLoadMoreListener {
        void onLoadMoreRequested();
    }

    private View loadMoreView;
    private OnLoadMoreListener listener;

    public LoadMoreWrapper(RecyclerView.Adapter adapter) {
        super(adapter);
    }

    /**
     * Takes only a View. The library also accepts a layout id and gives the load-more row the full
     * span in grid and staggered layouts.
     */
    public LoadMoreWrapper setLoadMoreView(View view) {
        loadMoreView = view;
        return this;
    }

    public LoadMoreWrapper setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.listener = listener;
        return this;
    }

    private boolean isLoadMorePosition(int position) {
        return loadMoreView != null && position >= inner.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isLoadMorePosition(position)) {
            return TYPE_LOAD_MORE;
        }
        return inner.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOAD_MORE) {
            return new ViewHolder(parent.getContext(), loadMoreView);
        }
        return inner.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isLoadMorePosition(position)) {
            if (listener != null) {
                listener.onLoadMoreRequested();
            }
            return;
        }
        inner.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return inner.getItemCount() + (loadMoreView != null ? 1 : 0);
    }
}
