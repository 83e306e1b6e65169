/*
 * Holds the shared behaviour of the tab lists on a user's home page. Instead of loading on its
 * own, each list asks its host through OnHomePageRefreshListener, which onAttach requires, to
 * refresh the user named by the uin argument. The host answers by calling refresh, which runs
 * onLoadData(false). Pull-to-refresh and reload both go through that callback and raise isLoading
 * first, while the empty states lower it. The list is exposed to an enclosing ScrollableHelper
 * container, with the pull-to-refresh view disabled and load-more turned off.
 */
package com.torneren.V3.user.homepage;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;

import com.torneren.V3.R;
import com.torneren.V3.social.SocialListListener;
import com.torneren.V3.social.SocialListFragment;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.util.ViewUtils;
import com.scrollablelayout.ScrollableHelper;

import java.util.List;

public abstract class BaseHomePageFragment extends SocialListFragment
        implements SocialListListener, ScrollableHelper.ScrollableContainer {

    protected String uin;
    /**
     * Host callback, set in onAttach and cleared in onDetach; callers check it for null because a
     * detached fragment has no host to ask.
     */
    private OnHomePageRefreshListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context without the callback fails at once, since every pull-to-refresh
        // and reload would otherwise do nothing.
        if (context instanceof OnHomePageRefreshListener) {
            listener = (OnHomePageRefreshListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnHomePageRefreshListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            // uin stays null when no arguments were set, and that null is what later reaches the
            // host's onRefresh.
            uin = extras.getString(OwnHomePageActivity.EXTRA_USER_UIN);
        }
    }

    @Override
    public void refresh() {
        // The host calls this once user data is ready; the false flag asks for a fresh first-page
        // load rather than a next page.
        onLoadData(false);
    }

    @Override
    protected void onPullRefresh() {
        if (listener != null) {
            // isLoading is raised before asking the host, so the list counts as busy until an
            // empty state or a later load clears it.
            isLoading = true;
            listener.onRefresh(uin);
        }
    }

    @Override
    protected void onInitView(Context context) {
        super.onInitView(context);

        refreshLayout.setEnabled(false); // disable refresh

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tipView.getLayoutParams();
        // Lifts the tip view's bottom edge by 120 dp, converted to pixels for the device density.
        params.bottomMargin = ViewUtils.dp2px(context, 120);
        tipView.setLayoutParams(params);
    }

    @Override
    protected void onReload() {
        if (listener != null) {
            // Unlike pull-to-refresh, reload shows the loading tip before asking the host.
            showLoading();

            isLoading = true;
            listener.onRefresh(uin);
        }
    }

    @Override
    public void showEmpty() {
        super.showEmpty();

        isLoading = false;

        // Remove the error image
        if (tipView != null) {
            tipView.setErrorImageResource(-1);
        }
    }

    @Override
    public void showEmptyList() {
        super.showEmptyList();

        isLoading = false;
        // Tapping the empty-list tip does nothing, and it shows the dedicated empty-list image.
        tipView.setErrorViewClickable(false);
        tipView.setErrorImageResource(R.mipmap.icon_hp_list_empty);
    }

    @Override
    public View getScrollableView() {
        // Handed to the ScrollableHelper so the enclosing scroll container can follow this list's
        // scroll position.
        return contentView;
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        return false;
    }

    @Override
    protected List<Social> getExtraData() {
        return null;
    }

    @Override
    protected boolean hasMorePages(int page) {
        // Returns true only from page 10 up: page 9 gives false, page 10 gives true.
        if (page >= 10) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onMoreLoaded(List<Social> list) {

    }

    public interface OnHomePageRefreshListener {
        void onRefresh(String uin);
    }
}
