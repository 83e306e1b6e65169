/*
 * A single-choice list backed by two parallel static arrays, one of raw track ids and one of label
 * ids, where index 0 means no music. The adapter keeps the selected index. A tap changes it,
 * redraws every row and notifies the PlaybackControl. Callers read the choice with
 * getSelectedTrack and reset it with clearSelection.
 */
package com.torneren.V3.social.videoedit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.social.adapter.PlaybackControl;
import com.zhy.adapter.recyclerview.base.ViewHolder;

/**
 * The background music chooser: "none", then the tracks shipped with the app (raw resources).
 * A tap selects the item and tells the listener (onItemClick, then onBgMusicSelected).
 */
public class BgMusicAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * TRACKS and NAMES are indexed together and must stay the same length. getItemCount uses
     * TRACKS, so a shorter NAMES would throw during binding.
     */
    private static final int[] TRACKS = {0, R.raw.social_bg_music_1};
    private static final int[] NAMES = {R.string.social_music_none, R.string.social_music_1};

    private final Context context;
    private PlaybackControl listener;
    /**
     * An index into TRACKS, starting at 0, the no-music entry.
     */
    private int selected = 0;

    public BgMusicAdapter(Context context) {
        this.context = context;
    }

    /** Sets the listener. */
    public void setItemClickListener(PlaybackControl listener) {
        this.listener = listener;
    }

    /** Clears the choice (back to "none"). */
    public void clearSelection() {
        selected = 0;
        notifyDataSetChanged();
    }

    /** True when a track is chosen. */
    public boolean isTrackSelected() {
        return selected > 0;
    }

    /** The chosen track's raw resource, 0 for none. */
    public int getSelectedTrack() {
        return TRACKS[selected];
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(context, LayoutInflater.from(context).inflate(R.layout.item_social_tag, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        TextView view = (TextView) holder.getConvertView();
        view.setText(NAMES[position]);
        // The selection is drawn from the adapter's state at bind time, which is why a tap calls
        // notifyDataSetChanged to repaint both the old and the new row.
        view.setSelected(position == selected);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = position;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemClick(v, position);
                    // Called after onItemClick and after selected has already changed, so the
                    // listener can read the new choice through getSelectedTrack.
                    listener.onBgMusicSelected();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return TRACKS.length;
    }
}
