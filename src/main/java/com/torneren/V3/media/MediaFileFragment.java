/*
 * Base grid that owns the file list, the selection and the select mode, leaving the source of the
 * files to subclasses. loadData shows the loading view and calls onLoad; the subclass answers with
 * onFilesLoaded or onLoadFailed on the main thread. A load asked for before the view exists waits
 * in loadWanted and runs from onCreateView. Clicks toggle the selection in select mode and open
 * the file otherwise, and every change is reported to the host through SelectionListener when the
 * host implements it.
 */
package com.torneren.V3.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torneren.V3.AppPathConfig;
import com.torneren.V3.BaseFragment;
import com.torneren.V3.R;
import com.torneren.V3.media.view.ShowPhotosActivity;
import com.torneren.V3.model.X1File;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of media files with a select mode. Subclasses load the files (dashcam or phone) and say
 * what processing and deleting the selection means. The host activity hears of changes through
 * SelectionListener.
 */
public abstract class MediaFileFragment extends BaseFragment {

    /**
     * Set only when the attached context implements it, so every call on it checks for null.
     */
    public interface SelectionListener {
        void onDataLoaded();

        void onSelectModeChanged(boolean selectMode);

        void onSelectionChanged(int count, boolean all);

        void onDeleteFinished();
    }

    /**
     * Request code for the photo viewer; onActivityResult reloads when this result is RESULT_OK.
     */
    protected static final int REQUEST_VIEW_PHOTOS = 0x71;

    protected SelectionListener selectionListener;
    /**
     * The list shown, in display order; the adapter reads it directly.
     */
    protected final List<X1File> files = new ArrayList<>();
    /**
     * Always part of files: onFilesLoaded trims it and setSelectMode empties it.
     */
    protected final List<X1File> selected = new ArrayList<>();
    /**
     * Read from the arguments in onCreate; without arguments it stays ALL.
     */
    protected int category = MediaCategory.ALL;
    protected MediaFileAdapter adapter;

    /**
     * True once any result, even a failed one, has been shown; reloadList sets it back to false.
     */
    private boolean loaded;
    /**
     * Marks a load requested before the view existed; onCreateView runs it.
     */
    private boolean loadWanted;
    private boolean selectMode;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private View loadingView;

    /**
     * Starts loading; subclasses end with onFilesLoaded or onLoadFailed.
     */
    protected abstract void onLoad();

    /**
     * Whether the files are on the phone (true) or on the dashcam.
     */
    protected abstract boolean isLocal();

    public abstract void processSelected();

    public abstract void deleteSelected();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SelectionListener) {
            selectionListener = (SelectionListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category = getArguments().getInt(MediaFileListActivity.EXTRA_CATEGORY, MediaCategory.ALL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_media_file, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.media_recycler_view);
        emptyView = (TextView) root.findViewById(R.id.media_empty_text);
        loadingView = root.findViewById(R.id.media_loading);
        // Three columns.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        adapter = new MediaFileAdapter(this);
        recyclerView.setAdapter(adapter);
        // Runs the load that loadData deferred when it found no view.
        if (loadWanted) {
            loadData();
        }
        return root;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadData() {
        // loadingView is set only in onCreateView, so null here means the view is not built yet.
        if (loadingView == null) {
            loadWanted = true; // the view comes later; load then
            return;
        }
        loadWanted = false;
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        onLoad();
    }

    public void reloadList() {
        // Cleared first, so isLoaded reports false while the new load runs.
        loaded = false;
        loadData();
    }

    /**
     * Shows a loaded list (main thread). The selection keeps the files still listed.
     */
    protected void onFilesLoaded(List<X1File> list) {
        files.clear();
        files.addAll(list);
        // Drops selections that are no longer listed, e.g. files just deleted, so counts stay
        // right.
        selected.retainAll(files);
        loaded = true;
        // A result can arrive when no view exists; the data is kept and only the view updates are
        // skipped.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            emptyView.setText(R.string.media_file_list_empty);
            emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        }
        if (selectionListener != null) {
            selectionListener.onDataLoaded();
            // The count may have shrunk through retainAll, so an open selection is reported again.
            if (selectMode) {
                notifySelection();
            }
        }
    }

    /**
     * Shows the load error (main thread); the list is empty.
     */
    protected void onLoadFailed() {
        // onFilesLoaded sets the "empty" text, so the failure text must be set after it.
        onFilesLoaded(new ArrayList<X1File>());
        if (emptyView != null) {
            emptyView.setText(R.string.media_file_list_fail);
        }
    }

    public boolean isEmpty() {
        return files.isEmpty();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Entering or leaving select mode always starts with nothing selected.
        selected.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void toggleSelectAll() {
        // "All" only counts for a non-empty list: 3 of 3 selected clears the selection, 2 of 3
        // selects all three.
        boolean all = !files.isEmpty() && selected.size() == files.size();
        selected.clear();
        if (!all) {
            selected.addAll(files);
        }
        adapter.notifyDataSetChanged();
        notifySelection();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public List<X1File> getSelectedFiles() {
        // A copy, so callers and background threads hold a snapshot that later clicks do not
        // change.
        return new ArrayList<>(selected);
    }

    /**
     * Leaves select mode from inside the fragment, telling the host.
     */
    protected void leaveSelectMode() {
        setSelectMode(false);
        if (selectionListener != null) {
            selectionListener.onSelectModeChanged(false);
        }
    }

    private void notifySelection() {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selected.size(),
                    !files.isEmpty() && selected.size() == files.size());
        }
    }

    void onItemClick(X1File file) {
        if (selectMode) {
            // remove returns false when the file was not selected, which turns the call into a
            // toggle.
            if (!selected.remove(file)) {
                selected.add(file);
            }
            adapter.notifyItemChanged(files.indexOf(file));
            notifySelection();
        } else {
            openFile(file);
        }
    }

    /**
     * A long press enters select mode with that file selected.
     */
    void onItemLongClick(X1File file) {
        // In select mode a long press does nothing; otherwise, since setSelectMode has just
        // cleared the selection and turned the mode on, onItemClick adds this file as the only
        // one.
        if (!selectMode) {
            setSelectMode(true);
            if (selectionListener != null) {
                selectionListener.onSelectModeChanged(true);
            }
            onItemClick(file);
        }
    }

    /**
     * A photo opens the viewer over the photos of this list, a video the phone's player.
     */
    protected void openFile(X1File file) {
        if (file.isVideo()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(MediaFileAdapter.viewUri(getContext(), file, isLocal()), "video/*");
            // Lets the player read a phone file's content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return;
        }
        List<X1File> photos = new ArrayList<>();
        for (X1File f : files) {
            if (!f.isVideo()) {
                photos.add(f);
            }
        }
        // The viewer gets only the photos, through the static AppPathConfig.mediaFiles, and the
        // index within that list: with files [v1, p1, v2, p2], opening p2 passes 1.
        AppPathConfig.mediaFiles = photos;
        Intent intent = new Intent(getContext(), ShowPhotosActivity.class);
        intent.putExtra("param_index", photos.indexOf(file));
        intent.putExtra(ShowPhotosActivity.LOCAL_FILE_EXTRA, isLocal());
        startActivityForResult(intent, REQUEST_VIEW_PHOTOS);
    }

    /**
     * The viewer reports RESULT_OK after a delete: the list is loaded again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VIEW_PHOTOS && resultCode == Activity.RESULT_OK) {
            reloadList();
        }
    }

    /**
     * What the item shows under the name: download progress and the like. Null for nothing.
     */
    protected String getStateText(X1File file) {
        // null hides the state line; DownloadFileFragment overrides this to show progress.
        return null;
    }
}
