/*
 * Shows a paged acceleration ranking, either all-time or weekly depending on an intent extra, and
 * loads more rows as the user scrolls. loadRankList runs one RankLoadTask at a time, passing the
 * request path and the current page. On the main thread, showRankList either replaces the rows for
 * page 1 or appends them for later pages. pageNo is the page being requested and shownPageNo the
 * last page that actually reached the list; a failure rolls pageNo back to shownPageNo.
 * Pull-to-refresh stays off until the first rows arrive.
 */
package com.torneren.V3.more.accelerate;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.model.AccRankEntity;
import com.torneren.V3.more.accelerate.util.AccelerateRankParseUtil;
import com.torneren.V3.more.accelerate.util.AccelerateRankParseUtil.AccRankListEntity;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.torneren.V3.widget.refreshlistview.RefreshListView;

import java.util.List;

/**
 * 急加速排行榜列表，可显示总排行榜和周排行榜
 *
 */
public class AccelerateRankListActivity extends TornerenBaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AdapterView.OnItemClickListener, RefreshListView.OnLoadMoreListener {

    public static final String RANK_TYPE_EXTRA = "AccelerateRankListActivity.rank.type";

    /** 总排行榜显示类型 */
    public static final int TYPE_ALL = 1;

    /** 周排行榜显示类型 */
    public static final int TYPE_WEEK = 2;

    private TornerenHeadView headView;

    private TornerenLoadingLayout loadingLayout;

    private SwipeRefreshLayout refreshLayout;

    private RefreshListView listView;

    private RankListAdapter adapter;

    /** 加载的数据URL **/
    private String requestUrl;

    /** 当前的页码 */
    private long pageNo = 1;

    /** 列表中已显示的页数 */
    private long shownPageNo = 0;

    /** 加载数据的任务 */
    private RankLoadTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_data_list);
        initViews();
        // 初始化排行榜类型
        initRankType();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 页面显示出来再加载数据
        if (adapter.isEmpty()) {
            loadRankList();
        }
    }

    private void initViews() {
        headView = ViewUtils.findView(this, R.id.head_view);
        headView.setLeftClickListener(this);

        loadingLayout = ViewUtils.findView(this, R.id.loading_layout);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.showLoading();
        loadingLayout.setErrorViewClickListener(retryListener);

        listView = ViewUtils.findView(this, R.id.acc_recorder_listview);
        // The list's own pull refresh is off. Refreshing goes through the surrounding
        // SwipeRefreshLayout instead.
        listView.setPullRefreshEnable(false);
        // 设置加载更多数据监听
        listView.setRefreshListViewListener(this);
        // 设置排行榜默认有更多数据
        listView.setHasMoreData(true);
        listView.setEnableAutoLoadMore(true);

        adapter = new RankListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // 默认不显示列表视图
        listView.setVisibility(View.GONE);

        refreshLayout = ViewUtils.findView(this, R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        // 先将刷新布局功能禁用
        refreshLayout.setEnabled(false);
        setupRefreshLayout(refreshLayout);

    }

    private void initRankType() {
        Intent intent = getIntent();
        // Any value other than TYPE_ALL, not only TYPE_WEEK, selects the weekly list.
        int type = intent.getIntExtra(RANK_TYPE_EXTRA, TYPE_ALL);
        // 获取显示的数据类型，默认总排行榜
        if (type == TYPE_ALL) {
            requestUrl = "/miniClient/allTopList?";
            headView.setCenterStr(R.string.accelerate_rank_title);
            headView.setRightStr(R.string.accelerate_week_rank);
            // Only the all-time screen gets the right button, so the weekly screen cannot open
            // another weekly screen.
            headView.setRightClickListener(this);
        } else {
            requestUrl = "/miniClient/weekTopList?";
            headView.setCenterStr(R.string.accelerate_week_rank_title);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left_button:
                finish();
                break;
            case R.id.head_right_tv:
                /** 打开周排行榜 */
                Intent intent = new Intent(this, AccelerateRankListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra(AccelerateRankListActivity.RANK_TYPE_EXTRA,
                        AccelerateRankListActivity.TYPE_WEEK);
                startActivity(intent);
                break;
        }
    }

    /**
     * 点击重新加载数据
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadingLayout.showLoading();
            // Reuses the current pageNo. After a failed first page that value is 0, and
            // loadRankList lifts it back to 1.
            loadRankList();
        }
    };

    /**
     * 下拉刷新数据
     */
    @Override
    public void onRefresh() {
        pageNo = 1;
        // Refresh turns paging back on, since an earlier empty page may have switched it off.
        listView.setHasMoreData(true);
        loadRankList();
    }

    /**
     * 上滑加载更多数据
     */
    @Override
    public void onLoadMore() {
        // Requests the page after the current one. After a failure pageNo has been rolled back, so
        // this retries the page that failed.
        pageNo++;
        loadRankList();
    }

    /**
     * 加载排行榜数据
     */
    private void loadRankList() {
        // A cancelled AsyncTask does not run onPostExecute, so only the newest task's result
        // reaches the list and the page counters.
        cancelLoadTask();
        loadTask = new RankLoadTask();
        // This clamp matters after a failed first load: shownPageNo is 0, so pageNo drops to 0,
        // and without the clamp the next load would request page 0.
        if (pageNo < 1) {
            pageNo = 1;
        }
        // 异步加载数据
        TaskExecutor.execute(loadTask, new String[]{requestUrl, String.valueOf(pageNo)});
    }
    
    private void cancelLoadTask(){
        if(loadTask != null){
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        cancelLoadTask();
    }

    /**
     * 加载排行榜数据任务
     */
    private class RankLoadTask extends AsyncTask<String, Void, AccRankListEntity> {

        @Override
        protected AccRankListEntity doInBackground(String... params) {
            return parseRankList(params);
        }

        @Override
        protected void onPostExecute(AccRankListEntity result) {
            showRankList(result);
        }

        protected AccRankListEntity parseRankList(String... params) {
            AccRankListEntity rankList = null;
            if (params != null && params.length >= 2) {
                // Only the first two parameters, the path and the page, are passed on.
                rankList = AccelerateRankParseUtil.parse(new String[]{params[0], params[1]});
            }
            return rankList;
        }

        protected void showRankList(AccRankListEntity result) {
            super.onPostExecute(result);
            // Both loading indicators stop first, whatever the outcome.
            listView.stopLoad();
            refreshLayout.setRefreshing(false);
            if (result != null) {
                List<AccRankEntity> rankList = result.getTestList();
                if (!ListUtils.isEmpty(rankList)) {
                    // Page 1 replaces the rows, as after a refresh; later pages append to them.
                    if (pageNo == 1) {
                        adapter.setData(rankList);
                    } else {
                        adapter.addData(rankList);
                    }
                    shownPageNo = pageNo;
                    loadingLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // 加载到数据后，才打开刷新状态
                    refreshLayout.setEnabled(true);
                } else {
                    // 服务器没有数据返回
                    // 如果列表一开始没有数据则显示加载失败
                    if (adapter.getCount() <= 0) {
                        loadingLayout.showError();
                    } else {
                        // 结束分页加载
                        listView.setHasMoreData(false);
                    }
                }
                // 避免刷新失败造成页码错误
            } else {
                if (adapter.getCount() <= 0) {
                    loadingLayout.showError();
                } else {
                    // 下次还是从这个分页加载，因为失败的原因，不一定是到头了
                    listView.setHasMoreData(true);
                }
                // Goes back to the last page shown, e.g. a failed page 3 leaves pageNo at 2, and a
                // failed refresh after three pages leaves it at 3, so the next load-more asks for the
                // page after the rows shown.
                pageNo = shownPageNo;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AccRankEntity item = (AccRankEntity) parent.getItemAtPosition(position);
        if (item != null) {
            // 打开急加速界面
            Intent intent = new Intent(this, AccelerateDetailActivity.class);
            intent.putExtra(AccelerateDetailActivity.TAG_ID, item.getId());
            intent.putExtra(AccelerateDetailActivity.SHOW_RANK_EXTRA, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);
        }
    }

}
