/*
 * Shows another user's profile above the list of items that user shared. The user passed in the
 * arguments is first bound to header and tab views added above the list. A background task then
 * refetches that user by uin, and on success the views are rebound and the first page of the share
 * list is requested. A fresh load from onLoadData therefore asks for the list only after the user
 * has been refetched, while next pages are requested directly. The host must implement
 * OnUserPraiseListener and is told each time user data is bound. Clicks in the header open the
 * relation list or the acceleration detail screen.
 */
package com.torneren.V3.user.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.torneren.V3.R;
import com.torneren.V3.more.accelerate.AccelerateDetailActivity;
import com.torneren.V3.social.SocialListFragment;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.user.api.UploadApi;
import com.torneren.V3.user.list.UserRelationListActivity;
import com.torneren.V3.user.model.UserInfo;
import com.torneren.V3.user.widget.UserInfoHeadView;
import com.torneren.V3.user.widget.UserInfoTabView;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.ToastUtils;
import com.torneren.V3.widget.recycler.LoadMoreRecyclerView;

import java.util.List;

public class OtherHomePageFragment extends SocialListFragment
        implements View.OnClickListener {

    private static final String TAG = "OtherHomePageFragment";

    /**
     * Created in onInitView only while the header wrapper is still empty; null before that, which
     * the null checks below allow for.
     */
    private UserInfoHeadView headView;

    private UserInfoTabView tabView;

    private UserInfo userInfo;

    /**
     * Background user fetch; at most one is kept, since starting a new one cancels the previous.
     */
    private LoadOtherUserTask loadTask;

    private OnUserPraiseListener listener;

    public static OtherHomePageFragment newInstance(Bundle extras) {
        OtherHomePageFragment fragment = new OtherHomePageFragment();
        // The arguments should carry a UserInfo under OwnHomePageActivity.EXTRA_USER; without it
        // the fetch task returns null and the page shows its error tip.
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnUserPraiseListener) {
            listener = (OnUserPraiseListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnUserPraiseListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // A user fetch still running must not reach the views of a detached fragment.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            userInfo = (UserInfo) extras.getSerializable(OwnHomePageActivity.EXTRA_USER);
        }
    }

    @Override
    protected void onInitView(Context context) {
        super.onInitView(context);

        refreshLayout.setEnabled(false); // disable refresh view
        // Headers are added only when the wrapper has none, so building the view again does not
        // stack a second header and tab pair.
        if (headerWrapper != null && headerWrapper.getHeadersCount() == 0) {
            headView = new UserInfoHeadView(context);
            headView.setViewClickListener(this);

            tabView = new UserInfoTabView(context);

            headerWrapper.addHeaderView(headView);
            headerWrapper.addHeaderView(tabView);

            // The load-more list is told about the two header rows so it can count them apart from
            // list items.
            if (recyclerView instanceof LoadMoreRecyclerView) {
                ((LoadMoreRecyclerView) recyclerView).setHeaderCount(2);
            }
        }

        // Binding reads the share and collect counts from userInfo, so a UserInfo argument is
        // expected before the view is built.
        bindUserInfo(userInfo);
        // The load-more footer stays hidden until the first page arrives; onListLoaded puts it
        // back.
        loadMoreWrapper.setLoadMoreView(null);
    }

    public void updateAccScore(long score) {
        // Has no effect until onInitView has built the header view.
        if (headView != null) {
            headView.setAccScore(score);
        }
    }

    private void setUserInfo(UserInfo userInfo) {
        if (userInfo != null) {
            this.userInfo = userInfo;

            bindUserInfo(userInfo);

            // The share list restarts from the first page now that the user is known.
            startLoad(true);
        } else {
            // A failed or missing fetch shows the error tip, which can be tapped, instead of an
            // empty list.
            showEmpty();
        }
    }

    private void bindUserInfo(UserInfo userInfo) {
        if (headView != null) {
            headView.setUserInfo(userInfo);
        }
        if (tabView != null) {
            tabView.setCounts(userInfo.getShare_num(), userInfo.getCollect_num(), false);
        }

        // Rebinds the wrapper so the header rows redraw with the new data.
        loadMoreWrapper.notifyDataSetChanged();

        if (listener != null) {
            listener.onUserInfoUpdated(userInfo);
        }

        // Runs only while the list is still hidden, in practice the first bind. The tip view is
        // placed under the tab view, or 120 dp down when the tab view has not been laid out yet
        // and its bottom is still 0.
        if (refreshLayout.getVisibility() != View.VISIBLE) {
            refreshLayout.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tipView.getLayoutParams();
            params.topMargin = tabView.getBottom() == 0 ? ViewUtils.dp2px(getContext(), 120) : tabView.getBottom();
            tipView.setLayoutParams(params);
        }
    }

    @Override
    protected void onLoadData(boolean isAppend) {
        // A next page is asked for directly. Any other load restarts at the first page and
        // refetches the user; the list request follows from setUserInfo.
        if (isAppend) {
            startLoad(false);
            return;
        }
        // Resetting page here keeps requestSocialList, which sends page, on the first page once
        // the refetch finishes.
        page = getFirstPage();
        isLoading = true;
        loadUserInfoAsync();
    }

    private void loadUserInfoAsync() {
        // Cancelling with interruption means the old task's onPostExecute never runs, so only the
        // newest result reaches setUserInfo.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new LoadOtherUserTask();
        TaskExecutor.execute(loadTask);
    }

    @Override
    public void showEmpty() {
        isLoading = false;
        // The error tip can be tapped here, unlike the empty-list tip shown by showEmptyList.
        tipView.setErrorViewClickable(true);
        tipView.setVisibility(View.VISIBLE);
        tipView.setErrorTipsResource(R.string.social_loadTip_loadDateEmpty);
        tipView.showError();
    }

    @Override
    public void showEmptyList() {
        isLoading = false;
        tipView.setErrorViewClickable(false);
        tipView.setVisibility(View.VISIBLE);
        tipView.setErrorImageResource(R.mipmap.icon_hp_list_empty);
        tipView.setErrorTipsResource(R.string.user_share_list_empty);
        tipView.showError();
    }

    @Override
    protected void showLoading() {
        tipView.setVisibility(View.VISIBLE);
        tipView.showLoading();
    }

    @Override
    protected boolean hasMorePages(int page) {
        // Same rule as the tab lists: true only from page 10 up, so page 9 gives false and page 10
        // gives true.
        if (page >= 10) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onListLoaded(List<Social> list) {
        // Restores the footer removed in onInitView once the first page is in.
        loadMoreWrapper.setLoadMoreView(loadMoreView);
        super.onListLoaded(list);
    }

    @Override
    protected void onMoreLoaded(List<Social> list) {
        super.onMoreLoaded(list);
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        // Unlike the own-page tab lists, this list asks for further pages.
        return true;
    }

    @Override
    protected List<Social> getExtraData() {
        return null;
    }

    @Override
    protected List<Social> requestSocialList(boolean loadMore) {
        // Sends the page counter kept by the base class; userInfo must be set by now, which a
        // fresh load guarantees by fetching the user first.
        return UploadApi.getUserShareList(userInfo.getUin(), String.valueOf(page));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.user_acc_score_layout:
                // The header keeps the score's tag id as a Long in the clicked view's tag.
                openAccelerateDetail((long) v.getTag());
                break;
            case R.id.user_fans_layout:
                openRelationList(UserRelationListActivity.TYPE_FANS);
                break;
            case R.id.user_attention_layout:
                openRelationList(101);
                break;
        }
    }

    private void openRelationList(int type) {
        Intent intent = new Intent(getContext(), UserRelationListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        intent.putExtra("UserRelationListActivity.user.uin", userInfo.getUin());
        intent.putExtra("UserRelationListActivity.relation.type", type);

        startActivity(intent);
    }

    private void openAccelerateDetail(long tagId) {
        // A tag id of zero or below opens nothing and shows a toast instead.
        if (tagId <= 0) {
            ToastUtils.show(R.string.toast_user_acc_score_empty, false);
        } else {
            Intent intent = new Intent(getContext(), AccelerateDetailActivity.class);
            // Clears any activities above an existing detail screen so only one stays on the
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

            intent.putExtra("AccelerateDetailActivity.tag.id", tagId);
            startActivity(intent);
        }
    }

    @Override
    public void onSocialItemClick(Social social) {
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Load other user data task.
     */
    private class LoadOtherUserTask extends AsyncTask<Void, Void, UserInfo> {

        /**
         * Runs off the main thread and reads the fragment's current userInfo for the uin, so it
         * yields null when no user was given.
         */
        @Override
        protected UserInfo doInBackground(Void... params) {
            return fetchUserInfo(params);
        }

        @Override
        protected void onPostExecute(UserInfo userInfo) {
            // Runs on the main thread after the fetch, and only if the task was not cancelled.
            onUserInfoLoaded(userInfo);
        }

        protected UserInfo fetchUserInfo(Void... params) {
            if (userInfo != null) {
                return UploadApi.getUserInfo(userInfo.getUin());
            }
            return null;
        }

        protected void onUserInfoLoaded(UserInfo userInfo) {
            // Calls AsyncTask's own onPostExecute, which does nothing, then hands the result, null
            // included, to setUserInfo.
            super.onPostExecute(userInfo);
            setUserInfo(userInfo);
        }
    }

    public interface OnUserPraiseListener {
        /**
         * Called on every bind of user data, including the first bind from the arguments during
         * onInitView.
         */
        void onUserInfoUpdated(UserInfo userInfo);
    }
}
