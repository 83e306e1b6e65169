/*
 * Lists the dashcam's files for this fragment's category and keeps each cell's download state
 * current. A load registers with DownloadManager under TAG and starts it; the result comes back
 * through DownloadCallback and is filtered on the main thread before onFilesLoaded. A delete walks
 * deleteQueue one file at a time, each step waiting for a reply or the timeout. The reload after
 * the last delete clears the deleting flag whether it succeeds or fails. DownloadQueue progress
 * and finish events redraw only the affected cell.
 */
package com.torneren.V3.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torneren.V3.R;
import com.torneren.V3.media.down.DownloadManager;
import com.torneren.V3.media.down.DownloadQueue;
import com.torneren.V3.model.X1File;
import com.torneren.V3.widget.ToastUtils;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The dashcam's files of one category. Processing the selection queues it for download;
 * deleting sends 41004 for each selected file in turn (the host passes each 41005 reply to
 * onDeviceInfoResponse), then the list is loaded again from the dashcam.
 */
public class DownloadFileFragment extends MediaFileFragment
        implements DownloadManager.DownloadCallback, DownloadQueue.DownloadListener {

    /**
     * Also the key this fragment registers under in DownloadManager, so unregister(TAG) removes
     * exactly this callback.
     */
    private static final String TAG = "DownloadFileFragment";
    /** how long one delete may wait for its reply */
    private static final long DELETE_TIMEOUT_MS = 10000L;

    /**
     * All list changes, delete steps and timeouts run through this main-thread handler; onDestroy
     * drops whatever is still pending.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Files still to be deleted, in selection order; it is filled from a copy of the selection, so
     * reloads that change selected do not disturb a running delete.
     */
    private final LinkedList<X1File> deleteQueue = new LinkedList<>();
    /**
     * True from deleteSelected until the reload that follows the last delete has reported, success
     * or failure.
     */
    private boolean deleting;

    /**
     * A missing reply counts as a reply: after DELETE_TIMEOUT_MS the sequence moves on to the next
     * file instead of stalling.
     */
    private final Runnable deleteTimeout = new Runnable() {
        @Override
        public void run() {
            onDeviceInfoResponse();
        }
    };

    public static DownloadFileFragment newInstance(Bundle args) {
        DownloadFileFragment fragment = new DownloadFileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, so progress shows even while the list is not
        // loading.
        DownloadQueue.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DownloadQueue.getInstance().removeListener(this);
        // Drops the load callback too, in case a load is still running when the fragment goes
        // away.
        DownloadManager.getInstance().unregister(TAG);
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected boolean isLocal() {
        return false;
    }

    @Override
    protected void onLoad() {
        DownloadManager manager = DownloadManager.getInstance();
        // Registering before start() means this fragment is told even when a load was already
        // running and start() returns early.
        manager.register(TAG, this);
        manager.start();
    }

    @Override
    public void onFileListLoaded() {
        // The copy is taken here, then filtered on the main thread, where files and the adapter
        // are changed.
        final List<X1File> all = DownloadManager.getInstance().getFileList();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // One load, one answer: the fragment stops listening until the next onLoad
                // registers again.
                DownloadManager.getInstance().unregister(TAG);
                List<X1File> list = new ArrayList<>();
                for (X1File file : all) {
                    // ALL keeps every file; otherwise the folder decides, e.g.
                    // ".../DCIM/Photo/x.jpg" is kept only in the PHOTO fragment.
                    if (category == MediaCategory.ALL
                            || MediaCategory.ofDevicePath(file.getLocation()) == category) {
                        list.add(file);
                    }
                }
                onFilesLoaded(list);
                // This reload was the last step of a delete sequence, so the sequence ends here.
                if (deleting) {
                    finishDelete();
                }
            }
        });
    }

    @Override
    public void onFileListFailed() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadManager.getInstance().unregister(TAG);
                onLoadFailed();
                if (deleting) {
                    // A failed reload still ends the delete sequence, so the host always gets
                    // onDeleteFinished.
                    finishDelete();
                }
            }
        });
    }

    @Override
    public void processSelected() {
        // Nothing selected: only a toast, and select mode stays on.
        if (selected.isEmpty()) {
            ToastUtils.show(R.string.toast_file_download_list_empty, false);
            return;
        }
        DownloadQueue.getInstance().addFiles(getSelectedFiles());
        ToastUtils.show(R.string.toast_file_add_to_download_list, true);
        leaveSelectMode();
    }

    @Override
    public void deleteSelected() {
        // Clearing first drops anything left from an earlier sequence before this one starts.
        deleteQueue.clear();
        deleteQueue.addAll(selected);
        deleting = true;
        sendNextDelete();
    }

    /**
     * A delete reply (41005) came: the next file goes, or the list is loaded again.
     */
    public void onDeviceInfoResponse() {
        if (!deleting) {
            return;
        }
        // The reply came in time, so the pending timeout must not also advance the queue.
        uiHandler.removeCallbacks(deleteTimeout);
        sendNextDelete();
    }

    private void sendNextDelete() {
        // poll returns null on an empty queue, which also covers an empty selection: nothing is
        // sent and the list is simply reloaded.
        X1File file = deleteQueue.poll();
        if (file == null) {
            reloadList(); // ends in finishDelete
            return;
        }
        // The dashcam path is sent as UTF-8 bytes, packed by AW_cdr_handle_file with that
        // structure's total size.
        byte[] path = file.getLocation().getBytes(Charset.forName("UTF-8"));
        CCGlobal.sendIOCtrlMsgToDevs(new IOCtrlMessage(CCGlobal.deviceSid, 41004,
                UNIOCtrlDefs.AW_cdr_handle_file.combindContent(path),
                UNIOCtrlDefs.AW_cdr_handle_file.getTotalSize()));
        // Armed after every send; only one timeout is ever pending, since each reply removes it
        // before the next send.
        uiHandler.postDelayed(deleteTimeout, DELETE_TIMEOUT_MS);
    }

    private void finishDelete() {
        deleting = false;
        if (selectionListener != null) {
            selectionListener.onDeleteFinished();
        }
    }

    @Override
    protected String getStateText(X1File file) {
        // A value of 0 or more is a download in progress, and its percent is shown; a negative
        // value means none.
        int progress = DownloadQueue.getInstance().getProgress(file);
        if (progress >= 0) {
            return getString(R.string.media_state_downloading, progress);
        }
        // Not downloading but already on the phone at its download path.
        if (DownloadQueue.getLocalFile(file).exists()) {
            return getString(R.string.media_state_downloaded);
        }
        return null;
    }

    @Override
    public void onDownloadProgress(X1File file, int percent) {
        refreshItem(file);
    }

    @Override
    public void onDownloadFinished(X1File file, boolean success) {
        refreshItem(file);
    }

    private void refreshItem(X1File file) {
        // Files that are not listed (index -1), or a fragment without a view yet, need no redraw.
        int index = files.indexOf(file);
        if (adapter != null && index >= 0) {
            adapter.notifyItemChanged(index);
        }
    }
}
