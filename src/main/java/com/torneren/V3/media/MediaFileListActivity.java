/*
 * Screen listing shared or downloaded media files. It hosts one list fragment chosen from the
 * intent extras and drives select mode with the head and bottom bars. The fragment reports
 * loading, selection changes and finished deletes through SelectionListener, and the activity
 * updates selectMode, the head texts and the bottom bar to match. Deleting goes through a confirm
 * dialog, cancels any selected files still downloading, and shows a loading dialog until
 * onDeleteFinished. A delete, or an empty list after an activity result, sets dataChanged, which
 * makes finish return RESULT_OK.
 */
package com.torneren.V3.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.dialog.ConfirmDialog;
import com.torneren.V3.dialog.ConfirmLoadingDialog;
import com.torneren.V3.media.down.DownloadQueue;
import com.torneren.V3.model.X1File;
import com.torneren.V3.share.ShareDispatcher;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.UNIOCtrlDefs;

import java.util.Collections;
import java.util.List;

/**
 * 类描述：媒体文件列表页面
 */

public class MediaFileListActivity extends TornerenBaseActivity
        implements View.OnClickListener, MediaFileFragment.SelectionListener {
    private TornerenHeadView headView;
    private MediaFileBottomView bottomView;

    private MediaFileFragment contentFragment;
    private ConfirmDialog confirmDialog;
    private ConfirmLoadingDialog loadingDialog;

    /**
     * 文件类型，分享&下载
     */
    public static final String EXTRA_MEDIA_FROM = "MediaFileListActivity.media.from";
    /**
     * 文件列表标题文字
     */
    public static final String EXTRA_CATEGORY_TITLE = "MediaFileListActivity.category.title";
    /**
     * 文件类型
     */
    public static final String EXTRA_CATEGORY = "MediaFileListActivity.category";
    /**
     * 文件来自分享
     */
    public static final int FROM_SHARE = 1;
    /**
     * 文件来自下载
     */
    public static final int FROM_DOWNLOAD = 2;

    /**
     * Any value other than FROM_DOWNLOAD is handled as a share list; the value also picks the
     * bottom bar's left icon.
     */
    private int mediaFrom = FROM_SHARE;
    /**
     * Mirrors the fragment's mode, and changes what the head left button and the back key do.
     */
    private boolean selectMode = false;
    /**
     * 分享和下载文件数据是否改变
     */
    private boolean dataChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_file_list);
        headView = ViewUtils.findView(this, R.id.head_view);
        bottomView = ViewUtils.findView(this, R.id.file_bottom_view);
        bottomView.setButtonClickListener(this);
        initFragment();
    }

    /**
     * 初始化列表Fragment
     */
    private void initFragment() {
        Bundle args = getIntent().getExtras();
        // The title extra is a string resource id, with the all-media title as default; the same
        // extras are passed on to the fragment.
        setHeadTitle(args.getInt(EXTRA_CATEGORY_TITLE, R.string.torneren_media_all));
        mediaFrom = args.getInt(EXTRA_MEDIA_FROM, FROM_SHARE);
        if (mediaFrom == FROM_DOWNLOAD) {
            contentFragment = DownloadFileFragment.newInstance(args);
        } else {
            contentFragment = ShareFileFragment.newInstance(args);
        }
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, contentFragment).commit();
    }

    private void setHeadTitle(int resId) {
        headView.setCenterStr(resId);
        headView.setLeftClickListener(this);
        headView.setRightClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (contentFragment != null) {
            // Loads only while the fragment reports it has not loaded, so returning to this screen
            // does not reload it.
            if (!contentFragment.isLoaded()) {
                contentFragment.loadData();
            }
        }
    }

    @Override
    public void onDataLoaded() {
        if (contentFragment == null || contentFragment.isEmpty()) {
            // With nothing to select, the select action is hidden entirely.
            headView.setRightDetialVisible(View.GONE);
        } else {
            headView.setRightStr(R.string.media_select_action);
        }
    }

    @Override
    public void onSelectModeChanged(boolean selectMode) {
        // The fragment changed mode itself, so only the bars and the flag are updated here,
        // without calling setSelectMode back.
        updateHeadButtons(selectMode);
        setBottomBarVisible(selectMode);
        this.selectMode = selectMode;
    }

    /**
     * 更新头部按钮的文字
     *
     * @param selectMode 是否处于选择模式
     */
    private void updateHeadButtons(boolean selectMode) {
        if (selectMode) {
            headView.setLeftStr(R.string.file_download_select_all);
            headView.setRightStr(R.string.media_select_cancel);
        } else {
            headView.setLeftImageViewVisiable(true);
            headView.setRightStr(R.string.media_select_action);
        }
    }

    @Override
    public void onSelectionChanged(int selectSize, boolean isSelectAll) {
        bottomView.setCenterText(selectSize);
        // The left label shows the opposite action: "not select all" once everything is selected.
        headView.setLeftStr(isSelectAll ? R.string.file_download_not_select_all : R.string.file_download_select_all);
    }

    @Override
    public void onDeleteFinished() {
        dismissLoadingDialog();
        exitSelectMode();
        // The fragment reports this itself, so contentFragment is set here; an emptied list hides
        // the select action.
        if (contentFragment.isEmpty()) {
            headView.setRightDetialVisible(View.INVISIBLE);
        }
    }

    @Override
    public void finish() {
        // Only tells the caller about a change; an unchanged list finishes with the default
        // result.
        if (dataChanged) {
            setResult(Activity.RESULT_OK);
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left_button:
            case R.id.head_left_tv:
                // In select mode, the head left button acts as select all instead of closing the
                // screen.
                if (selectMode) {
                    toggleSelectAll();
                } else {
                    finish();
                }
                break;

            case R.id.head_right_tv:
                toggleSelection();
                break;

            case R.id.bottom_left_button:
                onBottomLeftClick();
                break;

            case R.id.bottom_right_button:
                onBottomRightClick();
                break;
        }
    }

    private void toggleSelectAll() {
        if (contentFragment != null) {
            contentFragment.toggleSelectAll();
        }
    }

    private void toggleSelection() {
        if (selectMode) {
            exitSelectMode();
        } else {
            enterSelectMode();
        }
    }

    private void enterSelectMode() {
        // Select mode is refused for an empty list, so the bottom bar never shows with nothing to
        // act on.
        if (contentFragment != null && !contentFragment.isEmpty()) {
            contentFragment.setSelectMode(true);
            updateHeadButtons(true);
            setBottomBarVisible(true);
            this.selectMode = true;
        }
    }

    private void exitSelectMode() {
        if (contentFragment != null) {
            contentFragment.setSelectMode(false);
        }
        updateHeadButtons(false);
        setBottomBarVisible(false);
        this.selectMode = false;
    }

    /**
     * Unlike exitSelectMode, this leaves the fragment's selection and the selectMode flag alone,
     * so deleteSelected still sees the selection; onDeleteFinished exits select mode later.
     */
    private void resetHeadAndBottom() {
        updateHeadButtons(false);
        setBottomBarVisible(false);
    }

    private void setBottomBarVisible(boolean visible) {
        if (visible) {
            bottomView.setLeftBottomResource(mediaFrom == FROM_DOWNLOAD ?
                    R.drawable.selector_download_btn : R.drawable.selector_share_btn);
            bottomView.setVisibility(View.VISIBLE);
            // The selected count is reset to 0 each time the bar is shown.
            bottomView.setCenterText(0);
        } else {
            bottomView.setVisibility(View.GONE);
        }
    }

    private void onBottomLeftClick() {
        if (contentFragment != null) {
            contentFragment.processSelected();
        }
    }

    private void onBottomRightClick() {
        // With nothing selected, no dialog opens and a toast explains why.
        if (contentFragment != null && contentFragment.getSelectedCount() > 0) {
            showDeleteConfirm(contentFragment);
        } else {
            ToastUtils.show(R.string.toast_file_delete_list_empty, false);
        }
    }

    /**
     * 删除确定弹窗
     */
    private void showDeleteConfirm(final MediaFileFragment fragment) {
        // One dialog is reused, and its listeners are replaced on each show so they use this
        // call's hasDownloading.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this);
        }

        // Worked out once before showing, so the message and the cancel step agree even if the
        // downloads change meanwhile.
        final boolean hasDownloading = isDownloadingSelected(fragment);
        confirmDialog.show();
        // Not cancelable, so the user must choose a button, and either way select mode ends or a
        // delete starts.
        confirmDialog.setCancelable(false);
        confirmDialog.setMessage(hasDownloading ? R.string.file_delete_with_download : R.string.file_delete_confirm_tips);
        confirmDialog.setOnConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                //执行删除逻辑
                if (hasDownloading) {
                    //当前选中的文件中包含了下载列表中的文件
                    DownloadQueue.getInstance().cancelDownloads(fragment.getSelectedFiles());
                }
                // Downloads of the selected files are already cancelled at this point, before the
                // files are deleted.
                showDeleteLoading();
                resetHeadAndBottom();
                fragment.deleteSelected();
                dataChanged = true;
            }
        });
        confirmDialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                exitSelectMode();
            }
        });
    }

    private void showDeleteLoading() {
        // Clears any pending toast so it does not sit over the delete dialog.
        ToastUtils.cancel();
        if (loadingDialog == null) {
            loadingDialog = new ConfirmLoadingDialog(this);
        }
        loadingDialog.show();
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(R.string.file_delete_ing);

    }

    /**
     * 消失删除中的loading
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 选中文件中是否包含下载中的文件
     */
    private boolean isDownloadingSelected(MediaFileFragment fragment) {
        List<X1File> downloadingList = DownloadQueue.getInstance().getDownloadingFiles();
        List<X1File> selectList = fragment.getSelectedFiles();
        // Either list empty gives false. Example: downloading [a, b] and selected [b, c] share b,
        // so disjoint is false and this returns true.
        if (ListUtils.isEmpty(downloadingList) || ListUtils.isEmpty(selectList)) {
            return false;
        } else {
            return !Collections.disjoint(downloadingList, selectList);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves select mode first; only a second back closes the screen.
        if (selectMode) {
            exitSelectMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ShareDispatcher receives every result, whatever the request code.
        ShareDispatcher.onActivityResult(requestCode, resultCode, data);
        // Keeps a true set by an earlier delete; otherwise true only when the list is missing or empty.
        dataChanged |= contentFragment == null || contentFragment.isEmpty();
    }

    @Override
    public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
        if (msg == null) {
            return;
        }
        // Only these two reply types are handled; all others are ignored.
        switch (msg.getIOCTRLType()) {
            case 41005:
                // The instanceof check also rules out null, so only a download list gets this
                // reply.
                if (contentFragment != null && contentFragment instanceof DownloadFileFragment) {
                    DownloadFileFragment downloadFragment = (DownloadFileFragment) contentFragment;
                    downloadFragment.onDeviceInfoResponse();
                }
                break;

            case 41069:
                UNIOCtrlDefs.AW_cdr_cmd_resp cmdResp = new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData());
                // Any value other than 1 leaves select mode, hides the head action and, for a
                // download list, reloads it.
                if (cmdResp.value != 1) {
                    exitSelectMode();
                    headView.setRightDetialVisible(View.INVISIBLE);
                    if (contentFragment != null && contentFragment instanceof DownloadFileFragment) {
                        contentFragment.reloadList();
                    }
                }
                break;
        }
    }
}
