/*
 * Shows one photo post received as the "item" intent extra, with header views for the author,
 * photos, like and view counts and liked users, above a paged comment list. Comment pages are
 * requested through LoadMoreWrapper's load-more callback or a tap on the footer, using the cid of
 * the last loaded comment as the cursor. AsyncTasks post their results back on the UI thread into
 * the shared `comments` list and the footer state, and the adapter reads that list. Liking,
 * collecting, commenting and deleting go through SocialApi and the presenter singletons. finish()
 * returns the post as it now stands to the caller, with the list position it was opened from.
 */
package com.torneren.V3.social.detail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.torneren.V3.TornerenApplication;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.dialog.ConfirmDialog;
import com.torneren.V3.dialog.ConfirmLoadingDialog;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.model.ShareEntity;
import com.torneren.V3.share.ShareDialog;
import com.torneren.V3.share.ShareDispatcher;
import com.torneren.V3.share.ShareUtils;
import com.torneren.V3.social.SocialTipOffActivity;
import com.torneren.V3.social.request.CollectPresenter;
import com.torneren.V3.social.request.LikePresenter;
import com.torneren.V3.social.api.SocialApi;
import com.torneren.V3.social.model.Comment;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.social.model.SocialUserData;
import com.torneren.V3.social.widget.ListLoadFooter;
import com.torneren.V3.social.widget.SocialDetailTool;
import com.torneren.V3.social.widget.SocialDetailUserInfo;
import com.torneren.V3.social.widget.SocialMultiPhotoLayout;
import com.torneren.V3.social.widget.SocialUserLayout;
import com.torneren.V3.social.widget.dialog.OperateDialog;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.user.homepage.OtherHomePageActivity;
import com.torneren.V3.user.homepage.OwnHomePageActivity;
import com.torneren.V3.user.model.UserInfo;
import com.torneren.V3.util.DownloadExecutor;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.FileListCache;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.meltelin.un.tool.util.CCGlobal;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;
import com.zhy.adapter.recyclerview.wrapper.LoadMoreWrapper;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is its own click handler for the head buttons, the send button, the header tool and
 * the operate-dialog options, and it receives callbacks from the collect and like presenters and
 * from comment rows.
 */
public class SocialPhotoDetailActivity extends TornerenBaseActivity
        implements View.OnClickListener, CollectPresenter.CollectListener, LikePresenter.LikeListener, CommentAdapter.CommentActionListener {
    /**
     * Type codes passed to SocialApi and LikePresenter: a post (also sent with new comments) or
     * a comment.
     */
    private static final int TYPE_SOCIAL = 1;
    private static final int TYPE_COMMENT = 2;
    /**
     * A page with fewer comments than this is taken as the last one; for example, a reply with 7
     * comments sets hasMore to false and shows the all-loaded tip.
     */
    private static final int PAGE_SIZE = 10;
    private Social social;
    private TornerenHeadView headView;
    private RecyclerView recyclerView;
    private SocialUserLayout userLayout;
    private CommentAdapter commentAdapter;
    private LoadMoreWrapper loadMoreWrapper;
    private ListLoadFooter loadFooter;

    /**
     * The adapter is given this same list in initAdapter, so every change must be followed by
     * notifyDataSetChanged on loadMoreWrapper. It is a LinkedList so that a comment just sent can
     * be placed at the head with addFirst.
     */
    private LinkedList<Comment> comments = FileListCache.newLinkedList();
    /**
     * 是否正在刷新（加载更多的时候不属于刷新）
     */
    private boolean refreshing = false;
    /**
     * 下一页是否还有数据
     */
    private boolean hasMore = true;
    /**
     * 列表中动态是否为用户自己的动态
     */
    private boolean isOwnSocial = false;

    /**
     * A null value means a plain comment on the post. onReplyClick sets it, the comment button
     * clears it, and buildCommentContent reads it to add the reply prefix.
     */
    private SocialUserData replyTarget;
    private EditText inputEdit;
    private InputMethodManager inputMethodManager;
    private LikePresenter likePresenter;
    private CollectPresenter favoritePresenter;
    private LoadCommentsTask loadCommentsTask;
    private SendCommentTask sendCommentTask;
    private DeleteSocialTask deleteTask;
    private ConfirmLoadingDialog loadingDialog;
    private ShareDialog shareDialog;
    private OperateDialog operateDialog;
    private ConfirmDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_detail);
        // initData must run first, because initHeadView and initAdapter read `social` and expect
        // the intent to carry the "item" extra.
        initData();
        initHeadView();
        initRecyclerView();
        loadLikedUsers();
    }

    private void initData() {
        social = getIntent().getParcelableExtra("item");
        initPresenters();
        // With no post or no author, isOwnSocial stays false, so the more menu offers report
        // instead of delete.
        if (social == null || social.getUser() == null) {
            return;
        }
        isOwnSocial = UserSession.isCurrentUser(this, social.getUser().getUin());
    }

    private void initPresenters() {
        // 标识为刷新状态
        refreshing = true;
        likePresenter = LikePresenter.getInstance();
        favoritePresenter = CollectPresenter.getInstance();
        favoritePresenter.setCollectListener(this);
    }

    private void initHeadView() {
        headView = ViewUtils.findView(this, R.id.head_view);
        headView.setCenterStr(social.getTitle());
        headView.setLeftClickListener(this);
        headView.setRightClickListener(this);
        // Guests cannot open the more menu, because the right head control is hidden.
        if (!UserSession.isLogin(this)) {
            headView.setRightDetialVisible(View.INVISIBLE);
        }
        inputEdit = ViewUtils.findView(this, R.id.id_input);
        findViewById(R.id.click_send).setOnClickListener(this);
    }

    private void initRecyclerView() {
        recyclerView = ViewUtils.findView(this, R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        initAdapter();
    }

    private void initAdapter() {
        commentAdapter = new CommentAdapter(this, comments);
        commentAdapter.setCommentCount(social.getComment_count());
        commentAdapter.setCommentActionListener(this);
        // The headers are shown in the order they are added: author info, photos, like tool, liked
        // users. LoadMoreWrapper wraps everything, so the footer follows the comments and all
        // refreshes must go through it.
        HeaderAndFooterWrapper headerAndFooterWrapper = new HeaderAndFooterWrapper(commentAdapter);
        SocialDetailUserInfo userInfo = new SocialDetailUserInfo(this);
        userInfo.setUserInfo(social);
        userInfo.setViewClickListener(this);
        headerAndFooterWrapper.addHeaderView(userInfo);
        SocialMultiPhotoLayout socialPhoto = new SocialMultiPhotoLayout(this);
        socialPhoto.setPhotos(social.getPreview(), social.getImgs_url());
        headerAndFooterWrapper.addHeaderView(socialPhoto);
        SocialDetailTool tool = new SocialDetailTool(this);
        tool.setLikeAndLookupCount(social.isMyLike(), social.getLookup_count());
        tool.setOnClickListener(this);
        headerAndFooterWrapper.addHeaderView(tool);
        userLayout = new SocialUserLayout(this);
        headerAndFooterWrapper.addHeaderView(userLayout);
        loadMoreWrapper = new LoadMoreWrapper(headerAndFooterWrapper);
        loadFooter = new ListLoadFooter(this);
        // A clickable footer lets a tap retry the load. The result handler turns this off once no
        // pages remain and back on after an error.
        loadFooter.setClickable(true);
        loadFooter.setOnClickListener(loadMoreClickListener);
        loadMoreWrapper.setLoadMoreView(loadFooter);
        loadMoreWrapper.setOnLoadMoreListener(new LoadMoreWrapper.OnLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadMoreComments();
            }
        });
        recyclerView.setAdapter(loadMoreWrapper);
    }

    private void loadMoreComments() {
        // The check stops overlapping requests and any request after the last page. With no
        // comments the cursor is 0; if the last loaded comment has cid 532, the next page is
        // requested from cursor 532.
        if (!loadFooter.isLoading() && hasMore) {
            int cursor;
            if (ListUtils.isEmpty(comments)) {
                cursor = 0;
            } else {
                cursor = comments.get(comments.size() - 1).getCid();
            }
            loadFooter.showLoadingTip(R.string.social_loadTip_loading);
            loadComments(cursor);
        }
    }

    private void loadLikedUsers() {
        // The request runs off the UI thread, and view updates reach the UI only through
        // runOnUiThread. A parse failure is only logged, and an empty user list leaves the layout
        // untouched.
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpResult result = SocialApi.getLikedUsers(TYPE_SOCIAL, social.getId(), 1);
                if (result != null && result.getData() != null) {
                    try {
                        List<SocialUserData> users = JSON.parseArray(result.getData(), SocialUserData.class);
                        if (!ListUtils.isEmpty(users)) {
                            runOnUiThread(createLikedUsersUpdater(users));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private Runnable createLikedUsersUpdater(final List<SocialUserData> users) {
        return new Runnable() {
            @Override
            public void run() {
                userLayout.setLikeInfo(social.getLike_count(), social.isMyLike());
                userLayout.setLikeUsers(TornerenApplication.getInstance(), users, social.getId());
            }
        };
    }

    private void cancelTask(AsyncTask task) {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a replaced or
        // abandoned task cannot apply a stale result to the list or the views.
        if (task != null) task.cancel(true);
    }

    // 获取评论
    private void loadComments(int cursor) {
        // Only one comment load runs at a time. The parameters are [post id, cursor], and
        // requestComments returns null if fewer than two are given.
        cancelTask(loadCommentsTask);
        loadCommentsTask = new LoadCommentsTask();
        TaskExecutor.execute(loadCommentsTask, new Integer[]{social.getId(), cursor});
    }

    private class LoadCommentsTask extends AsyncTask<Integer, Void, HttpResult> {
        @Override
        protected HttpResult doInBackground(Integer... params) {
            return requestComments(params);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            onCommentsResult(result);
        }

        protected HttpResult requestComments(Integer... params) {
            if (params == null || params.length < 2) {
                return null;
            } else {
                return SocialApi.getComments(params);
            }
        }

        protected void onCommentsResult(HttpResult result) {
            super.onPostExecute(result);
            // A null result means the request produced nothing. The footer shows an error and
            // stays clickable so the user can retry.
            if (result == null) {
                loadFooter.setClickable(true);
                loadFooter.showErrorTip(R.string.social_loadTip_loadDateEmpty);
                return;
            }
            String data = result.getData();
            // A non-zero code, no data or an empty JSON array ends paging. `refreshing` picks the
            // tip: none yet on the first load, all loaded on later ones.
            if (result.getCode() != 0 || StringUtils.isEmpty(data) || data.equals("[]")) {
                hasMore = false;
                loadFooter.setClickable(false);
                if (refreshing) {
                    loadFooter.showEndTip(R.string.social_tip_noComment);
                } else {
                    loadFooter.showEndTip(R.string.social_loadTip_hadLoadAll);
                }
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(data);
                // The payload is an object whose "latest" field holds the comment array. A missing
                // field throws and leaves the footer offering a retry.
                String latest = jsonObject.getString("latest");
                List<Comment> newComments = JSON.parseArray(latest, Comment.class);
                if (newComments != null) {
                    // Only the first successful page replaces the list; later pages are appended
                    // after the existing comments.
                    if (refreshing) {
                        comments.clear();
                        refreshing = false;
                    }
                    // For example, a full page of 10 keeps paging open and idles the footer, while
                    // a page of 4 closes it with the all-loaded tip.
                    if (newComments.size() < PAGE_SIZE) {
                        hasMore = false;
                        loadFooter.setClickable(false);
                        loadFooter.showEndTip(R.string.social_loadTip_hadLoadAll);
                    } else {
                        hasMore = true;
                        loadFooter.showIdle();
                    }
                    comments.addAll(newComments);
                    loadFooter.hideLoading();
                }
            } catch (org.json.JSONException e) {
                e.printStackTrace();
                loadFooter.setClickable(true);
                loadFooter.showErrorTip(R.string.social_loadTip_loadDateEmpty);
            }
            // This runs after both success and a parse error, so the footer state set above is
            // redrawn either way.
            loadMoreWrapper.notifyDataSetChanged();
        }
    }

    // 键盘的显示与隐藏
    private void toggleInputMethod() {
        // The manager is looked up once and kept.
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }
        // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown, so
        // the same call opens it to comment and closes it after a send.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void finish() {
        // Every exit returns RESULT_OK with the original list position (-1 if none was given) and
        // the current post, carrying any change to the like, comment or collect state. After a
        // deletion `social` is null, so the result carries no post.
        Intent intent = new Intent();
        intent.putExtra("position", getIntent().getIntExtra("position", -1));
        intent.putExtra("item", social);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The presenters are singletons that outlive this screen, so their listeners are detached
        // here. Running tasks are cancelled so that their result handlers never touch destroyed
        // views.
        super.onDestroy();
        if (favoritePresenter != null) {
            favoritePresenter.setCollectListener(null);
        }
        if (likePresenter != null) {
            likePresenter.setLikeListener(null);
        }
        cancelTask(loadCommentsTask);
        cancelTask(sendCommentTask);
        cancelTask(deleteTask);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.head_left_button:
            case R.id.head_left_tv:    // 返回
                finish();
                break;
            case R.id.head_right_button:
            case R.id.head_right_tv:    // 更多
                showOperateDialog();
                break;
            case R.id.click_comment:    // 评论
                if (!UserSession.isLogin(this)) {
                    ToastUtils.show(R.string.user_tip_operationNeedLogin, false);
                    return;
                }
                replyTarget = null;
                inputEdit.setText("");
                inputEdit.setHint("");
                toggleInputMethod();
                break;
            case R.id.click_like:   // 点赞
                // The local like state is flipped first, and the new value is then sent as the
                // action. Only post likes register this activity as the listener; comment likes
                // clear it in onCommentLiked.
                social.updateLiked();
                likePresenter.setLikeListener(this);
                likePresenter.like(TYPE_SOCIAL, social.getId(), social.getLiked());
                break;
            case R.id.click_send:   // 发送内容
                // Empty text is rejected and text longer than 140 characters is rejected; exactly
                // 140 is allowed. The count covers only the typed text, not the reply prefix added
                // later.
                if (inputEdit.getText().toString().length() <= 0) {
                    ToastUtils.show(R.string.social_tip_comment_empty, false);
                    return;
                }
                if (inputEdit.getText().toString().length() > 140) {
                    ToastUtils.show(String.format(getString(R.string.social_tip_textTooLong),
                            getString(R.string.social_content), 140), false);
                    return;
                }
                sendComment();
                break;
            case R.id.click_share:  // 直接分享
                showShareDialog();
                break;
            case R.id.operate_first:    // 更多-分享
                operateDialog.dismiss();
                showShareDialog();
                break;
            case R.id.operate_second:   // 更多-删除或举报
                operateDialog.dismiss();
                if (isOwnSocial) {  // 删除
                    showDeleteConfirm();
                } else {    // 举报
                    Intent intent = new Intent(this, SocialTipOffActivity.class);
                    // The report screen gets only the post id.
                    intent.putExtra("id", social.getId());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    startActivity(intent);
                }
                break;
            case R.id.operate_third:    // 更多-收藏或取消收藏
                operateDialog.dismiss();
                // The current collected flag is turned into the action to send. The local flag
                // changes only when the presenter calls onCollectChanged.
                int action = CCGlobal.getOppValue(social.getIs_collected());
                favoritePresenter.collect(social.getId(), action);
                break;
            case R.id.operate_cancel:   // 更多-取消
                if (operateDialog != null) {
                    operateDialog.dismiss();
                }
                break;
            case R.id.userInfo:
                openOwnerHomePage();
                break;
        }
    }

    private void openOwnerHomePage() {
        if (social != null && social.getUser() != null) {
            openHomePage(social.getUser().changeToUserInfo());
        }
    }

    public void openHomePage(UserInfo user) {
        Intent intent = new Intent();
        // Both branches put the user under OwnHomePageActivity's key. CLEAR_TOP removes any
        // activities above an existing instance of the target.
        if (UserSession.isCurrentUser(this, user.getUin())) {
            intent.setClass(this, OwnHomePageActivity.class);
            intent.putExtra(OwnHomePageActivity.EXTRA_USER, user);
        } else {
            intent.setClass(this, OtherHomePageActivity.class);
            intent.putExtra(OwnHomePageActivity.EXTRA_USER, user);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }

    private void sendComment() {
        if (!UserSession.isLogin(this)) {
            ToastUtils.show(R.string.user_tip_operationNeedLogin, false);
            return;
        }
        // The loading dialog is shown before the task starts and is dismissed in
        // onSendCommentResult whatever the outcome. The task receives the type, post id and
        // content as strings, and requestSendComment returns null if fewer than three are given.
        showLoadingDialog(R.string.social_tip_request);
        cancelTask(sendCommentTask);
        sendCommentTask = new SendCommentTask();
        String type = String.valueOf(TYPE_SOCIAL);
        String id = String.valueOf(social.getId());
        String content = buildCommentContent();
        TaskExecutor.execute(sendCommentTask, new String[]{type, id, content});
    }

    private String buildCommentContent() {
        StringBuilder content = new StringBuilder();
        if (replyTarget != null) {
            // A reply puts a JSON-like tag before the typed text; for example, a reply to uin 1001
            // with the text "hi" produces @{"uin":1001}hi.
            content.append("@{");
            content.append("\"uin\"").append(":").append(replyTarget.getUin());
            content.append("}");
        }
        return content.append(inputEdit.getText().toString()).toString();
    }

    private class SendCommentTask extends AsyncTask<String, Void, HttpResult> {
        @Override
        protected HttpResult doInBackground(String... params) {
            return requestSendComment(params);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            onSendCommentResult(result);
        }

        protected HttpResult requestSendComment(String... params) {
            if (params == null || params.length < 3) return null;
            return SocialApi.sendComment(params);
        }

        protected void onSendCommentResult(HttpResult result) {
            super.onPostExecute(result);
            // The dialog is closed before any early return. A null result then ends with no
            // message, and a non-zero code shows the server's error.
            dismissLoadingDialog();
            if (result == null) return;
            if (result.getCode() != 0) {
                result.showServerError(SocialPhotoDetailActivity.this);
                return;
            }
            ToastUtils.show(R.string.social_tip_sendCommentSuc, true);
            // The post's own comment state is updated on any success, even when no comment object
            // comes back to display.
            social.addComment();
            toggleInputMethod();
            if (!StringUtils.isEmpty(result.getData())) {
                Comment comment = JSON.parseObject(result.getData(), Comment.class);
                // When the list was empty, the footer would still show the no-comment tip, so it
                // switches to the all-loaded tip before the new comment is inserted.
                if (comments.size() == 0) {
                    loadFooter.showEndTip(R.string.social_loadTip_hadLoadAll);
                }
                inputEdit.setText("");
                // The new comment goes at the head of the list, so it appears above older comments
                // without reloading the page.
                comments.addFirst(comment);
                commentAdapter.onCommentAdded();
                loadMoreWrapper.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Share results arrive here and must be passed to ShareDispatcher for the share flow to
        // finish.
        ShareDispatcher.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCollectChanged() {
        if (social != null) {
            // The next time the more menu opens, it reads this flag to choose the collect or
            // cancel-collect label.
            social.updateCollected();
        }
    }

    @Override
    public void refreshUserLayout() {
        if (userLayout != null) {
            userLayout.refreshLikeUsers(this);
        }
    }

    @Override
    public void onCommentLiked(int commentId, int action) {
        // The listener is cleared first, so a comment like leaves no callback registered to this
        // activity.
        likePresenter.setLikeListener(null);
        likePresenter.like(TYPE_COMMENT, commentId, action);
    }

    @Override
    public void onReplyClick(SocialUserData targetUser, int position) {
        if (!UserSession.isLogin(this)) {
            ToastUtils.show(R.string.user_tip_operationNeedLogin, false);
            return;
        }
        replyTarget = targetUser;
        inputEdit.setText("");
        // The hint shows the reply label followed by the target's nick, while the text box is
        // cleared for a new reply.
        inputEdit.setHint(getString(R.string.social_reply) + targetUser.getNick() + ":");
        toggleInputMethod();
    }

    @Override
    public void onUserClick(SocialUserData user) {
        if (user != null) {
            openHomePage(user.changeToUserInfo());
        }
    }

    private void showOperateDialog() {
        // 第一次创建，初始化 dialog
        if (operateDialog == null) {
            operateDialog = new OperateDialog(this);
            operateDialog.show();
            operateDialog.setOperateTexts(getString(R.string.social_share), getString(isOwnSocial ? R.string.social_delete : R.string.social_tipOff));
            operateDialog.setOperateClickListener(this);
            if (!isOwnSocial) {  // 自己的动态不显示收藏选项
                operateDialog.setThirdOperate(social.getIs_collected() == 1 ? R.string.social_cancel_collect : R.string.social_collect, this);
            }
        } else {
            operateDialog.show();
            if (!isOwnSocial) {  // 自己的动态不显示收藏选项
                operateDialog.setThirdOperate(social.getIs_collected() == 1 ? R.string.social_cancel_collect : R.string.social_collect, this);
            }
        }
    }

    /**
     * Footer taps go through the same guard as automatic load-more, so a tap during a load or
     * after the last page does nothing.
     */
    private View.OnClickListener loadMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadMoreComments();
        }
    };

    private void showShareDialog() {
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this);
        }
        shareDialog.show();
        // The share data is rebuilt from the current post every time the dialog opens.
        ShareEntity share = ShareUtils.fromSocial(social);
        shareDialog.setShareEntity(this, share);
    }

    private void showLoadingDialog(int strId) {
        // One loading dialog is created lazily and reused for both sending and deleting.
        if (loadingDialog == null) {
            loadingDialog = new ConfirmLoadingDialog(this);
            loadingDialog.show();
            loadingDialog.setMessage(strId);
        } else {
            loadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void showDeleteConfirm() {
        // The confirm and cancel listeners are attached once, when the dialog is first created;
        // later calls only show it again.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this);
            confirmDialog.show();
            confirmDialog.setMessage(R.string.social_tip_deleteConfirm);
            confirmDialog.setOnCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmDialog != null) {
                        confirmDialog.cancel();
                    }
                }
            });
            confirmDialog.setOnConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    showLoadingDialog(R.string.social_tip_deleting);
                    deleteSocial();
                }
            });
        } else {
            confirmDialog.show();
        }
    }

    private void deleteSocial() {
        showLoadingDialog(R.string.social_tip_deleting);
        cancelTask(deleteTask);
        deleteTask = new DeleteSocialTask();
        // The task takes no parameters and reads the post id from `social` on the background
        // thread.
        TaskExecutor.execute(deleteTask, new Void[0]);
    }

    private class DeleteSocialTask extends AsyncTask<Void, Void, HttpResult> {
        @Override
        protected HttpResult doInBackground(Void... params) {
            return requestDelete(params);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            onDeleteResult(result);
        }

        protected HttpResult requestDelete(Void... params) {
            return SocialApi.deleteSocial(social.getId());
        }

        protected void onDeleteResult(HttpResult result) {
            super.onPostExecute(result);
            // The dialog is closed before any early return. A null result ends with no message,
            // and a non-zero code shows the server's error.
            dismissLoadingDialog();
            if (result == null) return;
            if (result.getCode() != 0) {
                result.showServerError(SocialPhotoDetailActivity.this);
                return;
            }
            ToastUtils.show(R.string.social_tip_deleteSuc, true);
            // Clearing `social` before finish() makes the result intent carry a null "item" for
            // this position.
            social = null;
            finish();
        }
    }
}
