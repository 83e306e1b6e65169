/*
 * Shows a list of tag strings as clickable chips, each prefixed with "#", and forwards every tap
 * with its adapter position to a PlaybackControl that can be set after construction.
 */
package com.torneren.V3.social.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torneren.V3.R;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * The composer's tag chips ("#tag"); a tap goes to the listener with the tag's position.
 */
public class TagAdapter extends RecyclerView.Adapter<ViewHolder> {

    private final Context context;
    /**
     * Held by reference, not copied, so after changing it the caller must notify the adapter,
     * because getItemCount reads its size directly.
     */
    private final List<String> tags;
    private PlaybackControl listener;

    public TagAdapter(Context context, List<String> tags) {
        this.context = context;
        this.tags = tags;
    }

    public void setItemClickListener(PlaybackControl listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(context, LayoutInflater.from(context).inflate(R.layout.item_social_tag, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The cast needs the root of item_social_tag to be a TextView; any other root makes
        // binding throw ClassCastException.
        TextView view = (TextView) holder.getConvertView();
        view.setText("#" + tags.get(position));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional and is read at tap time, so one set after the rows were
                // bound still receives taps.
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }
}
