/*
 * Loads posts page by page into a RecyclerView and keeps the rows in step with likes, shares and
 * edits made in a post's detail. Every load goes through onLoadData. A fresh load resets page to
 * getFirstPage() and lets the base class run loadPage, while a load-more increments page and calls
 * fetchData. Either way fetchList asks requestSocialList, and onDataLoaded sorts the reply into a
 * replacement, an appended page, an empty list or a failure. isLoading keeps loads from
 * overlapping, and every step shares page, so its value must match the request in flight.
 */
package com.torneren.V3.social;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torneren.V3.R;
import com.torneren.V3.list.RefreshListFragment;
import com.torneren.V3.share.ShareDialog;
import com.torneren.V3.share.ShareUtils;
import com.torneren.V3.social.detail.SocialPhotoDetailActivity;
import com.torneren.V3.social.detail.SocialVideoDetailActivity;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.social.request.LikePresenter;
import com.torneren.V3.social.widget.ListLoadFooter;
import com.torneren.V3.social.widget.SocialBottomTool;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.NetworkUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.ToastUtils;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.util.List;

/**
 * A paged list of posts on RefreshListFragment: each row shows the author, the title, the cover
 * and a SocialBottomTool (like, comment previews, share); a row opens its post's detail, which
 * hands back the edited post (or null after a delete). A publish anywhere in the app (the
 * broadcast {@link #ACTION_REFRESH}) reloads the list.
 *
 * Subclasses say where the posts come from ({@link #requestSocialList}, run in the background,
 * the page in {@link #page}) and may route loads elsewhere first ({@link #onLoadData},
 * {@link #onPullRefresh}, {@link #onReload}).
 */
public abstract class SocialListFragment extends RefreshListFragment<Social> {

    /**
     * Any broadcast with this action reaches refreshReceiver while the fragment is attached.
     */
    public static final String ACTION_REFRESH = "AbsSocialListFragment.refresh.social.list";
    /**
     * Request code for detail launches, so onActivityResult ignores other results.
     */
    private static final int REQUEST_DETAIL = 0x51;

    /** The loading and error view over the list (the base class's loadingLayout). */
    protected TornerenLoadingLayout tipView;
    /** The view that scrolls the posts. */
    protected View contentView;
    protected HeaderAndFooterWrapper headerWrapper;
    protected ListLoadFooter loadMoreView;
    /** True while a load (or what a subclass waits for before one) is running. */
    protected boolean isLoading;
    /** The page being or last loaded, from {@link #getFirstPage()}. */
    protected int page = getFirstPage();

    /**
     * Created on the first share and reused for later ones.
     */
    private ShareDialog shareDialog;

    /**
     * Each broadcast restarts the list at the first page through refresh().
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    private final View.OnClickListener toolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row position and the post come from the clicked view's tags. A view with no post
            // tag is ignored, and a missing position opens the detail with -1.
            Object position = v.getTag(R.id.tag_first);
            Social social = (Social) v.getTag(R.id.tag_second);
            if (social == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.click_like:
                    likeSocial(social);
                    break;
                case R.id.click_comment:
                    openDetail(social, position == null ? -1 : (Integer) position);
                    break;
                case R.id.click_share:
                    shareSocial(social);
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on the application context, so onDetach must unregister through the
        // application context too, or the receiver stays registered after the fragment leaves.
        context.getApplicationContext().registerReceiver(refreshReceiver, new IntentFilter(ACTION_REFRESH));
    }

    @Override
    public void onDetach() {
        getContext().getApplicationContext().unregisterReceiver(refreshReceiver);
        super.onDetach();
    }

    @Override
    protected void setupRefresh(Context context) {
        super.setupRefresh(context);
        // These aliases point at the base class's views, so they exist only after
        // super.setupRefresh has built them.
        tipView = loadingLayout;
        contentView = recyclerView;
        headerWrapper = headerFooterWrapper;
        loadMoreView = loadMoreFooter;
        // When load-more is off, the load-more view is cleared from the wrapper.
        if (!isLoadMoreEnabled()) {
            loadMoreWrapper.setLoadMoreView(null);
        }
        // Runs last, so subclasses see every alias already set.
        onInitView(context);
    }

    /** The views and adapters exist; the first load has not started. */
    protected void onInitView(Context context) {
    }

    protected int getFirstPage() {
        return 1;
    }

    /** Loads again from the first page. */
    public void refresh() {
        onLoadData(false);
    }

    /** A load asked for by the list: append the next page, or start again from the first. */
    protected void onLoadData(boolean append) {
        startLoad(!append);
    }

    /** Requests the first page (replacing the list) or the next page (appended). */
    protected void startLoad(boolean refresh) {
        // Set on both paths, so onLoadMore and onRefresh refuse to start a second load;
        // onDataLoaded clears it.
        isLoading = true;
        if (refresh) {
            loadPage(true);
        } else {
            // Moves to the next page: from page 2 a load-more asks for page 3, and fetchList then
            // passes loadMore as true.
            page++;
            fetchData(false);
        }
    }

    @Override
    protected void loadPage(boolean refresh) {
        // Set before the base class takes getLastTime(), so this load replaces the list.
        page = getFirstPage();
        super.loadPage(refresh);
    }

    /** Pages count back from the first, so a later page appends (see RefreshListFragment). */
    @Override
    protected int getLastTime() {
        // For example, page 1 gives -1 and page 3 gives -3.
        return -page;
    }

    @Override
    protected void refreshData() {
        // Cached posts, if any, show at once, so the list is not blank while the network load
        // runs.
        List<Social> cached = getCachedItems();
        if (!ListUtils.isEmpty(cached)) {
            items.clear();
            items.addAll(cached);
            loadMoreWrapper.notifyDataSetChanged();
            showContent();
        }
        // As a pull would: a home page tab lets its host fetch the user first.
        onPullRefresh();
    }

    @Override
    public void onRefresh() {
        // A pull during a load only stops the spinner, so no second request overlaps the first.
        if (loading || isLoading) {
            refreshLayout.setRefreshing(false);
        } else {
            onPullRefresh();
        }
    }

    protected void onPullRefresh() {
        onLoadData(false);
    }

    @Override
    protected void reload() {
        onReload();
    }

    /** The error view was tapped. */
    protected void onReload() {
        showLoading();
        onLoadData(false);
    }

    @Override
    protected void onLoadMore() {
        // When load-more is off or a load is running, the footer's spinner is hidden and no page
        // is asked for.
        if (isLoadMoreEnabled() && !isLoading) {
            onLoadData(true);
        } else {
            loadMoreFooter.hideLoading();
        }
    }

    @Override
    protected List<Social> fetchList(boolean refresh) {
        // The refresh argument is not used: page alone decides whether this is a later page, so
        // page 1 gives false and page 2 gives true.
        return requestSocialList(page > getFirstPage());
    }

    @Override
    protected void onDataLoaded(List<Social> result) {
        isLoading = false;
        // Decided from page, which startLoad or loadPage set before the request.
        boolean firstPage = page <= getFirstPage();
        if (result == null) {
            // The failed page is asked for again next time.
            if (!firstPage) {
                // For example, when page 3 fails, page drops to 2, and the next load-more asks for
                // page 3 again.
                page--;
            }
            super.onDataLoaded(null);
        } else if (result.isEmpty() && firstPage) {
            // An empty first page is handled here rather than by the base class: the spinner
            // stops, no more pages are expected, the list is cleared and the empty view shows.
            refreshLayout.setRefreshing(false);
            loading = false;
            hasMore = false;
            items.clear();
            loadMoreWrapper.notifyDataSetChanged();
            showEmptyList();
        } else if (firstPage) {
            onListLoaded(result);
        } else {
            onMoreLoaded(result);
        }
    }

    /** The first page arrived: it replaces the list. */
    protected void onListLoaded(List<Social> list) {
        super.onDataLoaded(list);
    }

    /** A later page arrived (may be empty: the end). */
    protected void onMoreLoaded(List<Social> list) {
        super.onDataLoaded(list);
    }

    /** The first page is empty: nothing to show. */
    public void showEmptyList() {
        // Before setupRefresh has run there is no refreshLayout, and the call does nothing.
        if (refreshLayout != null) {
            refreshLayout.setVisibility(View.INVISIBLE);
            // The error view is reused with the empty-list text and left clickable.
            tipView.setErrorViewClickable(true);
            tipView.setVisibility(View.VISIBLE);
            tipView.setErrorTipsResource(R.string.social_loadTip_loadDateEmpty);
            tipView.showError();
        }
    }

    @Override
    protected boolean isPageFull(int size) {
        // The base class's full-page test is answered by the subclass's hasMorePages.
        return hasMorePages(size);
    }

    /** True when a page of this many posts may have a next one. */
    protected abstract boolean hasMorePages(int size);

    protected boolean isLoadMoreEnabled() {
        return true;
    }

    @Override
    protected List<Social> getCachedItems() {
        // With the default getExtraData, which returns null, refreshData shows nothing before the
        // load.
        return getExtraData();
    }

    /** Posts to show before the first load returns, or null. */
    protected List<Social> getExtraData() {
        return null;
    }

    /** The posts of {@link #page}; null when the request failed. Runs in the background. */
    protected abstract List<Social> requestSocialList(boolean loadMore);

    /** A row was tapped (its detail is opening). */
    public void onSocialItemClick(Social social) {
    }

    @Override
    protected boolean hasHeader() {
        return true;
    }

    /**
     * Does nothing; the adapter from createAdapter draws the rows.
     */
    @Override
    protected void showItems(List<Social> data) {
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration(Context context) {
        final int gap = ViewUtils.dp2px(context, 8);
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every row, the last one included, gets an 8dp gap below it.
                outRect.set(0, 0, 0, gap);
            }
        };
    }

    @Override
    protected RecyclerView.Adapter<ViewHolder> createAdapter(final Context context, final List<Social> items) {
        return new RecyclerView.Adapter<ViewHolder>() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_social_list, parent, false);
                return new ViewHolder(context, view);
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                // Binds the post found at this adapter position in the list handed to
                // createAdapter.
                bindRow(holder.getConvertView(), position, items.get(position));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
    }

    private void bindRow(View row, final int position, final Social social) {
        TextView nick = ViewUtils.findView(row, R.id.social_item_nick);
        TextView title = ViewUtils.findView(row, R.id.social_item_title);
        TextView content = ViewUtils.findView(row, R.id.social_item_content);
        ImageView head = ViewUtils.findView(row, R.id.social_item_head);
        ImageView cover = ViewUtils.findView(row, R.id.social_item_cover);
        View videoMark = ViewUtils.findView(row, R.id.social_item_video_mark);
        SocialBottomTool tool = ViewUtils.findView(row, R.id.social_item_tool);

        nick.setText(social.getUser() == null ? "" : social.getUser().getNick());
        title.setText(social.getTitle());
        content.setText(social.getContent());
        // The head and cover reset to placeholders before loading, so a reused row never shows the
        // previous post's picture while the new one loads.
        head.setImageResource(R.drawable.social_default_head);
        if (social.getUser() != null && social.getUser().getHead_url() != null
                && !social.getUser().getHead_url().isEmpty()) {
            ImageLoader.getInstance().displayImage(social.getUser().getHead_url(), head);
        }
        cover.setImageResource(R.drawable.social_default_cover);
        if (social.getCover() != null && social.getCover().getUrl() != null) {
            ImageLoader.getInstance().displayImage(social.getCover().getUrl(), cover);
        }
        // The video mark shows on every post that is not a photo.
        videoMark.setVisibility(social.isPhoto() ? View.GONE : View.VISIBLE);

        tool.setCounts(social.getLike_count(), social.getComment_count());
        tool.setLikeState(social.isMyLike());
        tool.setComments(social.getComments());
        // The tool gets the shared listener along with this row's position and post, which
        // toolClickListener later reads back from the clicked view.
        tool.bindItemData(toolClickListener, position, social);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one at bind time; it comes back from the detail to pick the
                // row to update.
                openDetail(social, position);
            }
        });
    }

    private void likeSocial(Social social) {
        // Without a login, only a toast shows and nothing changes.
        if (!UserSession.isLogin(getContext())) {
            ToastUtils.show(R.string.user_tip_operationNeedLogin, false);
            return;
        }
        // The row's tool changes what it shows only when the network is up; the post follows it.
        if (NetworkUtils.checkNetwork() == NetworkUtils.NETWORK_OK) {
            // The post's like state flips locally first, and the request sends that new state.
            social.updateLiked();
            LikePresenter presenter = LikePresenter.getInstance();
            // The presenter comes from getInstance and is shared, so any listener set on it before
            // is cleared for this request.
            presenter.setLikeListener(null);
            presenter.like(1, social.getId(), social.getLiked());
        }
    }

    private void shareSocial(Social social) {
        if (shareDialog == null) {
            shareDialog = new ShareDialog(getActivity());
        }
        shareDialog.show();
        // The post is set after show(), on the same dialog every time.
        shareDialog.setShareEntity(getActivity(), ShareUtils.fromSocial(social));
    }

    private void openDetail(Social social, int position) {
        // Photo posts open the photo detail; all others open the video detail.
        Intent intent = new Intent(getContext(), social.isPhoto()
                ? SocialPhotoDetailActivity.class : SocialVideoDetailActivity.class);
        intent.putExtra("item", social);
        intent.putExtra("position", position);
        startActivityForResult(intent, REQUEST_DETAIL);
        // Runs after the detail has been launched.
        onSocialItemClick(social);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_DETAIL || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // A position outside the current list, for example after a reload to fewer rows, is
        // ignored.
        int position = data.getIntExtra("position", -1);
        if (position < 0 || position >= items.size()) {
            return;
        }
        Social social = data.getParcelableExtra("item");
        if (social == null) {
            // Deleted in the detail.
            items.remove(position);
        } else {
            // The returned post replaces the row, carrying any counts or likes changed in the
            // detail.
            items.set(position, social);
        }
        // The load-more wrapper is notified, as with the other list changes here.
        loadMoreWrapper.notifyDataSetChanged();
        // Removing the last row brings up the empty view.
        if (items.isEmpty()) {
            showEmptyList();
        }
    }
}
