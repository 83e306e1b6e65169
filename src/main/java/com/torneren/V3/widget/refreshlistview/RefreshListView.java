/*
 * Listens to its own scrolling and calls the load-more listener once when the last row becomes
 * visible. The loading flag blocks further calls until stopLoad; hasMoreData and autoLoadMore can
 * switch the calls off.
 */
package com.torneren.V3.widget.refreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its listener for the next page when its last row comes into view (while
 * more data may follow and no page is loading); {@link #stopLoad()} ends a load. Pull-to-refresh
 * is left to a SwipeRefreshLayout around it.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    /** The next page is wanted. */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener listener;
    private boolean hasMoreData = true;
    private boolean autoLoadMore = true;
    /**
     * Set just before the listener is called and cleared only by stopLoad, so a caller that never
     * calls stopLoad gets no further pages.
     */
    private boolean loading;

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view is its own scroll listener; a listener set later by a caller replaces it and
        // load-more stops.
        setOnScrollListener(this);
    }

    /** Pull-to-refresh belongs to the surrounding SwipeRefreshLayout; nothing to switch here. */
    public void setPullRefreshEnable(boolean enable) {
    }

    public void setRefreshListViewListener(OnLoadMoreListener listener) {
        this.listener = listener;
    }

    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    public void setEnableAutoLoadMore(boolean enable) {
        this.autoLoadMore = enable;
    }

    public void stopLoad() {
        loading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With first visible 10, 5 rows visible and 15 in total, 10 + 5 reaches 15 and a load
        // starts; an empty list never triggers one.
        if (autoLoadMore && hasMoreData && !loading && listener != null && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // Set before calling the listener so scroll events during onLoadMore do not request
            // the same page twice.
            loading = true;
            listener.onLoadMore();
        }
    }
}
