/*
 * Base fragment for a pull-to-refresh, paged RecyclerView list whose data, adapter and paging
 * rules come from subclass hooks. The view starts on a full-screen loading layout; when the
 * fragment becomes visible while that is still up, cached items are shown and a page load starts.
 * Each load runs in a LoadTask that calls fetchList off the main thread and hands the result to
 * onDataLoaded, which routes null, empty and non-empty results to failure, all-loaded or append
 * handling. The loading flag and the loadTask reference make only the newest load deliver.
 * lastLoadTime compared with getLastTime decides whether a result replaces the list or is added to
 * it.
 */
package com.torneren.V3.list;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torneren.V3.R;
import com.torneren.V3.social.widget.ListLoadFooter;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.FileListCache;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;
import com.zhy.adapter.recyclerview.wrapper.LoadMoreWrapper;

import java.util.List;

public abstract class RefreshListFragment<T> extends LazyLoadFragment implements
        SwipeRefreshLayout.OnRefreshListener, LoadMoreWrapper.OnLoadMoreListener {

    protected SwipeRefreshLayout refreshLayout;
    protected TornerenLoadingLayout loadingLayout;
    protected RecyclerView recyclerView;
    protected RecyclerView.ItemDecoration itemDecoration;
    protected HeaderAndFooterWrapper headerFooterWrapper;
    protected LoadMoreWrapper loadMoreWrapper;
    protected ListLoadFooter loadMoreFooter;
    /**
     * Shared with the adapter built in setupAdapter, so each change here is followed by
     * notifyDataSetChanged on loadMoreWrapper, the outermost adapter.
     */
    protected List<T> items = FileListCache.newArrayList();
    /**
     * True from LoadTask.onPreExecute until the newest task delivers or is cancelled; meanwhile
     * pull-to-refresh and the visibility-driven load are suppressed.
     */
    protected boolean loading = false;
    /**
     * Becomes false once a load returns an empty or short page, after which loadMore does nothing.
     */
    protected boolean hasMore = true;
    /**
     * getLastTime() as taken in onCreate and at each loadPage; see appendData for how it is
     * compared.
     */
    protected long lastLoadTime;

    private LoadTask loadTask;
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reload();
        }
    };
    private View.OnClickListener footerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadMore();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastLoadTime = getLastTime();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreations, and a non-null rootView is what lets
        // LazyLoadFragment act on visibility hints.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_refresh_list, container, false);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshLayout = ViewUtils.findView(view, R.id.id_refreshLayout);
        loadingLayout = ViewUtils.findView(view, R.id.loading_layout);
        recyclerView = ViewUtils.findView(view, R.id.recycler_view);

        // Views and adapters are set up before super.onViewCreated, because LazyLoadFragment may
        // call onVisibleChanged from there, which reaches refreshData and loadMoreWrapper.
        setupRecycler(view.getContext());
        setupRefresh(view.getContext());
        super.onViewCreated(view, savedInstanceState);
    }

    protected void setupRefresh(Context context) {
        refreshLayout.setOnRefreshListener(this);
        initRefreshLayout(refreshLayout);

        loadingLayout.setErrorViewClickListener(retryClickListener);
        // Starting in the loading state makes isLoadingShown true, so the first visible callback
        // triggers refreshData.
        loadingLayout.showLoading();
    }

    protected void setupRecycler(Context context) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        itemDecoration = createItemDecoration(context);
        recyclerView.addItemDecoration(itemDecoration);
        setupAdapter(context);
    }

    protected abstract RecyclerView.ItemDecoration createItemDecoration(Context context);

    protected void setupAdapter(Context context) {
        RecyclerView.Adapter<ViewHolder> adapter = createAdapter(context, items);

        // Adapters nest as the createAdapter result, then an optional header wrapper, then
        // LoadMoreWrapper, which is the one the RecyclerView gets; getHeaderCount reads the header
        // wrapper when present.
        if (hasHeader()) {
            headerFooterWrapper = new HeaderAndFooterWrapper<>(adapter);
            loadMoreWrapper = new LoadMoreWrapper<>(headerFooterWrapper);
        } else {
            loadMoreWrapper = new LoadMoreWrapper<>(adapter);
        }

        loadMoreFooter = new ListLoadFooter(context);
        loadMoreFooter.showIdle();
        // The footer is clickable, so a tap after a failed page retries through loadMore.
        loadMoreFooter.setOnClickListener(footerClickListener);
        loadMoreWrapper.setLoadMoreView(loadMoreFooter);
        loadMoreWrapper.setOnLoadMoreListener(this);
        recyclerView.setAdapter(loadMoreWrapper);
        loadMoreWrapper.notifyDataSetChanged();
    }

    protected abstract boolean hasHeader();

    protected abstract RecyclerView.Adapter<ViewHolder> createAdapter(Context context, List<T> items);

    /**
     * Used by the error view's retry click: hides the list behind the loading layout and loads the
     * first page.
     */
    protected void reload() {
        showLoading();
        loadPage(true);
    }

    private void loadMore() {
        // Stops a second request while the footer already shows its loading tip, e.g. a load-more
        // callback followed by a footer tap.
        if (loadMoreFooter.isLoading()) {
            return;
        }

        // Paging needs a non-empty list and a last page that was full; the subclass's onLoadMore
        // issues the actual request.
        if (items.size() > 0 && hasMore) {
            loadMoreFooter.showLoadingTip(R.string.social_loadTip_loading);
            onLoadMore();
        }
    }

    protected abstract void onLoadMore();

    protected boolean isLoadingShown() {
        // Both checks are needed because the same layout also shows the empty and all-loaded
        // messages through its error state while visible.
        return loadingLayout.getVisibility() == View.VISIBLE && loadingLayout.isInLoadingState();
    }

    @Override
    protected void onVisibleChanged(boolean isVisibleToUser) {
        super.onVisibleChanged(isVisibleToUser);
        if (isVisibleToUser) {
            // Loads only while the full-screen loader is still up, so returning to a page that
            // already shows content or a message does not refetch.
            if (isLoadingShown() && !loading) {
                refreshData();
            }
        }
    }

    @Override
    public void onRefresh() {
        // A pull during an active load only stops the spinner; the load in flight will deliver.
        if (loading) {
            refreshLayout.setRefreshing(false);
        } else {
            loadPage(true);
        }
    }

    @Override
    public void onLoadMoreRequested() {
        loadMore();
    }

    protected void loadPage(boolean refresh) {
        // Recording getLastTime() here lets appendData, onLoadFailed and onNoMoreData treat the
        // result as a first page if getLastTime() is still at least this value on delivery.
        lastLoadTime = getLastTime();
        fetchData(refresh);
    }

    protected void fetchData(boolean refresh) {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so only the newest
        // result reaches onDataLoaded, and only the newest task clears loading.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new LoadTask();
        // The refresh flag travels as the task's only parameter and reaches fetchList as
        // params[0].
        TaskExecutor.execute(loadTask, refresh);
    }

    protected int getHeaderCount() {
        return headerFooterWrapper == null ? 0 : headerFooterWrapper.getHeadersCount();
    }

    /**
     * 显示没有数据可供加载视图，子类可以通过该方法直接调用父类实现以保持UI一致
     */
    public void showEmpty() {
        // Skipped until onViewCreated has found the views; the error view is made clickable so a
        // tap runs reload through retryClickListener.
        if (refreshLayout != null) {
            refreshLayout.setVisibility(View.INVISIBLE);
            loadingLayout.setErrorViewClickable(true);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.setErrorTipsResource(R.string.social_loadTip_loadDateEmpty);
            loadingLayout.showError();
        }
    }

    /**
     * 显示加载结果内容视图，子类可以通过该方法直接调用父类实现以保持UI一致
     */
    protected void showContent() {
        refreshLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示全部数据加载视图，子类可以通过该方法直接调用父类实现以保持UI一致
     */
    public void showAllLoaded() {
        if (refreshLayout != null) {
            refreshLayout.setVisibility(View.INVISIBLE);
            loadingLayout.setErrorViewClickable(true);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.setErrorTipsResource(R.string.social_loadTip_hadLoadAll);
            loadingLayout.showError();
        }
    }

    /**
     * 显示数据加载视图，子类可以通过该方法直接调用父类实现以保持UI一致
     */
    protected void showLoading() {
        refreshLayout.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.showLoading();
    }

    protected void refreshData() {
        // Cached items, if any, are shown at once, but a non-refresh load always follows.
        List<T> cachedData = getCachedItems();
        if (!ListUtils.isEmpty(cachedData)) {
            items.clear();
            items.addAll(cachedData);
            loadMoreWrapper.notifyDataSetChanged();
            showContent();
        }

        loadPage(false);
    }

    protected abstract List<T> getCachedItems();

    protected void onLoadFailed() {
        // Kept true so a later footer tap can retry the page.
        hasMore = true;
        // A first-page failure with nothing listed takes over the screen with the empty message;
        // otherwise the footer shows the message and becomes a retry button.
        if (lastLoadTime <= getLastTime() && items.isEmpty()) {
            showEmpty();
        } else {
            loadMoreFooter.setClickable(true);
            loadMoreFooter.showErrorTip(R.string.social_loadTip_loadDateEmpty);
        }
    }

    private void onNoMoreData() {
        hasMore = false;
        // An empty first page shows the all-loaded message full screen; an empty later page ends
        // the footer and makes it unclickable.
        if (lastLoadTime <= getLastTime()) {
            showAllLoaded();
        } else {
            loadMoreFooter.setClickable(false);
            loadMoreFooter.showEndTip(R.string.social_loadTip_hadLoadAll);
        }
    }

    protected void appendData(List<T> data) {
        // Computed from the raw page size before duplicates are removed, so a full page of repeats
        // still allows another load.
        hasMore = isPageFull(data.size());
        // Example: loadPage recorded 5 and getLastTime() still returns 5, so the list is replaced
        // and showItems gets the page; if it now returned 3, the page counts as additional and
        // only items not already present by equals are appended.
        if (lastLoadTime <= getLastTime()) {
            items.clear();
            showItems(data);
        } else {
            // Remove data already existing.
            data.removeAll(items);
        }

        items.addAll(data);
        loadMoreWrapper.notifyDataSetChanged();
        showContent();
        if (hasMore) {
            loadMoreFooter.showIdle();
        } else {
            loadMoreFooter.showEndTip(R.string.social_loadTip_hadLoadAll);
        }
    }

    protected abstract void showItems(List<T> data);

    /**
     * @return true if page contains as many items as requested.
     */
    protected abstract boolean isPageFull(int size);

    protected abstract List<T> fetchList(boolean refresh);

    protected abstract int getLastTime();

    protected void onDataLoaded(List<T> result) {
        // refreshLayout is null until onViewCreated runs.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        loading = false;

        // null marks a failed fetch and an empty list means no more data.
        if (result == null) {
            onLoadFailed();
        } else if (result.size() == 0) {
            onNoMoreData();
        } else {
            appendData(result);
        }
    }

    private class LoadTask extends AsyncTask<Boolean, Void, List<T>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before the background work; cleared on delivery, or on
            // cancel while no newer task has replaced this one.
            loading = true;
        }

        @Override
        protected List<T> doInBackground(Boolean... params) {
            return load(params);
        }

        /**
         * Runs on the background thread; a null return is treated as failure by onDataLoaded.
         */
        protected List<T> load(Boolean... params) {
            return fetchList(params[0]);
        }

        @Override
        protected void onPostExecute(List<T> result) {
            deliverResult(result);
        }

        /**
         * Runs on the main thread, so the UI work in onDataLoaded happens there.
         */
        protected void deliverResult(List<T> result) {
            super.onPostExecute(result);
            onDataLoaded(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (loadTask == this) {
                loading = false;
            }
        }
    }
}
