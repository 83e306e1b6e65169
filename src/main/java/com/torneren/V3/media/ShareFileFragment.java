/*
 * Lists media files from the phone folders for the category and handles share and delete. onLoad
 * and deleteSelected both do their file work on a new thread and post the result to the main
 * thread through uiHandler, where onFilesLoaded updates the grid. After a delete the files are not
 * listed again: the deleted ones are removed from the list in memory.
 */
package com.torneren.V3.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torneren.V3.R;
import com.torneren.V3.model.X1File;
import com.torneren.V3.share.ShareDialog;
import com.torneren.V3.share.ShareUtils;
import com.torneren.V3.util.FileNameUtil;
import com.torneren.V3.widget.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The phone's media files of one category (newest first). Processing the selection shares it;
 * deleting removes the files and their thumbnails from the phone.
 */
public class ShareFileFragment extends MediaFileFragment {

    /**
     * Brings background results back to the main thread, where the list and adapter may be
     * changed.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on first share and reused afterwards.
     */
    private ShareDialog shareDialog;

    public static ShareFileFragment newInstance(Bundle args) {
        ShareFileFragment fragment = new ShareFileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean isLocal() {
        return true;
    }

    @Override
    protected void onLoad() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The category is read on the worker thread; the list goes to onFilesLoaded on the
                // main thread.
                final List<X1File> list = listLocalFiles(category);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFilesLoaded(list);
                    }
                });
            }
        }).start();
    }

    /**
     * For ALL the files of every category folder and of the download folder are merged into one
     * list before sorting.
     */
    public static List<X1File> listLocalFiles(int category) {
        List<File> found = new ArrayList<>();
        for (String dir : MediaCategory.localDirs(category)) {
            // A null folder, or one listFiles cannot read (null), is skipped, so a missing folder
            // gives no files instead of an error.
            File[] children = dir == null ? null : new File(dir).listFiles();
            if (children != null) {
                for (File f : children) {
                    if (MediaCategory.isMediaFile(f)) {
                        found.add(f);
                    }
                }
            }
        }
        Collections.sort(found, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b before a puts the larger time first: a at 100 and b at 200 gives a positive
                // result, so b comes first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<X1File> list = new ArrayList<>();
        for (File f : found) {
            list.add(new X1File(f));
        }
        return list;
    }

    @Override
    public void processSelected() {
        if (selected.isEmpty()) {
            ToastUtils.show(R.string.toast_file_share_list_empty, false);
            return;
        }
        // The dialog is shown first, then handed the selected files as a share entity.
        if (shareDialog == null) {
            shareDialog = new ShareDialog(getActivity());
        }
        shareDialog.show();
        shareDialog.setShareEntity(getActivity(), ShareUtils.fromFiles(getSelectedFiles()));
    }

    @Override
    public void deleteSelected() {
        // A snapshot taken on the main thread, since the worker thread must not read selected.
        final List<X1File> doomed = getSelectedFiles();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (X1File file : doomed) {
                    new File(file.getLocation()).delete();
                    // Each file's thumbnail, found by name through FileNameUtil, is removed along
                    // with it.
                    new File(FileNameUtil.getThumbPath(file.getName())).delete();
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The current list minus the deleted files; onFilesLoaded then drops them
                        // from the selection too.
                        List<X1File> left = new ArrayList<>(files);
                        left.removeAll(doomed);
                        onFilesLoaded(left);
                        if (selectionListener != null) {
                            selectionListener.onDeleteFinished();
                        }
                    }
                });
            }
        }).start();
    }
}
