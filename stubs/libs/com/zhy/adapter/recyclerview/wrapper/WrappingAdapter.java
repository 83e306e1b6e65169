// Stand-in for hongyang's base-rvadapter (com.zhy:base-rvadapter), which is not served from a
// Maven repository: what its two wrappers share, the adapter they wrap, whose every change
// redraws the wrapper.
package com.zhy.adapter.recyclerview.wrapper;

import android.support.v7.widget.RecyclerView;

abstract class WrappingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final RecyclerView.Adapter inner;

    WrappingAdapter(RecyclerView.Adapter adapter) {
        inner = adapter;
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }
}
