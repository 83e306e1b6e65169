/*
 * Shows the user's acceleration records as a paged list. onResume resets to page 1 and onLoadMore
 * advances pageNo, and both call load, which runs LoadTask through TaskExecutor. Its onPostExecute
 * fills or extends the adapter, or else rolls pageNo back or shows an error. pageNo is the shared
 * state: it must equal the page being fetched when a result arrives, because onPostExecute uses it
 * to choose between replacing and appending.
 */
package com.torneren.V3.more.accelerate.recorder;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.model.AccRankEntity;
import com.torneren.V3.more.accelerate.AccelerateDetailActivity;
import com.torneren.V3.more.accelerate.AccelerateRecorderActivity;
import com.torneren.V3.more.accelerate.RankListAdapter;
import com.torneren.V3.more.accelerate.util.AccelerateRankParseUtil;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.torneren.V3.widget.refreshlistview.RefreshListView;

import java.util.List;

/**
 * The signed-in user's acceleration tests, newest first and paged; a row opens its detail, the
 * header's right button starts a new test.
 */
public class AccelerateRecorderListActivity extends TornerenBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, RefreshListView.OnLoadMoreListener {

    private TornerenLoadingLayout loadingLayout;
    private RefreshListView listView;
    private RankListAdapter adapter;
    private int pageNo = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_data_list);
        TornerenHeadView headView = ViewUtils.findView(this, R.id.head_view);
        headView.setCenterStr(R.string.accelerate_my_records);
        headView.setRightStr(R.string.accelerate_new_test);
        headView.setTitleClickListener(this);
        // Pull-to-refresh is switched off; the list reloads only from onResume or from the error
        // view.
        ViewUtils.findView(this, R.id.refresh_layout).setEnabled(false);

        loadingLayout = ViewUtils.findView(this, R.id.loading_layout);
        // The loading view is shown and the list stays hidden until the first page arrives.
        loadingLayout.showLoading();
        loadingLayout.setErrorViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.showLoading();
                // pageNo is still 1 whenever the error view is shown, so this retry asks for the
                // first page again.
                load();
            }
        });
        listView = ViewUtils.findView(this, R.id.acc_recorder_listview);
        adapter = new RankListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setRefreshListViewListener(this);
        listView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up a test recorded after leaving for the new-test
        // screen; setHasMoreData(true) re-enables paging that an earlier empty page ended.
        pageNo = 1;
        listView.setHasMoreData(true);
        load();
    }

    private void load() {
        // The path and the page number as a string become the params of doInBackground, which
        // hands them to AccelerateRankParseUtil.parse.
        TaskExecutor.execute(new LoadTask(), "/miniClient/myTestList?", String.valueOf(pageNo));
    }

    @Override
    public void onLoadMore() {
        // pageNo is incremented before loading, so a page that comes back empty or failed is
        // undone in onPostExecute.
        pageNo++;
        load();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_left_button) {
            finish();
        } else if (v.getId() == R.id.head_right_tv) {
            Intent intent = new Intent(this, AccelerateRecorderActivity.class);
            intent.putExtra(AccelerateRecorderActivity.EXTRA_START_TYPE, true);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AccRankEntity item = adapter.getItem(position);
        Intent intent = new Intent(this, AccelerateDetailActivity.class);
        intent.putExtra(AccelerateDetailActivity.TAG_ID, item.getId());
        intent.putExtra(AccelerateDetailActivity.SHOW_RANK_EXTRA, false);
        startActivity(intent);
    }

    private class LoadTask extends AsyncTask<String, Void, AccelerateRankParseUtil.AccRankListEntity> {
        @Override
        protected AccelerateRankParseUtil.AccRankListEntity doInBackground(String... params) {
            return AccelerateRankParseUtil.parse(params);
        }

        @Override
        protected void onPostExecute(AccelerateRankParseUtil.AccRankListEntity result) {
            // stopLoad is called before any branch, so every outcome, including failure, ends the
            // list's loading state.
            listView.stopLoad();
            List<AccRankEntity> list = result == null ? null : result.getTestList();
            if (ListUtils.isEmpty(list)) {
                // A failed page is asked for again; an empty one ends the list.
                if (pageNo > 1) {
                    pageNo--;
                    // For example, if page 3 fails, pageNo goes back to 2 and paging stays on, so
                    // the next load-more asks for page 3 again.
                    listView.setHasMoreData(result == null);
                } else {
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setErrorViewClickable(true);
                    loadingLayout.showError();
                }
                return;
            }
            // Page 1 replaces the rows, so a reload on resume doesn't duplicate entries; later
            // pages append.
            if (pageNo == 1) {
                adapter.setData(list);
            } else {
                adapter.addData(list);
            }
            loadingLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }
}
