/*
 * Supplies the posts that uin shared to the shared home-page list, one page per request.
 */
package com.torneren.V3.user.homepage;

import android.os.Bundle;

import com.torneren.V3.social.model.Social;
import com.torneren.V3.user.api.UploadApi;

import java.util.List;

/**
 * The own home page's shares tab: the posts the user shared.
 */
public class FolderListFragment extends BaseHomePageFragment {

    public static FolderListFragment newInstance(Bundle extras) {
        FolderListFragment fragment = new FolderListFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    protected List<Social> requestSocialList(boolean loadMore) {
        // As in the collects tab, the page number comes from the inherited field, not from
        // loadMore.
        return UploadApi.getUserShareList(uin, String.valueOf(page));
    }
}
