/*
 * Binds MediaFileFragment's files list to grid cells, reading the fragment's fields directly for
 * the data, the selection and the select mode. Thumbnails come through ImageLoader with a shared
 * placeholder. Clicks and long presses are handed back to the fragment, which then asks the
 * adapter to redraw. The static helpers turn a file into the address for its thumbnail or for
 * viewing, depending on whether it is on the phone.
 */
package com.torneren.V3.media;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.model.X1File;
import com.torneren.V3.share.ShareIntents;
import com.torneren.V3.util.FileNameUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * The grid cells of a MediaFileFragment: thumbnail, name, a state line, the lock mark of a locked
 * dashcam file and, in select mode, the check mark.
 */
class MediaFileAdapter extends RecyclerView.Adapter<MediaFileAdapter.Holder> {

    /**
     * Source of the list, selection, mode and state text, so the adapter keeps no copy of its own.
     */
    private final MediaFileFragment fragment;
    /**
     * The same placeholder shows while loading, on failure and for a null address, which covers
     * phone videos with no thumbnail; images are cached in memory and on disk.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.media_thumb_placeholder)
            .showImageOnFail(R.drawable.media_thumb_placeholder)
            .showImageForEmptyUri(R.drawable.media_thumb_placeholder)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    MediaFileAdapter(MediaFileFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The picture of a cell: a phone video's downloaded thumbnail (null when it has none), else
     * the file's thumbnail URL (a phone photo's is the photo itself).
     */
    static String thumbUri(X1File file, boolean local) {
        // A dashcam file, or a phone photo, uses getThumbUrl as it stands.
        if (!local || !file.isVideo()) {
            return file.getThumbUrl();
        }
        // A phone video's thumbnail is found by file name through FileNameUtil; a file: URI is
        // used only if that file exists.
        File thumb = new File(FileNameUtil.getThumbPath(file.getName()));
        return thumb.exists() ? Uri.fromFile(thumb).toString() : null;
    }

    /**
     * The address another app opens a file at: its URL on the dashcam, a content URI on the phone.
     */
    static Uri viewUri(Context context, X1File file, boolean local) {
        // On the phone the path goes through ShareIntents.fileUri; on the dashcam getUrl is parsed
        // as it is.
        return local ? ShareIntents.fileUri(context, file.getLocation()) : Uri.parse(file.getUrl());
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_media_file, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final X1File file = fragment.files.get(position);
        holder.name.setText(file.getName());
        // Computed on every bind, so notifyItemChanged is enough to show new download progress.
        String state = fragment.getStateText(file);
        holder.state.setText(state);
        // With no state text the line is removed from the layout instead of being left blank.
        holder.state.setVisibility(state == null ? View.GONE : View.VISIBLE);
        // Lock marks are only for dashcam files, even if a phone file reports locked.
        holder.lock.setVisibility(!fragment.isLocal() && file.isLocked() ? View.VISIBLE : View.GONE);
        holder.video.setVisibility(file.isVideo() ? View.VISIBLE : View.GONE);
        // Check marks follow the fragment's select mode; membership in selected decides on or off.
        if (fragment.isSelectMode()) {
            holder.check.setVisibility(View.VISIBLE);
            holder.check.setImageResource(fragment.selected.contains(file)
                    ? R.drawable.media_check_on : R.drawable.media_check_off);
        } else {
            holder.check.setVisibility(View.GONE);
        }
        ImageLoader.getInstance().displayImage(thumbUri(file, fragment.isLocal()), holder.thumb, options);
        // Listeners are set again on every bind so a recycled cell acts on its current file.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onItemClick(file);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fragment.onItemLongClick(file);
                // Returning true consumes the long press, so the plain click does not fire as
                // well.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the fragment's list, so the fragment must notify after each change to it.
        return fragment.files.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final ImageView check;
        final View lock;
        final TextView video;
        final TextView name;
        final TextView state;

        Holder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.media_thumb);
            check = (ImageView) itemView.findViewById(R.id.media_check);
            lock = itemView.findViewById(R.id.media_lock);
            video = (TextView) itemView.findViewById(R.id.media_video_flag);
            name = (TextView) itemView.findViewById(R.id.media_name);
            state = (TextView) itemView.findViewById(R.id.media_state);
        }
    }
}
