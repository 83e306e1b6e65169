/*
 * Shows one social video post, passed in as the Parcelable "item" extra, with its player, like and
 * view counts, the users who liked it and a paged comment list, and lets the viewer like, comment,
 * reply, share, collect, report or delete it. onCreate reads the post first, then builds the
 * header, the video player and a list that nests the comment adapter inside header and load-more
 * wrappers, and finally fetches the liked users on a background executor. Comments arrive a page
 * at a time through LoadCommentsTask, which uses the cid of the last loaded comment as the cursor
 * for the next page. Sending a comment and deleting the post also run as AsyncTasks, and each
 * result is applied on the main thread. finish hands the possibly changed post and its list
 * position back to the caller.
 */
package com.torneren.V3.social.detail;

import android.content.Intent;
import android.content.res.Configuration;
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
import com.torneren.V3.player.TornerenVideoPlayer;
import com.torneren.V3.player.VideoCallbackAdapter;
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
import com.scrollablelayout.ScrollableLayout;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;
import com.meltelin.un.tool.util.CCGlobal;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;
import com.zhy.adapter.recyclerview.wrapper.LoadMoreWrapper;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * One activity serves as the click listener for the header, tool bar, user info, player and
 * dialogs, and also receives the callbacks from the collect and like presenters and from the
 * comment adapter.
 */
public class SocialVideoDetailActivity extends TornerenBaseActivity implements View.OnClickListener, CollectPresenter.CollectListener, LikePresenter.LikeListener, CommentAdapter.CommentActionListener {

    /**
     * Target-type code sent with like requests and the liked-users request when they concern the
     * post; comment likes use TYPE_COMMENT instead.
     */
    private static final int TYPE_SOCIAL = 1;
    private static final int TYPE_COMMENT = 2;
    /**
     * Page length the comment handler compares against: a page with fewer than 10 comments marks
     * the end of the list.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * Read from the launching intent, updated in place by likes, collects and sent comments,
     * returned by finish, and set to null once a delete succeeds.
     */
    private Social social;
    /**
     * Set by onReplyClick and cleared by the comment button; while non-null, buildCommentText adds
     * a mention of this user to the front of the sent text.
     */
    private SocialUserData replyUser;
    private TornerenHeadView headView;
    private EditText inputEdit;
    private InputMethodManager inputMethodManager;

    private ShareDialog shareDialog;
    private ConfirmDialog confirmDialog;
    private OperateDialog operateDialog;
    private ConfirmLoadingDialog loadingDialog;

    private RecyclerView recyclerView;
    private LoadMoreWrapper loadMoreWrapper;
    /**
     * The same list is handed to CommentAdapter, so changes here appear once the outer wrapper is
     * notified. Loaded pages go on the end and a newly sent comment goes on the front.
     */
    private LinkedList<Comment> comments;
    private ScrollableLayout scrollableLayout;
    private SocialUserLayout userLayout;
    private ListLoadFooter listLoadFooter;
    private CommentAdapter commentAdapter;
    /**
     * True until the first page of comments arrives. The result handler uses it to clear the list
     * once and to pick "no comment" over "loaded all" when nothing comes back. Only initPresenters
     * sets it.
     */
    private boolean refreshPending = false;
    /**
     * Becomes false after a short, empty or failed-code page; loadMoreComments then returns at
     * once and makes no more requests.
     */
    private boolean hasMore = true;
    /**
     * True when the logged-in user wrote the post. It turns the operate dialog's second action
     * into delete instead of report and hides the collect action.
     */
    private boolean isOwnSocial = false;

    private TornerenVideoPlayer videoPlayer;
    private OrientationUtils orientationUtils;

    private LikePresenter likePresenter;
    private CollectPresenter collectPresenter;
    /**
     * Only the latest task of each kind is kept, so a new request cancels the one before it and
     * onDestroy can cancel whatever is still running.
     */
    private LoadCommentsTask loadCommentsTask;
    private SendCommentTask sendCommentTask;
    private DeleteSocialTask deleteTask;

    public SocialVideoDetailActivity() {
        // The list exists before onCreate, because initVideoAndList hands this same instance to
        // the adapter.
        comments = FileListCache.newLinkedList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_video_detail);
        // Puts the shared video manager into type 1 while this screen is open; onDestroy sets it
        // back to 0.
        GSYVideoManager.instance().setVideoType(this, 1);
        // Must run first: initHeader and initVideoAndList read social right away, so the intent
        // has to carry a post.
        loadSocialData();
        initHeader();
        initRecyclerView();
        fetchLikeUsers();
    }

    private void loadSocialData() {
        Intent intent = getIntent();
        social = intent.getParcelableExtra("item");
        // Called before the null check, so the presenters exist and onDestroy can detach from them
        // even when the post or its author is missing.
        initPresenters();
        if (social == null || social.getUser() == null) {
            return;
        }
        // The author's uin is compared with the current session to decide isOwnSocial.
        isOwnSocial = UserSession.isCurrentUser(this, social.getUser().getUin());
    }

    private void initPresenters() {
        refreshPending = true;
        likePresenter = LikePresenter.getInstance();
        collectPresenter = CollectPresenter.getInstance();
        collectPresenter.setCollectListener(this);
    }

    private void initHeader() {
        headView = ViewUtils.findView(this, R.id.head_view);
        headView.setCenterStr(social.getTitle());
        headView.setLeftClickListener(this);
        headView.setRightClickListener(this);
        // A logged-out user gets no operate menu; INVISIBLE hides the right button but keeps its
        // space in the layout.
        if (!UserSession.isLogin(this)) {
            headView.setRightDetialVisible(View.INVISIBLE);
        }

        inputEdit = ViewUtils.findView(this, R.id.id_input);
        findViewById(R.id.click_send).setOnClickListener(this);

        scrollableLayout = ViewUtils.findView(this, R.id.scrollable_layout);
    }

    private void initRecyclerView() {
        recyclerView = ViewUtils.findView(this, R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        initVideoAndList();
    }

    private void initVideoAndList() {
        SocialDetailUserInfo userInfo = ViewUtils.findView(this, R.id.user_detail_info);
        userInfo.setUserInfo(social);
        userInfo.setViewClickListener(this);
        videoPlayer = ViewUtils.findView(this, R.id.video_player);
        videoPlayer.setUiClickListener(this);
        videoPlayer.setAspectRatio(true);
        // The first argument is the stream URL and the second is the cover image shown before
        // playback.
        videoPlayer.setUpVideo(social.getVideo_url(), social.getCover().getUrl());
        videoPlayer.getBackButton().setVisibility(View.INVISIBLE);
        // Sensor rotation is turned off, so the player goes fullscreen only through the fullscreen
        // button in onClick. The quit callback below returns the screen to portrait.
        orientationUtils = new OrientationUtils(this, videoPlayer);
        orientationUtils.setEnable(false);
        videoPlayer.setVideoAllCallBack(new VideoCallbackAdapter() {
            @Override
            public void onQuitFullscreen(String url, Object... objects) {
                if (orientationUtils != null) {
                    orientationUtils.backToProtVideo();
                }
            }
        });

        // The nesting is CommentAdapter inside HeaderAndFooterWrapper, which adds the like/view
        // tool bar and the liked-users strip as headers, inside LoadMoreWrapper, which adds the
        // paging footer. Notifications go to the outermost wrapper.
        commentAdapter = new CommentAdapter(this, comments);
        commentAdapter.setCommentCount(social.getComment_count());
        commentAdapter.setCommentActionListener(this);
        HeaderAndFooterWrapper headerAndFooterWrapper = new HeaderAndFooterWrapper<>(commentAdapter);
        SocialDetailTool detailTool = new SocialDetailTool(this);
        detailTool.setLikeAndLookupCount(social.isMyLike(), social.getLookup_count());
        detailTool.setOnClickListener(this);
        headerAndFooterWrapper.addHeaderView(detailTool);
        userLayout = new SocialUserLayout(this);
        headerAndFooterWrapper.addHeaderView(userLayout);
        loadMoreWrapper = new LoadMoreWrapper<>(headerAndFooterWrapper);
        listLoadFooter = new ListLoadFooter(this);
        listLoadFooter.setClickable(true);
        listLoadFooter.setOnClickListener(footerClickListener);
        loadMoreWrapper.setLoadMoreView(listLoadFooter);
        // Scrolling to the footer asks for the next page, and so does a tap on the footer through
        // footerClickListener; loadMoreComments decides whether a request is actually sent.
        loadMoreWrapper.setOnLoadMoreListener(new LoadMoreWrapper.OnLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadMoreComments();
            }
        });
        recyclerView.setAdapter(loadMoreWrapper);
        // Tells the scrollable parent which child scrolls, so the video header collapses and
        // expands along with the comment list.
        scrollableLayout.getHelper().setCurrentScrollableContainer(recyclerView);
    }

    /**
     * Lets the user retry from the footer after an error tip, which makes the footer clickable
     * again.
     */
    private View.OnClickListener footerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadMoreComments();
        }
    };

    /**
     * Sends nothing while a load is in flight or after the end was reached. Otherwise it uses the
     * last comment's cid as the cursor, or 0 for an empty list: if ten comments are loaded and the
     * last has cid 57, the request is loadComments(57).
     */
    private void loadMoreComments() {
        if (listLoadFooter.isLoading()) {
            return;
        }
        if (!hasMore) {
            return;
        }
        int cid;
        if (ListUtils.isEmpty(comments)) {
            cid = 0;
        } else {
            cid = comments.get(comments.size() - 1).getCid();
        }
        // The loading tip is shown before the task starts, so the isLoading check above blocks a
        // second trigger until the result handler changes the footer.
        listLoadFooter.showLoadingTip(R.string.social_loadTip_loading);
        loadComments(cid);
    }

    /**
     * The request runs off the main thread on DownloadExecutor and asks for page 1 of the post's
     * likers. A null result, null data or an empty list changes nothing, and a parse error is only
     * logged.
     */
    private void fetchLikeUsers() {
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpResult result = SocialApi.getLikedUsers(TYPE_SOCIAL, social.getId(), 1);
                if (result == null || result.getData() == null) {
                    return;
                }
                try {
                    List<SocialUserData> datas = JSON.parseArray(result.getData(), SocialUserData.class);
                    if (!ListUtils.isEmpty(datas)) {
                        // View updates have to run on the main thread, so the parsed list is
                        // posted there.
                        runOnUiThread(buildLikeUsersUpdate(datas));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Like count and liked flag are read from social when the runnable runs, not when it is built,
     * so a like made in between is reflected.
     */
    private Runnable buildLikeUsersUpdate(final List<SocialUserData> datas) {
        return new Runnable() {
            @Override
            public void run() {
                userLayout.setLikeInfo(social.getLike_count(), social.isMyLike());
                userLayout.setLikeUsers(TornerenApplication.getInstance(), datas, social.getId());
            }
        };
    }

    /**
     * A null task is ignored. cancel(true) may interrupt the worker thread, and a cancelled
     * AsyncTask gets onCancelled instead of onPostExecute, so its result never reaches the UI.
     */
    private void cancelTask(AsyncTask task) {
        if (task == null) {
            return;
        }
        task.cancel(true);
    }

    /**
     * The previous load is cancelled so only the newest page result is handled. The task
     * parameters are {post id, cursor cid}.
     */
    private void loadComments(int cid) {
        cancelTask(loadCommentsTask);
        loadCommentsTask = new LoadCommentsTask();
        TaskExecutor.execute(loadCommentsTask, new Integer[]{social.getId(), cid});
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

        /**
         * With fewer than two parameters it returns null, which onCommentsResult handles like a
         * network failure.
         */
        protected HttpResult requestComments(Integer... params) {
            if (params == null || params.length < 2) {
                return null;
            }
            return SocialApi.getComments(params);
        }

        /**
         * Runs on the main thread and has three outcomes: a null result shows a retryable error
         * and leaves hasMore unchanged; a non-zero code or empty data ends paging; otherwise the
         * page is parsed and appended.
         */
        protected void onCommentsResult(HttpResult result) {
            super.onPostExecute(result);
            if (result == null) {
                listLoadFooter.setClickable(true);
                listLoadFooter.showErrorTip(R.string.social_loadTip_loadDateEmpty);
                return;
            }
            String data = result.getData();
            // Example: if the first request gets "[]" while refreshPending is still true, the
            // footer says there are no comments; if a later page gets "[]", it says everything has
            // been loaded.
            if (result.getCode() != 0 || StringUtils.isEmpty(data) || data.equals("[]")) {
                hasMore = false;
                listLoadFooter.setClickable(false);
                if (refreshPending) {
                    listLoadFooter.showEndTip(R.string.social_tip_noComment);
                } else {
                    listLoadFooter.showEndTip(R.string.social_loadTip_hadLoadAll);
                }
                return;
            }

            try {
                // The page is expected as an object whose "latest" key holds the comment array. If
                // the key is missing or the JSON is malformed, the list stays as it was and the
                // footer offers a retry, and the adapter is still notified below.
                JSONObject object = new JSONObject(data);
                String list = object.getString("latest");
                List<Comment> datas = JSON.parseArray(list, Comment.class);
                if (datas != null) {
                    // The first page that parses replaces whatever the list held before, and after
                    // that pages only append.
                    if (refreshPending) {
                        comments.clear();
                        refreshPending = false;
                    }
                    // Example: a page of 7 is under 10, so paging stops and the footer locks. A
                    // page of exactly 10 leaves paging open even when nothing follows; the next
                    // request then gets an empty result and ends paging through the branch above.
                    if (datas.size() < PAGE_SIZE) {
                        hasMore = false;
                        listLoadFooter.setClickable(false);
                        listLoadFooter.showEndTip(R.string.social_loadTip_hadLoadAll);
                    } else {
                        hasMore = true;
                        listLoadFooter.showIdle();
                    }
                    comments.addAll(datas);
                    listLoadFooter.hideLoading();
                }
            } catch (org.json.JSONException e) {
                e.printStackTrace();
                listLoadFooter.setClickable(true);
                listLoadFooter.showErrorTip(R.string.social_loadTip_loadDateEmpty);
            }
            // The outermost wrapper is notified, so header, item and footer positions update
            // together.
            loadMoreWrapper.notifyDataSetChanged();
        }

    }

    /**
     * The manager is fetched lazily on first use. toggleSoftInput shows the keyboard when it is
     * hidden and hides it when it is shown, so this opens it for typing and closes it after a
     * send.
     */
    private void toggleInputMethod() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Playback pauses whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (videoPlayer != null) {
            videoPlayer.onVideoPause();
        }
    }

    /**
     * Returns the list position the caller passed in (default -1) together with the current post,
     * so the caller can update its row. After a successful delete the "item" extra is null.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("position", getIntent().getIntExtra("position", -1));
        intent.putExtra("item", social);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The collect and like presenters are shared instances, so their listeners are cleared here
        // to stop callbacks into a destroyed activity. Pending tasks are cancelled for the same
        // reason.
        super.onDestroy();
        if (collectPresenter != null) {
            collectPresenter.setCollectListener(null);
        }
        if (likePresenter != null) {
            likePresenter.setLikeListener(null);
        }
        cancelTask(loadCommentsTask);
        cancelTask(sendCommentTask);
        cancelTask(deleteTask);
        // All players in the shared manager are released before this player and the orientation
        // listener.
        GSYVideoPlayer.releaseAllVideos();
        GSYVideoManager.instance().setVideoType(this, 0);
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
    }

    /**
     * The screen is returned to portrait first. backFromWindowFull returns true when it closed a
     * fullscreen player, and in that case the back press is consumed and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (orientationUtils != null) {
            orientationUtils.backToProtVideo();
        }
        if (StandardGSYVideoPlayer.backFromWindowFull(this)) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Turning the device back to portrait while the player is fullscreen also leaves fullscreen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            if (videoPlayer != null && videoPlayer.isIfCurrentIsFullscreen()) {
                StandardGSYVideoPlayer.backFromWindowFull(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left_button:
            case R.id.head_left_tv:
                finish();
                break;
            case R.id.operate_cancel:
                if (operateDialog != null) {
                    operateDialog.dismiss();
                }
                break;
            // A plain comment clears any earlier reply target and its hint, so the sent text has
            // no mention.
            case R.id.click_comment:
                if (!UserSession.isLogin(this)) {
                    ToastUtils.show(R.string.user_tip_operationNeedLogin, false);
                    return;
                }
                replyUser = null;
                inputEdit.setText("");
                inputEdit.setHint("");
                toggleInputMethod();
                break;
            // The local liked state is flipped first and the new value is sent. This screen is set
            // as the like listener, so the presenter's refreshUserLayout callback can reload the
            // liked-users strip.
            case R.id.click_like:
                social.updateLiked();
                likePresenter.setLikeListener(this);
                likePresenter.like(TYPE_SOCIAL, social.getId(), social.getLiked());
                break;
            case R.id.head_right_button:
            case R.id.head_right_tv:
                showOperateMenu();
                break;
            // The three dialog actions are share; delete for your own post or report for others;
            // and collect or uncollect.
            case R.id.operate_first:
                operateDialog.dismiss();
                showShareMenu();
                break;
            case R.id.operate_second:
                operateDialog.dismiss();
                if (isOwnSocial) {
                    showDeleteDialog();
                } else {
                    Intent report = new Intent(this, SocialTipOffActivity.class);
                    report.putExtra("id", social.getId());
                    // NO_USER_ACTION keeps this launch from counting as a user leaving the screen,
                    // so onUserLeaveHint is not called.
                    report.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    startActivity(report);
                }
                break;
            case R.id.operate_third:
                operateDialog.dismiss();
                // The operation is derived from the current is_collected value by
                // CCGlobal.getOppValue. The local flag changes only when the presenter calls
                // onCollectChanged.
                int op = CCGlobal.getOppValue(social.getIs_collected());
                collectPresenter.collect(social.getId(), op);
                break;
            case R.id.click_share:
                showShareMenu();
                break;
            case R.id.click_send:
                // Text must be 1 to 140 UTF-16 chars; at 141 the toast fills the too-long template
                // with the content label and the 140 limit.
                if (inputEdit.getText().toString().length() <= 0) {
                    ToastUtils.show(R.string.social_tip_comment_empty, false);
                    return;
                } else if (inputEdit.getText().toString().length() > 140) {
                    ToastUtils.show(String.format(getString(R.string.social_tip_textTooLong), getString(R.string.social_content), 140), false);
                    return;
                }
                sendComment();
                break;
            case R.id.userInfo:
                openAuthorHome();
                break;
            // resolveByClick updates the orientation helper's state before the player switches to
            // fullscreen.
            case R.id.fullscreen:
                orientationUtils.resolveByClick();
                videoPlayer.startFullscreen(this);
                break;
        }
    }

    private void openAuthorHome() {
        if (social == null || social.getUser() == null) {
            return;
        }
        openHomePage(social.getUser().changeToUserInfo());
    }

    /**
     * Your own uin opens OwnHomePageActivity and any other uin opens OtherHomePageActivity, and
     * both receive the user under the same extra key. CLEAR_TOP reuses an existing instance of
     * that page and finishes the activities above it.
     */
    public void openHomePage(UserInfo user) {
        Intent intent = new Intent();
        //判断被进入的主页是不是自己的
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

    /**
     * The login check repeats here because the send button can be pressed without going through
     * the comment button. The task parameters are {type, post id, text}.
     */
    private void sendComment() {
        if (!UserSession.isLogin(this)) {
            ToastUtils.show(R.string.user_tip_operationNeedLogin, false);
            return;
        }
        showLoadingDialog(R.string.social_tip_request);
        cancelTask(sendCommentTask);
        sendCommentTask = new SendCommentTask();
        String type = String.valueOf(TYPE_SOCIAL);
        String socialId = String.valueOf(social.getId());
        String content = buildCommentText();
        TaskExecutor.execute(sendCommentTask, new String[]{type, socialId, content});
    }

    /**
     * Without a reply target the input is returned unchanged. Example: replying to uin 42 with
     * "hi" gives @{"uin":42}hi.
     */
    private String buildCommentText() {
        StringBuilder builder = new StringBuilder();
        if (replyUser != null) {
            builder.append("@{");
            builder.append("\"uin\"");
            builder.append(":");
            builder.append(replyUser.getUin());
            builder.append("}");
        }
        builder.append(inputEdit.getText().toString());
        return builder.toString();
    }

    private class SendCommentTask extends AsyncTask<String, Void, HttpResult> {

        @Override
        protected HttpResult doInBackground(String... params) {
            return requestSend(params);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            onSendResult(result);
        }

        /**
         * With fewer than three parameters it returns null, so onSendResult only closes the
         * loading dialog.
         */
        protected HttpResult requestSend(String... params) {
            if (params == null || params.length < 3) {
                return null;
            }
            return SocialApi.sendComment(params);
        }

        /**
         * On success the count goes up and the keyboard toggles. If the server sends back the new
         * comment, it is put at the front of the list and the input is cleared; when no data comes
         * back the typed text stays.
         */
        protected void onSendResult(HttpResult result) {
            super.onPostExecute(result);
            dismissLoadingDialog();
            if (result == null) {
                return;
            }
            if (result.getCode() == 0) {
                ToastUtils.show(R.string.social_tip_sendCommentSuc, true);
                social.addComment();
                toggleInputMethod();
                if (StringUtils.isEmpty(result.getData())) {
                    return;
                }
                Comment comment = JSON.parseObject(result.getData(), Comment.class);
                // If this is the first comment in the list, the footer's "no comment" tip is
                // replaced with the loaded-all tip.
                if (comments.size() == 0) {
                    listLoadFooter.showEndTip(R.string.social_loadTip_hadLoadAll);
                }
                inputEdit.setText("");
                comments.addFirst(comment);
                commentAdapter.onCommentAdded();
                loadMoreWrapper.notifyDataSetChanged();
            } else {
                result.showServerError(SocialVideoDetailActivity.this);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results from share targets that answer through onActivityResult.
        ShareDispatcher.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by the collect presenter; flipping the local flag makes the next opening of the
     * operate menu show the opposite label.
     */
    @Override
    public void onCollectChanged() {
        if (social == null) {
            return;
        }
        social.updateCollected();
    }

    /**
     * Called by the like presenter after a post like, and reloads the liked-users strip.
     */
    @Override
    public void refreshUserLayout() {
        if (userLayout == null) {
            return;
        }
        userLayout.refreshLikeUsers(this);
    }

    /**
     * The listener is cleared before the request so a comment like does not refresh the post's
     * liked-users strip.
     */
    @Override
    public void onCommentLiked(int id, int liked) {
        likePresenter.setLikeListener(null);
        likePresenter.like(TYPE_COMMENT, id, liked);
    }

    /**
     * Stores the reply target and shows "reply" plus the nickname and a colon as the hint, with
     * the input cleared.
     */
    @Override
    public void onReplyClick(SocialUserData user, int position) {
        if (!UserSession.isLogin(this)) {
            ToastUtils.show(R.string.user_tip_operationNeedLogin, false);
            return;
        }
        replyUser = user;
        inputEdit.setText("");
        String name = getString(R.string.social_reply) + user.getNick() + ":";
        inputEdit.setHint(name);
        toggleInputMethod();

    }

    @Override
    public void onUserClick(SocialUserData user) {
        if (user == null) {
            return;
        }
        openHomePage(user.changeToUserInfo());
    }

    /**
     * Playback is paused first. The dialog is built once, and its texts and listener are set after
     * the first show. The collect label is set again on every show from is_collected: 1 shows
     * uncollect and anything else shows collect.
     */
    private void showOperateMenu() {
        if (videoPlayer != null) {
            videoPlayer.onVideoPause();
        }
        if (operateDialog == null) {
            operateDialog = new OperateDialog(this);
            operateDialog.show();
            String shareTxt = getString(R.string.social_share);
            String operateTxt = getString(isOwnSocial ? R.string.social_delete : R.string.social_tipOff);
            operateDialog.setOperateTexts(shareTxt, operateTxt);
            operateDialog.setOperateClickListener(this);
            if (!isOwnSocial) {
                operateDialog.setThirdOperate(social.getIs_collected() != 1 ? R.string.social_collect : R.string.social_cancel_collect, this);
            }
        } else {
            operateDialog.show();
            if (!isOwnSocial) {
                operateDialog.setThirdOperate(social.getIs_collected() != 1 ? R.string.social_collect : R.string.social_cancel_collect, this);
            }
        }
    }

    /**
     * The dialog instance is reused, but the share entity is rebuilt from the current post each
     * time it opens.
     */
    private void showShareMenu() {
        if (videoPlayer != null) {
            videoPlayer.onVideoPause();
        }
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this);
        }
        shareDialog.show();
        ShareEntity entity = ShareUtils.fromSocial(social);
        shareDialog.setShareEntity(this, entity);
    }

    /**
     * The tip is applied only when the dialog is first created; later calls reshow it with the
     * message it already has.
     */
    private void showLoadingDialog(int tip) {
        if (loadingDialog == null) {
            loadingDialog = new ConfirmLoadingDialog(this);
            loadingDialog.show();
            loadingDialog.setMessage(tip);
        } else {
            loadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The dialog is built once. Confirm closes it and starts the delete; cancel just closes it.
     */
    private void showDeleteDialog() {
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

    /**
     * Cancels any earlier delete, then runs a new task with no parameters; the post id is read
     * from social in the background.
     */
    private void deleteSocial() {
        showLoadingDialog(R.string.social_tip_deleting);
        cancelTask(deleteTask);
        deleteTask = new DeleteSocialTask();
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

        /**
         * A null result only closes the dialog. On success the post is cleared before finish, so
         * the caller gets a null "item"; on failure the server's error is shown.
         */
        protected void onDeleteResult(HttpResult result) {
            super.onPostExecute(result);
            dismissLoadingDialog();
            if (result == null) {
                return;
            }
            if (result.getCode() == 0) {
                ToastUtils.show(R.string.social_tip_deleteSuc, true);
                social = null;
                finish();
            } else {
                result.showServerError(SocialVideoDetailActivity.this);
            }
        }

    }

}
