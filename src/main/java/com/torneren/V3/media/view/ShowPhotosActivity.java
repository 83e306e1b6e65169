/*
 * Full-screen pager that shows the photo files in the static AppPathConfig.mediaFiles list,
 * starting at the index passed in the intent. Each page inflates a zoomable PhotoView and loads it
 * through ImageLoader, using a copy in the local photo directory before the file's URL. The bottom
 * bar shares the current file or queues it for download, depending on isLocalFile, and it can also
 * delete the file. For device files the header can toggle a lock flag. Remote delete and lock
 * requests go out as IOCtrl messages, and onIOCtrlReturn handles the replies by updating the list
 * and the views. currentIndex is kept in step with the pager by the page listener, and every
 * action works on the file it selects.
 */
package com.torneren.V3.media.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.AppPathConfig;
import com.torneren.V3.BaseViewPagerAdapter;
import com.torneren.V3.R;
import com.torneren.V3.dialog.ConfirmDialog;
import com.torneren.V3.dialog.ConfirmLoadingDialog;
import com.torneren.V3.media.MediaFileBottomView;
import com.torneren.V3.media.down.DownloadQueue;
import com.torneren.V3.model.ShareEntity;
import com.torneren.V3.model.X1File;
import com.torneren.V3.share.ShareDialog;
import com.torneren.V3.share.ShareDispatcher;
import com.torneren.V3.share.ShareUtils;
import com.torneren.V3.util.FileNameUtil;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.torneren.V3.widget.HackyViewPager;
import com.torneren.V3.widget.ToastUtils;
import com.torneren.V3.widget.photoview.PhotoView;
import com.torneren.V3.widget.photoview.PhotoViewListeners;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 图片显示界面
 */
public class ShowPhotosActivity extends TornerenBaseActivity implements View.OnClickListener {

    /**
     * Boolean intent extra. True, which is also the default when the extra is absent, selects
     * local mode. False selects device mode, with download, remote delete and lock.
     */
    public static final String LOCAL_FILE_EXTRA = "ShowPhotosActivity.local.file";

    private TornerenHeadView       headView;
    private HackyViewPager        viewPager;
    private MediaFileBottomView   bottomView;

    /**
     * Holds the same list object as AppPathConfig.mediaFiles, not a copy. Removals after a delete
     * therefore also change that shared list and the adapter's data.
     */
    private List<X1File>          files;
    /**
     * Used by getCurrentFile for delete, lock, share and download. onPageSelected updates it only
     * at its end, after resetting the previous page's zoom.
     */
    private int                   currentIndex = 0;
    private PhotoPagerAdapter     adapter;
    private ShareDialog           shareDialog;
    private boolean               isLocalFile  = true;

    private ConfirmDialog         deleteDialog;
    private ConfirmLoadingDialog  loadingDialog;
    /**
     * Set as soon as a delete is attempted, so that finish reports RESULT_OK to the caller.
     */
    private boolean               hasDeleted   = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_photo_layout);

        // Views must exist before initData, which attaches the adapter and title to them.
        initViews();
        initData();
    }

    private void initViews() {
        viewPager = ViewUtils.findView(this, R.id.photo_pager);
        viewPager
                .setPageMargin(getResources().getDimensionPixelSize(R.dimen.torneren_padding_margin_10));
        viewPager.setLocked(false);
        // Keeps up to three pages on each side of the current one attached to the pager instead of
        // destroying them.
        viewPager.setOffscreenPageLimit(3);

        headView = ViewUtils.findView(this, R.id.head_view);
        headView.setLeftClickListener(this);

        bottomView = ViewUtils.findView(this, R.id.view_photo_bottom_layout);
        // The right button of the shared bottom layout always acts as delete. The left button is
        // set in initData, because its role depends on isLocalFile.
        ImageButton deleteButton = ViewUtils.findView(bottomView, R.id.bottom_right_button);
        deleteButton.setImageResource(R.drawable.selector_delete_btn);
        bottomView.setButtonClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        // With no files there is nothing to show, so the activity closes at once. hasDeleted is
        // still false here, so no result is set.
        if (intent == null || ListUtils.isEmpty(AppPathConfig.mediaFiles)) {
            // 如果拿不到数据就不显示界面
            finish();
            return;
        } else {
            files = AppPathConfig.mediaFiles;
            // Defaults to the first photo when the extra is missing.
            currentIndex = intent.getIntExtra("param_index", 0);
            isLocalFile = intent.getBooleanExtra(LOCAL_FILE_EXTRA, true);
        }

        adapter = new PhotoPagerAdapter(files);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex);
        // The listener is added after setCurrentItem, so the initial positioning does not reach
        // onPageSelected. That is why the title is set explicitly on the next line.
        viewPager.addOnPageChangeListener(pageChangeListener);
        updateTitle(currentIndex);

        ImageButton leftButton = ViewUtils.findView(bottomView, R.id.bottom_left_button);
        // Local files get a share action. Device files get a download action instead.
        if (isLocalFile) {
            leftButton.setImageResource(R.drawable.selector_share_btn);
        } else {
            leftButton.setImageResource(R.drawable.selector_download_btn);
        }
    }

    @Override
    public void onIOCtrlReturn(IOCtrlReturnMsg ret) {
        if (ret == null)
            return;

        // Only two reply types are handled; all others are ignored.
        switch (ret.getIOCTRLType()) {
            // Reply type 41005 is treated as the outcome of a delete. Value 0 removes the current
            // file from the list. Any other value closes the loading dialog and shows a failure
            // toast.
            case 41005: {
                UNIOCtrlDefs.AW_cdr_cmd_resp resp = new UNIOCtrlDefs.AW_cdr_cmd_resp(ret.getData());
                if (resp.value == 0) {
                    onDeleteSuccess();
                } else {
                    dismissLoading();
                    ToastUtils.show(R.string.toast_file_delete_fail, false);
                }
                break;
            }
            case 41181: { // 锁定，解锁后的返回
                X1File file = getCurrentFile();
                UNIOCtrlDefs.AW_cdr_cmd_resp resp = new UNIOCtrlDefs.AW_cdr_cmd_resp(ret.getData());
                // The file's local flag flips only on value 0 and only for the file at
                // currentIndex. Otherwise nothing changes and no toast appears.
                if (resp.value == 0 && file != null) {
                    file.changeLocked();
                    updateLockButton(file.isLocked());
                    ToastUtils.show(file.isLocked() ? R.string.toast_file_locked
                            : R.string.toast_file_unlock, true);
                }
                break;
            }
        }
    }

    private void updateTitle(int index) {
        // Indexes outside the list are ignored. For example, index 2 in a list of 5 shows the file
        // name and "3 / 5" in the bottom bar.
        if (!ListUtils.isEmpty(files) && index >= 0 && index < files.size()) {
            X1File file = files.get(index);
            if (file != null) {
                headView.setCenterStr(file.getName());
                StringBuilder sb = new StringBuilder();
                sb.append(index + 1).append(" / ").append(files.size());
                bottomView.setCenterText(sb.toString());

                updateLockButton(file.isLocked());
            }
        }
    }

    private void updateLockButton(boolean isLock) {
        // The lock button is hidden for local files, when no device is connected, or when the
        // device lacks config V6 support. INVISIBLE keeps its space in the header. isLock only
        // chooses the icon.
        if (isLocalFile || CCGlobal.device == null || !CCGlobal.isSupportConfigV6()) {
            headView.setRightDetialVisible(View.INVISIBLE);
        } else {
            headView.setRightDetialVisible(View.VISIBLE);
            headView.setRightClickListener(this);

            if (isLock) {
                headView.setRightImageResoure(R.drawable.selector_lock_btn);
            } else {
                headView.setRightImageResoure(R.drawable.selector_unlock_btn);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears ImageLoader's in-memory bitmap cache when the screen goes away.
        ImageLoader.getInstance().clearMemoryCache();
    }
    
    @Override
    public void finish() {
        // Every exit path runs through here, including the back button in the header and an
        // emptied list.
        if (hasDeleted) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    public void onClick(View view) {
        // One listener serves the header and bottom-bar buttons, dispatched by view id.
        switch (view.getId()) {
            case R.id.head_right_button: {
                toggleLock();
                break;
            }
            case R.id.bottom_right_button: {
                showDeleteConfirm();
                break;
            }
            case R.id.bottom_left_button: {
                onBottomLeftClick();
                break;
            }
            case R.id.head_left_button: {
                finish();
                break;
            }
        }
    }

    private void showDeleteConfirm() {
        ToastUtils.cancel();
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog(this);
        }
        // The single dialog instance is reused, so its message and listeners are set again on each
        // call.
        deleteDialog.show();
        deleteDialog.setCancelable(false);
        deleteDialog.setMessage(R.string.file_delete_confirm_tips);
        deleteDialog.setOnConfirmClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                // For local files, onDeleteSuccess closes this dialog right away. For device files
                // it stays open until the 41005 reply arrives.
                showLoading(R.string.file_delete_ing);
                deleteCurrentFile();
            }
        });
        deleteDialog.setOnCancelClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
    }

    private void showLoading(int tips) {
        ToastUtils.cancel();
        if (loadingDialog == null) {
            loadingDialog = new ConfirmLoadingDialog(this);
        }
        loadingDialog.show();
        loadingDialog.setMessage(tips);
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private X1File getCurrentFile() {
        // Null while the adapter is unset, for example when initData finished early.
        return adapter == null ? null : adapter.getItem(currentIndex);
    }

    private void deleteCurrentFile() {
        X1File file = getCurrentFile();
        if (file != null) {
            // Set before the outcome is known, so a later device-side failure still leaves it
            // true.
            hasDeleted = true;
            if (isLocalFile) {
                File f = new File(file.getLocation());
                // The list entry is removed whether or not a file existed on disk.
                if (f.exists()) {
                    f.delete();
                }
                onDeleteSuccess();
            } else {
                try {
                    // The path is encoded as UTF-8 and packed by AW_cdr_handle_file into a payload
                    // whose length getTotalSize gives. The answer is handled in onIOCtrlReturn.
                    byte[] bytes = file.getLocation().getBytes("UTF-8");
                    final IOCtrlMessage msg = new IOCtrlMessage(CCGlobal.deviceSid,
                            41004, UNIOCtrlDefs.AW_cdr_handle_file
                                    .combindContent(bytes), UNIOCtrlDefs.AW_cdr_handle_file
                                    .getTotalSize());
                    CCGlobal.sendIOCtrlMsgToDevs(msg);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no current file, only the loading dialog is closed.
            dismissLoading();
        }
    }

    private void onDeleteSuccess() {
        dismissLoading();
        // This guard is checked before removal, so it only catches a list that was already empty.
        if (files.isEmpty()) {
            finish();
            return;
        }
        if (currentIndex >= 0 && currentIndex < files.size()) {
            // Removes the entry from the shared list itself, not only from this screen's view of
            // it.
            files.remove(currentIndex);
        }

        if (!ListUtils.isEmpty(files)) {
            ToastUtils.show(R.string.toast_file_delete_success, true);
            adapter.notifyDataSetChanged();
            // This clamp only applies when the last photo was deleted. With 4 files and index 3
            // deleted, 3 remain and the index becomes 2. Deleting index 1 of 4 keeps index 1,
            // which now shows the photo that followed.
            if (currentIndex >= files.size()) {
                currentIndex = files.size() - 1;
            }
            viewPager.setCurrentItem(currentIndex);
            updateTitle(currentIndex);
        } else {
            // The last photo is gone, so the pager is refreshed and the screen closes with
            // RESULT_OK.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            finish();
        }
    }

    private void onBottomLeftClick() {
        X1File file = getCurrentFile();
        if (file == null) {
            return;
        }
        if (isLocalFile) {
            showShareDialog(file);
        } else {
            // Queues just this one file. The toast is the only feedback given here.
            DownloadQueue.getInstance().addFiles(Collections.singletonList(file));
            ToastUtils.show(R.string.toast_file_add_to_download_list, true);
        }
    }

    private void showShareDialog(X1File file) {
        if (shareDialog == null) {
            // Created lazily on first use, with this activity set once as its owner.
            shareDialog = new ShareDialog(this);
            shareDialog.setOwnerActivity(this);
        }
        shareDialog.show();

        // A fresh share entity is built from the current file on each call.
        ShareEntity entity = ShareUtils.fromFile(file);
        shareDialog.setShareEntity(this, entity);
    }

    private void toggleLock() {
        X1File file = getCurrentFile();
        if (file == null)
            return;

        try {
            // Sends the opposite of the current flag: 1 to lock, 0 to unlock. An unlocked file at
            // path p gives the text "1,p". The local flag only changes when the 41181 reply
            // arrives.
            int value = file.isLocked() ? 0 : 1;
            // Locale.US fixes how the number is formatted, whatever the phone's locale.
            String data = String.format(Locale.US, "%d,%s", value, file.getLocation());
            byte[] bytes = data.getBytes("UTF-8");
            IOCtrlMessage msg = new IOCtrlMessage(CCGlobal.deviceSid,
                    41180, bytes, bytes.length);
            CCGlobal.sendIOCtrlMsgToDevs(msg);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also passed on to ShareDispatcher after the base class handles
        // it.
        ShareDispatcher.onActivityResult(requestCode, resultCode, data);
    }

    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            PhotoPagerAdapter adapter = (PhotoPagerAdapter) viewPager.getAdapter();
            if (adapter != null) {
                updateTitle(position);
                // 将前一个图片的缩放还原
                PhotoView photoView = adapter.getPhotoView(currentIndex);
                if (photoView != null && photoView.getScale() != 1.0f) {
                    photoView.setScale(1.0f, 0, 0);
                }
            }
            currentIndex = position;
        }
    };

    private PhotoViewListeners.OnPhotoTapListener photoTapListener = new PhotoViewListeners.OnPhotoTapListener() {
        @Override
        public void onPhotoTap(View view, float x, float y) {
            // Each tap toggles the header and bottom bar together, judged by the header's current
            // visibility, with slide-out or slide-in animations.
            if (headView.getVisibility() == View.VISIBLE) {
                headView.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);
                headView.startAnimation(AnimationUtils
                        .loadAnimation(ShowPhotosActivity.this, R.anim.push_top_out));
                bottomView.startAnimation(AnimationUtils.loadAnimation(ShowPhotosActivity.this,
                        R.anim.push_bottom_out));
            } else {
                headView.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                headView.startAnimation(AnimationUtils
                        .loadAnimation(ShowPhotosActivity.this, R.anim.push_top_in));
                bottomView.startAnimation(AnimationUtils.loadAnimation(ShowPhotosActivity.this,
                        R.anim.push_bottom_in));
            }

        }
    };

    /**
     * Builds pages from the same files list and offers lookup of an existing page's PhotoView.
     */
    private class PhotoPagerAdapter extends BaseViewPagerAdapter<X1File> {

        @Override
        public View getItemView(int position) {
            // The public item view is the PhotoView inside the page, not the inflated page root.
            return getPhotoView(position);
        }

        public PhotoPagerAdapter(List<X1File> data) {
            super(data);
        }

        @Override
        protected View createItemView(int position) {
            View contentView = View.inflate(ShowPhotosActivity.this, R.layout.item_view_pager_photo, null);
            TornerenLoadingLayout loadingLayout = ViewUtils.findView(contentView, R.id.loading_layout);
            PhotoView photoView = ViewUtils.findView(contentView, R.id.photo_view);
            // Every page shares one tap listener, so a tap on any photo toggles the bars.
            photoView.setOnPhotoTapListener(photoTapListener);
            bindPhoto(position, photoView, loadingLayout);
            return contentView;
        }

        private void bindPhoto(int position, final PhotoView photoView, final TornerenLoadingLayout loadingLayout) {
            X1File file = files.get(position);
            if (file == null) {
                return;
            }
            // 先检查本地是否存在该文件，若不存在则使用网络加载
            String path = getLocalPath(file.getName());
            // A copy in the local photo directory wins over the network. The path is turned into a
            // file URI for ImageLoader.
            String url = StringUtils.isEmpty(path) ? file.getUrl() : "file:///" + path;

            final ImageLoader loader = ImageLoader.getInstance();
            // The retry button reloads the same URI that was chosen here.
            loadingLayout.setErrorViewClickListener(createRetryListener(loader,url, photoView, loadingLayout));
            loader.displayImage(url, photoView, displayOptions, createLoadingListener(loadingLayout));
        }

        private String getLocalPath(String name) {
            // Looks the file up by name only. It returns null when no such file exists, which
            // bindPhoto treats as empty.
            String path = FileNameUtil.buildPath(CCGlobal.PHOTO_DIR, name);
            if (new File(path).exists()) {
                return path;
            }
            return null;
        }

        private View.OnClickListener createRetryListener(final ImageLoader loader, final String uri,
                                                         final PhotoView photoView, final TornerenLoadingLayout loadingLayout) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loading state is shown again before reloading, replacing the error view.
                    loadingLayout.showLoading();
                    loader.displayImage(uri, photoView, displayOptions, createLoadingListener(loadingLayout));
                }
            };
        }

        private ImageLoadingListener createLoadingListener(final TornerenLoadingLayout loadingLayout) {
            // Only start, failure and completion are handled. On completion the whole loading
            // layout is hidden.
            return new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.VISIBLE);
                        loadingLayout.showLoading();
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (loadingLayout != null) {
                        loadingLayout.showError();
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                }
            };
        }

        public PhotoView getPhotoView(int position) {
            // Null when the base adapter holds no view for that position.
            View v = super.getItemView(position);
            if (v != null) {
                return ViewUtils.findView(v, R.id.photo_view);
            }
            return null;
        }
    }

}
