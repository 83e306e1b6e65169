// Stand-in for hongyang's base-rvadapter (com.zhy:base-rvadapter), which is not served from a
// Maven repository: the view holder its adapters and wrappers use.
package com.zhy.adapter.recyclerview.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ViewHolder extends RecyclerView.ViewHolder {

    /**
     * Ignores the context. The library's ViewHolder keeps it and caches child views for getView.
     */
    public ViewHolder(Context context, View itemView) {
        super(itemView);
    }

    public View getConvertView() {
        return itemView;
    }
}
