/*
 * Shows the user's own home page: a profile header and tab counts above a two-page pager holding a
 * FolderListFragment and a CollectListFragment. These sit inside a scroll layout that hands
 * scrolling to the current page's list. The user from the intent is bound at once. When a page
 * calls onRefresh and no user has been fetched yet, a background task fetches one; otherwise the
 * current page is refreshed. After the first successful fetch, the user is saved to the session
 * and the current page is refreshed once, guarded by dataLoaded. The radio tabs and the pager keep
 * each other in step, and returning from other screens refetches the user.
 */
package com.torneren.V3.user.homepage;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.more.accelerate.recorder.AccelerateRecorderListActivity;
import com.torneren.V3.obd.OBDCheckResultActivity;
import com.torneren.V3.share.ShareDispatcher;
import com.torneren.V3.user.UserActivity;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.user.api.UploadApi;
import com.torneren.V3.user.list.UserRelationListActivity;
import com.torneren.V3.user.model.UserInfo;
import com.torneren.V3.user.widget.UserInfoHeadView;
import com.torneren.V3.user.widget.UserInfoTabView;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;
import com.scrollablelayout.ScrollableLayout;

import java.util.ArrayList;
import java.util.List;

public class OwnHomePageActivity extends TornerenBaseActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener, BaseHomePageFragment.OnHomePageRefreshListener {

    /**
     * Intent key for the Serializable UserInfo to show; the other-user fragment also reads its
     * argument under this key.
     */
    public static final String EXTRA_USER = "HomePageActivity.user";
    /**
     * Argument key under which each tab fragment receives the uin.
     */
    public static final String EXTRA_USER_UIN = "HomePageActivity.user.uin";

    private TornerenHeadView headView;

    private ScrollableLayout scrollLayout;

    private UserInfoHeadView userHeadView;

    private UserInfoTabView tabView;

    private ViewPager viewPager;

    /* The user uin */
    private String uin;

    /**
     * Pager pages in tab order: index 0 is the share tab and 1 the collect tab, matching
     * onCheckedChanged and onPageSelected.
     */
    private List<BaseHomePageFragment> fragments;

    /**
     * Set only by a successful fetch, not by the intent's user; while it is null, onRefresh
     * fetches instead of refreshing a tab.
     */
    private UserInfo userInfo;

    /**
     * Guards the one-time tab refresh after a fetch. onRefresh clears it before a new fetch, and
     * onActivityResult sets it so its refetch does not refresh a tab.
     */
    private boolean dataLoaded = false;

    private LoadOwnUserTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_own_homepage);
        initViews();
        // Must follow initViews, since binding writes into the views found there.
        loadUserFromIntent();
    }

    /**
     * Init views.
     */
    private void initViews() {
        headView = ViewUtils.findView(this, R.id.head_view);
        headView.setCenterStr(R.string.user_home_page_title);
        headView.setTitleClickListener(this);

        scrollLayout = ViewUtils.findView(this, R.id.scroll_layout);

        userHeadView = ViewUtils.findView(this, R.id.user_head_view);
        userHeadView.setViewClickListener(this);

        tabView = ViewUtils.findView(this, R.id.user_tab_view);
        tabView.setOnCheckChangedListener(this);

        viewPager = ViewUtils.findView(this, R.id.user_view_pager);
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Get the user info which set the view with.
     */
    private void loadUserFromIntent() {
        Intent intent = getIntent();
        UserInfo userInfo = (UserInfo) intent.getSerializableExtra(EXTRA_USER);
        if (userInfo != null) {
            // The pager is built before binding so the fragments exist when a later fetch
            // refreshes them.
            initPager(userInfo.getUin());
            bindUserInfo(userInfo);
        } else {
            // Without a user there is nothing to show, so the page closes.
            finish();
        }
    }

    /**
     * Init view pager.
     */
    private void initPager(String uin) {
        this.uin = uin;

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_USER_UIN, uin);

        fragments = new ArrayList<>();
        fragments.add(FolderListFragment.newInstance(bundle));
        fragments.add(CollectListFragment.newInstance(bundle));
        // After a restore the fragment manager already holds the pages under the pager adapter's
        // tags, and the adapter shows those without calling getItem, so the list takes them.
        for (int i = 0; i < fragments.size(); i++) {
            Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.user_view_pager + ":" + i);
            if (restored != null) fragments.set(i, (BaseHomePageFragment) restored);
        }

        // The adapter asks getItem only for pages the fragment manager does not already hold.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        };

        viewPager.setAdapter(adapter);
        // With a limit equal to the page count, both pages stay created, so fragments.get(i)
        // always refers to a live fragment.
        viewPager.setOffscreenPageLimit(fragments.size());

        // The first page starts as the scroll target; onPageSelected switches it as the page
        // changes.
        scrollLayout.getHelper().setCurrentScrollableContainer(fragments.get(0));
    }

    /**
     * Bind the user's information.
     *
     * @param userInfo The user info.
     */
    private void bindUserInfo(UserInfo userInfo) {
        // The right header action becomes the edit entry, which opens UserActivity with request
        // code 1.
        headView.setRightStr(R.string.user_info_edit);

        userHeadView.setUserInfo(userInfo);

        tabView.setCounts(userInfo.getShare_num(), userInfo.getCollect_num(), true);
    }

    private void onUserInfoLoaded(UserInfo userInfo) {
        if (userInfo != null) {
            // Each successful fetch is stored in the session before the views are rebound.
            UserSession.saveUserInfo(this, userInfo);
            this.userInfo = userInfo;
            bindUserInfo(userInfo);
            // Refresh the current tab once after the first successful load
            if (!dataLoaded) {
                fragments.get(viewPager.getCurrentItem()).refresh();
                dataLoaded = true;
            }
        } else {
            // A failed fetch shows the empty tip on the current page only.
            fragments.get(viewPager.getCurrentItem()).showEmpty();
        }
    }

    private void fetchUserInfo(String uin) {
        // Cancelling the earlier task keeps a stale result from reaching onUserInfoLoaded.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new LoadOwnUserTask();
        // The uin is the task's single parameter, read back as the first vararg.
        TaskExecutor.execute(loadTask, uin);
    }

    @Override
    public void onRefresh(String uin) {
        // Before any successful fetch, a page's request becomes a user fetch whose result then
        // refreshes the current page once.
        if (userInfo == null) {
            dataLoaded = false;
            fetchUserInfo(uin);
        } else {
            // With the user known, only the current page reloads; the uin passed in is not used.
            fragments.get(viewPager.getCurrentItem()).refresh();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.head_left_button:
                finish();
                break;
            case R.id.user_car_info:
                openActivity(OBDCheckResultActivity.class);
                break;
            case R.id.user_fans_layout:
                openRelationList(UserRelationListActivity.TYPE_FANS);
                break;
            case R.id.user_attention_layout:
                openRelationList(101);
                break;
            case R.id.user_acc_score_layout:
                // A click before the header has set a tag on the view is ignored.
                if (v.getTag() != null) {
                    openAccelerateScore((long) v.getTag());
                }
                break;
            case R.id.head_right_tv:
                // Request code 1 is checked in onActivityResult, which redraws the head info or
                // closes the page when the user is logged out.
                openActivityForResult(UserActivity.class, 1);
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup tabView, @IdRes int checkedId) {
        switch (checkedId) {
            case R.id.tab_for_collect:
                // Selecting a tab moves the pager, and onPageSelected then checks the matching
                // tab.
                viewPager.setCurrentItem(1, true);
                break;
            case R.id.tab_for_share:
                viewPager.setCurrentItem(0, true);
                break;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        if (i == 0) {
            tabView.setCheck(R.id.tab_for_share);
        } else if (i == 1) {
            tabView.setCheck(R.id.tab_for_collect);
        }
        // The scroll layout hands scrolling to the list of whichever page is now shown.
        scrollLayout.getHelper().setCurrentScrollableContainer(fragments.get(i));
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    private void openRelationList(int type) {
        Intent intent = new Intent(OwnHomePageActivity.this, UserRelationListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        intent.putExtra("UserRelationListActivity.user.uin", uin);
        intent.putExtra("UserRelationListActivity.relation.type", type);

        // Request code 2 has no handling of its own; on return, the else branch of
        // onActivityResult refetches the user.
        startActivityForResult(intent, 2);
    }

    private void openAccelerateScore(long tagId) {
        if (tagId <= 0) {
            ToastUtils.show(R.string.toast_user_acc_score_empty, false);
        } else {
            openActivity(AccelerateRecorderListActivity.class);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to ShareDispatcher first, whatever the request code.
        ShareDispatcher.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the edit screen takes this branch: if still logged in, the
        // head image and nickname are redrawn from the session; if logged out, the page closes.
        if (resultCode == RESULT_OK && requestCode == 1) {
            if (UserSession.isLogin(this)) {
                String iconUrl = UserSession.getHeadUrl(this), nickname = UserSession.getNickname(this);
                userHeadView.updateHeadInfo(iconUrl, nickname);
            } else {
                finish();
            }
        } else {
            // Every other result, a cancelled edit included, refetches the known user. dataLoaded
            // is set first so this fetch does not refresh the current page again.
            if (this.userInfo != null) {
                dataLoaded = true;
                fetchUserInfo(this.userInfo.getUin());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A user fetch still running must not refresh the tabs of a destroyed page.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    private class LoadOwnUserTask extends AsyncTask<String, Void, UserInfo> {

        @Override
        protected UserInfo doInBackground(String... params) {
            return fetchUserInfo(params);
        }

        @Override
        protected void onPostExecute(UserInfo userInfo) {
            onUserInfoLoaded(userInfo);
        }

        protected UserInfo fetchUserInfo(String... uin) {
            // Uses only the first uin; fetchUserInfo in the activity passes exactly one.
            return UploadApi.getUserInfo(uin[0]);
        }

        protected void onUserInfoLoaded(UserInfo userInfo) {
            // Calls AsyncTask's empty onPostExecute, then passes the result, null included, to the
            // activity's handler.
            super.onPostExecute(userInfo);
            OwnHomePageActivity.this.onUserInfoLoaded(userInfo);
        }
    }
}
