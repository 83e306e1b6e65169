/*
 * Runs the compose screen for a share post, with subclasses supplying the files, category, file
 * type, request keys, total size, cover and video duration. onCreate restores the saved title,
 * content and tags, and refreshes config and tags in the background when SocialPrefs asks for it.
 * The header's right button checks the text and opens the upload dialog, whose upload view starts
 * UploadTask. Each UploadTask sends the file at index uploadedFiles.size() and then starts the
 * next UploadTask, or PublishTask once every path is done. Any failure empties uploadedFiles and
 * shows a confirm dialog, where confirm retries and cancel abandons the share and finishes.
 */
package com.torneren.V3.social;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.DeviceUtils;
import com.torneren.V3.R;
import com.torneren.V3.dialog.ConfirmDialog;
import com.torneren.V3.dialog.LoadingProgressDialog;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.social.adapter.PlaybackControl;
import com.torneren.V3.social.adapter.TagAdapter;
import com.torneren.V3.social.api.SocialApi;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.social.model.SocialCover;
import com.torneren.V3.social.model.SocialFile;
import com.torneren.V3.social.util.RichTextEditor;
import com.torneren.V3.social.util.SignUtils;
import com.torneren.V3.social.util.ValidationUtils;
import com.torneren.V3.social.widget.dialog.SocialUploadDialog;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.Logger;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.FileListCache;
import com.torneren.V3.util.common.MapUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p/>
 * 分享编辑界面基类
 */
public abstract class SocialEditActivity extends TornerenBaseActivity implements View.OnClickListener {
    /**
     * Base compose screen; a subclass must supply the layout and file details through the abstract
     * methods, and must not reorder the steps in onCreate.
     */
    private static final String logTag = SocialEditActivity.class.getSimpleName();
    private static final String prefTagKey = "pref_tag";
    private ConfigTask configTask;
    private TagListTask tagListTask;
    private EditText titleEdit;
    private EditText contentEdit;
    private RichTextEditor editor;
    private List<String> tagList;
    private TagAdapter tagAdapter;
    /**
     * Files uploaded so far, in path order; null until the first upload click. Its size is also
     * the index of the next path to upload.
     */
    private List<SocialFile> uploadedFiles;
    private long totalSize = 0;
    private long uploadedSize = 0;

    // 对话框
    private LoadingProgressDialog loadingDialog;
    private ConfirmDialog uploadFailDialog;
    private SocialUploadDialog uploadDialog;
    private ConfirmDialog exitDialog;

    // 异步任务
    private UploadTask uploadTask;
    private PublishTask publishTask;

    protected abstract void initView();

    protected abstract void initData();

    /**
     * 获取要上传的文件列表，按先后顺序上传
     */
    protected abstract List<String> getFilePaths();

    protected abstract int getCategory();

    protected abstract String getFileType();

    protected abstract String getFileUrlKey();

    /**
     * Total byte size of all files, read into totalSize when an upload starts.
     */
    protected abstract long getTotalSize();

    protected abstract String getCoverUrl();

    protected abstract long getVideoDuration();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class never calls setContentView, so initView must supply a layout holding
        // these ids before initInputs and the later steps look them up.
        initView();
        initInputs();
        initHeadView();
        initTagList();
        loadConfigIfNeeded();
        initData();
    }

    private void initInputs() {
        titleEdit = (EditText) findViewById(R.id.et_title_socialEdit);
        // Text saved through SocialPrefs is put back into both fields, so a draft carries over
        // into a new screen.
        titleEdit.setText(SocialPrefs.getSavedTitle(this));
        contentEdit = (EditText) findViewById(R.id.et_content_socialEdit);
        contentEdit.setText(SocialPrefs.getSavedContent(this));
    }

    protected void initHeadView() {
        TornerenHeadView headView = ViewUtils.findView(this, R.id.head_view);
        headView.setLeftClickListener(this);
        headView.setRightClickListener(this);
    }

    private void initTagList() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list_tag_socialEdit);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        tagList = new ArrayList<>();
        tagList.addAll(SocialPrefs.getTags(this));
        // loadTags runs before tagAdapter is assigned, but the task's onPostExecute is posted to
        // the main thread and runs after onCreate returns, so the adapter already exists by then.
        if (SocialPrefs.shouldRefreshTags(this)) {
            loadTags();
        }
        tagAdapter = new TagAdapter(this, tagList);
        tagAdapter.setItemClickListener(new PlaybackControl() {
            @Override
            public void onItemClick(View view, int position) {
                // A tag goes into whichever field has input focus, with the title field checked
                // first.
                if (titleEdit.isFocused()) {
                    insertTag(titleEdit, tagList.get(position));
                } else if (contentEdit.isFocusable()) {
                    insertTag(contentEdit, tagList.get(position));
                }
            }
        });
        recyclerView.setAdapter(tagAdapter);
    }

    private void loadConfigIfNeeded() {
        if (SocialPrefs.shouldRefreshConfig(this)) {
            // Any config task still running is cancelled first, so only one can write the saved
            // config.
            cancelTask(configTask);
            configTask = new ConfigTask();
            TaskExecutor.execute(configTask, new Void[0]);
        }
    }

    protected void loadTags() {
        cancelTask(tagListTask);
        tagListTask = new TagListTask();
        TaskExecutor.execute(tagListTask, new Void[0]);
    }

    private void cancelTask(AsyncTask task) {
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Inserts "#tag#" at the cursor and puts the whole text back; e.g. text "hello" with the
     * cursor at 5 and tag "run" becomes "hello#run#".
     */
    private void insertTag(EditText edit, String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append(edit.getText().toString());
        sb.insert(edit.getSelectionStart(), "#" + tag + "#");
        edit.setText(sb.toString());
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingProgressDialog(this);
        }
        loadingDialog.show();
        // Not cancelable, so the dialog closes only through dismissDialog or the cancel listener
        // routed to onClick.
        loadingDialog.setCancelable(false);
        loadingDialog.setProgressValue(0);
        loadingDialog.setMessage(R.string.social_tip_resourceUpload);
        loadingDialog.setOnCancelClickListener(this);
    }

    private void showUploadFailed() {
        // Emptying the list means a retry uploads every file again from the first path.
        if (uploadedFiles != null) {
            uploadedFiles.clear();
        }
        dismissDialog(loadingDialog);
        // The dialog is built once and reused, and its confirm and cancel buttons are handled by
        // onClick.
        if (uploadFailDialog == null) {
            uploadFailDialog = new ConfirmDialog(this);
            uploadFailDialog.show();
            uploadFailDialog.setMessage(R.string.social_tip_resourceUploadFail);
            uploadFailDialog.setOnConfirmClickListener(this);
            uploadFailDialog.setOnCancelClickListener(this);
        } else {
            uploadFailDialog.show();
        }
    }

    protected void showUploadDialog() {
        if (isFinishing()) {
            return;
        }
        if (uploadDialog == null) {
            uploadDialog = new SocialUploadDialog(this);
        }
        uploadDialog.show();
        uploadDialog.setUploadClickListener(this);
    }

    private void dismissDialog(Dialog dialog) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Builds the signed string "app_key=..&name=..&size=..&type=..&uin=.." with the secret
     * appended with no separator, then digests it. The fields and their order must match the
     * params in uploadFile. For name "a.mp4" and size 2048 it contains "&name=a.mp4&size=2048".
     */
    private String buildSign(String name, long size, String uin) {
        StringBuilder sb = new StringBuilder();
        sb.append("app_key=");
        sb.append("YOUR_APP_KEY");
        sb.append("&name=");
        sb.append(name);
        sb.append("&size=");
        sb.append(size);
        sb.append("&type=");
        sb.append(getFileType());
        sb.append("&uin=");
        sb.append(uin);
        sb.append("YOUR_APP_SECRET");
        return SignUtils.digest(sb.toString());
    }

    private void startUpload() {
        // Any upload still running is cancelled before the next one starts, so only one UploadTask
        // changes uploadedFiles at a time.
        cancelTask(uploadTask);
        uploadTask = new UploadTask();
        TaskExecutor.execute(uploadTask, new Void[0]);
    }

    private void startPublish() {
        cancelTask(publishTask);
        publishTask = new PublishTask();
        TaskExecutor.execute(publishTask, new Void[0]);
    }

    /**
     * Joins the uploaded URLs with commas in upload order, e.g. URLs "u1" and "u2" give "u1,u2";
     * gives "" when nothing has been uploaded.
     */
    public String joinFileUrls() {
        StringBuilder sb = null;
        for (SocialFile file : uploadedFiles) {
            if (sb != null) {
                sb.append(",");
            } else {
                sb = new StringBuilder();
            }
            sb.append(file.getUrl());
        }
        if (sb == null) {
            return "";
        }
        return sb.toString();
    }

    /**
     * Same join for file keys; since both read uploadedFiles in the same order, the nth key
     * belongs to the nth URL.
     */
    public String joinFileKeys() {
        StringBuilder sb = null;
        for (SocialFile file : uploadedFiles) {
            if (sb != null) {
                sb.append(",");
            } else {
                sb = new StringBuilder();
            }
            sb.append(file.getFile_key());
        }
        if (sb == null) {
            return "";
        }
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left_button:
                showExitConfirm();
                break;
            case R.id.head_right_tv:
                // Submit path: both fields must pass ValidationUtils, the title may have at most
                // 100 characters and the content at most 300. The first failed check shows a toast
                // and stops.
                if (!ValidationUtils.isValid(titleEdit, contentEdit)) {
                    return;
                }
                if (titleEdit.getText().toString().length() > 100) {
                    ToastUtils.show(String.format(getString(R.string.social_tip_textTooLong),
                            getString(R.string.social_title), 100), false);
                    return;
                }
                if (contentEdit.getText().toString().length() > 300) {
                    ToastUtils.show(String.format(getString(R.string.social_tip_textTooLong),
                            getString(R.string.social_content), 300), false);
                    return;
                }
                showUploadDialog();
                break;
            case R.id.dialog_button_confirm:
                dismissDialog(uploadFailDialog);
                showLoading();
                // Retry after a failure: the uploaded count is compared with the path count to
                // choose between uploading the remaining files and publishing again.
                if (uploadedFiles.size() != getFilePaths().size()) {
                    loadingDialog.setMessage(R.string.social_tip_resourceUpload);
                    startUpload();
                } else {
                    loadingDialog.setMessage(R.string.social_tip_resourceSharing);
                    startPublish();
                }
                break;
            case R.id.dialog_button_cancel:
                cancelUpload();
                break;
            // Starting an upload: the list is created if needed, totalSize is read fresh, and the
            // first UploadTask is started.
            case R.id.social_uplaod_view:
                dismissDialog(uploadDialog);
                showLoading();
                if (uploadedFiles == null) {
                    uploadedFiles = FileListCache.newArrayList();
                }
                uploadedSize = 0;
                totalSize = getTotalSize();
                Logger.debug("mUploadFileSize--->" + totalSize);
                startUpload();
                break;
        }
    }

    private void cancelUpload() {
        // Clears the uploaded list, closes both dialogs, cancels both tasks and closes the screen,
        // so a cancelled share leaves nothing running.
        uploadedFiles.clear();
        dismissDialog(uploadFailDialog);
        dismissDialog(loadingDialog);
        cancelTask(uploadTask);
        cancelTask(publishTask);
        ToastUtils.show(R.string.social_tip_cancel_share, false);
        finish();
    }

    protected void showExitConfirm() {
        if (isFinishing()) {
            return;
        }
        // Returns early if the exit dialog is already showing, so repeated back presses never
        // stack dialogs.
        if (exitDialog != null && exitDialog.isShowing()) {
            return;
        }
        if (exitDialog == null) {
            exitDialog = new ConfirmDialog(this);
        }
        exitDialog.show();
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.setMessage(R.string.social_video_edit_tips);
        exitDialog.setOnConfirmClickListener(exitClickListener);
        exitDialog.setOnCancelClickListener(cancelExitListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is not passed to super; it shows the exit confirmation, and only its
        // confirm button closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitConfirm();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private View.OnClickListener exitClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            dismissDialog(exitDialog);
            finish();
        }
    };
    private View.OnClickListener cancelExitListener = new View.OnClickListener() {
        public void onClick(View v) {
            dismissDialog(exitDialog);
        }
    };

    /**
     * Uploads one file, the path at index uploadedFiles.size(); e.g. with 3 paths and 1 done it
     * sends paths.get(1). Returns null when there are no paths or all are done, and UploadTask
     * treats null as a failure.
     */
    private HttpResult uploadFile(List<String> filePaths) {
        if (ListUtils.isEmpty(filePaths) || uploadedFiles.size() >= filePaths.size()) {
            return null;
        }
        // Name and size are read from the file on disk, and the same values go into both the
        // params and the sign.
        String filePath = filePaths.get(uploadedFiles.size());
        Logger.debug("path--->" + filePath);
        File file = new File(filePath);
        String fileName = file.getName();
        long fileSize = file.length();
        List<String[]> params = new ArrayList<>();
        String uin = UserSession.getUin(this);
        params.add(new String[]{"app_key", "YOUR_APP_KEY"});
        params.add(new String[]{"name", fileName});
        params.add(new String[]{"size", String.valueOf(fileSize)});
        params.add(new String[]{"type", getFileType()});
        params.add(new String[]{"uin", uin});
        params.add(new String[]{"sign", buildSign(fileName, fileSize, uin)});
        return SocialApi.uploadFile(params, new String[]{"file_name", fileName, "application/octet-stream", filePath});
    }

    private void sendRefreshBroadcast() {
        // Tells the list screen to reload so the new post shows up there.
        Intent intent = new Intent(SocialListFragment.ACTION_REFRESH);
        sendBroadcast(intent);
    }

    // 拼装发布分享请求参数
    private HttpResult buildPublishRequest() {
        Map<String, String> params = MapUtils.newMap();
        params.put("title", titleEdit.getText().toString());
        params.put("content", contentEdit.getText().toString());
        params.put("category", String.valueOf(getCategory()));
        // The subclass chooses the key for the URL list; file_keys is joined in the same order as
        // the URLs.
        params.put(getFileUrlKey(), joinFileUrls());
        params.put("file_keys", joinFileKeys());
        params.put("video_duration", String.valueOf(getVideoDuration()));
        params.put("product_type", DeviceUtils.getProductType(this));
        return SocialApi.publish(params);
    }

    private Social buildSocial(String shareUrl) {
        Social social = new Social();
        social.setCategory(getCategory());
        social.setContent(contentEdit.getText().toString());
        social.setTitle(titleEdit.getText().toString());
        social.setShare_url(shareUrl);
        // The cover sent to the share-complete screen always has a count of 1, with the URL from
        // getCoverUrl.
        SocialCover cover = new SocialCover();
        cover.setCount(1);
        cover.setUrl(getCoverUrl());
        social.setCover(cover);
        return social;
    }

    private void openShareComplete(Social social) {
        // Share type comes from the upload dialog's choice, or -1 if that dialog was never
        // created.
        int type = uploadDialog != null ? uploadDialog.getShareType() : -1;
        Intent intent = new Intent(this, SocialShareCompleteActivity.class);
        intent.putExtra("SocialShareCompleteActivity.tag.social", social);
        intent.putExtra("SocialShareCompleteActivity.tag.share.type", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }

    private class UploadTask extends AsyncTask<Void, Void, HttpResult> {
        private List<String> filePaths;

        public UploadTask() {
            // The path list is taken when the task is built, so the index and the completion check
            // use the same list for the whole step.
            filePaths = getFilePaths();
        }

        @Override
        protected HttpResult doInBackground(Void... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            handleResult(result);
        }

        protected HttpResult request(Void... params) {
            return uploadFile(filePaths);
        }

        protected void handleResult(HttpResult result) {
            super.onPostExecute(result);
            // A step succeeds only when the code is 0, the data is present and it parses into a
            // SocialFile. Every other result, a JSON error included, goes to showUploadFailed.
            if (result != null && result.getCode() == 0 && result.getData() != null) {
                try {
                    SocialFile file = JSON.parseObject(result.getData(), SocialFile.class);
                    if (file != null) {
                        uploadedFiles.add(file);
                        // Each success adds one file and starts either the next UploadTask or,
                        // once the count reaches the path count, PublishTask.
                        if (uploadedFiles.size() == filePaths.size()) {
                            startPublish();
                        } else {
                            startUpload();
                        }
                    } else {
                        showUploadFailed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showUploadFailed();
                }
            } else {
                showUploadFailed();
            }
        }
    }

    private class PublishTask extends AsyncTask<Void, Void, HttpResult> {
        @Override
        protected HttpResult doInBackground(Void... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            handleResult(result);
        }

        protected HttpResult request(Void... params) {
            return buildPublishRequest();
        }

        protected void handleResult(HttpResult result) {
            super.onPostExecute(result);
            // Publish counts as failed when the result is null, the code is non-zero or the data
            // is empty; the failure path also empties uploadedFiles.
            if (result == null || result.getCode() != 0 || StringUtils.isEmpty(result.getData())) {
                showUploadFailed();
            } else {
                // On success the screen is closed and a refresh is broadcast; with share_url in
                // the reply the share-complete screen opens, and without it a success toast is
                // shown.
                dismissDialog(loadingDialog);
                sendRefreshBroadcast();
                finish();
                JSONObject jsonObject = JSON.parseObject(result.getData());
                if (jsonObject != null && jsonObject.containsKey("share_url")) {
                    String shareUrl = jsonObject.getString("share_url");
                    Social social = buildSocial(shareUrl);
                    openShareComplete(social);
                } else {
                    ToastUtils.show(R.string.social_tip_resourceShareSuc, true);
                }
            }
        }
    }

    private class ConfigTask extends AsyncTask<Void, Void, HttpResult> {
        @Override
        protected HttpResult doInBackground(Void... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            handleResult(result);
        }

        protected HttpResult request(Void... params) {
            HttpResult result = SocialApi.getConfig();
            // Bad replies become null here on the background thread, so handleResult only has to
            // check for null.
            if (result == null || result.getCode() != 0 || StringUtils.isEmpty(result.getData())) {
                return null;
            }
            return result;
        }

        protected void handleResult(HttpResult result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }
            // The raw config data is stored as it is; onCreate uses
            // SocialPrefs.shouldRefreshConfig to decide whether to fetch it again.
            SocialPrefs.saveConfig(SocialEditActivity.this, result.getData());
        }
    }

    private class TagListTask extends AsyncTask<Void, Void, HttpResult> {
        @Override
        protected HttpResult doInBackground(Void... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            handleResult(result);
        }

        protected HttpResult request(Void... params) {
            HttpResult result = SocialApi.getTags();
            if (result == null || result.getCode() != 0 || StringUtils.isEmpty(result.getData())) {
                return null;
            }
            return result;
        }

        protected void handleResult(HttpResult result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }
            // saveTags returns the parsed list. tagList is cleared and refilled in place, and the
            // adapter is then notified of the new contents.
            List<String> list = SocialPrefs.saveTags(SocialEditActivity.this, result.getData());
            if (list != null) {
                tagList.clear();
                tagList.addAll(list);
                tagAdapter.notifyDataSetChanged();
            }
        }
    }
}
