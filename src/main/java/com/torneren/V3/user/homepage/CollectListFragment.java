/*
 * Supplies the posts that uin collected to the shared home-page list, one page per request.
 */
package com.torneren.V3.user.homepage;

import android.os.Bundle;

import com.torneren.V3.social.model.Social;
import com.torneren.V3.user.api.UploadApi;

import java.util.List;

/**
 * The own home page's collects tab: the posts the user collected.
 */
public class CollectListFragment extends BaseHomePageFragment {

    public static CollectListFragment newInstance(Bundle extras) {
        CollectListFragment fragment = new CollectListFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    protected List<Social> requestSocialList(boolean loadMore) {
        // uin and page are inherited fields, and loadMore isn't read here, so the page requested
        // is whatever page holds at the time of the call.
        return UploadApi.getUserCollectList(uin, String.valueOf(page));
    }
}
