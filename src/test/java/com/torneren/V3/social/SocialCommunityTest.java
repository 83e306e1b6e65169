package com.torneren.V3.social;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.social.model.Social;
import com.torneren.stub.CloudSocialEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialCommunityTest extends SocialTestBase {

    /** A list of one user's shares or collects, as the home pages list them. */
    public static class UserPosts extends SocialListFragment {
        String path = "/social/shares";
        String uin;

        List<Social> items() {
            return items;
        }

        boolean hasMore() {
            return hasMore;
        }

        RecyclerView list() {
            return recyclerView;
        }

        int rows() {
            return loadMoreWrapper.getItemCount();
        }

        @Override
        protected boolean hasMorePages(int size) {
            return size >= 10;
        }

        @Override
        protected List<Social> requestSocialList(boolean loadMore) {
            Map<String, String> params = new HashMap<>();
            params.put("uin", uin);
            params.put("page", String.valueOf(page));
            HttpResult result = ApiClient.get(path, params);
            return result == null || result.getCode() != 0 ? null : JSON.parseArray(result.getData(), Social.class);
        }
    }

    protected UserPosts showList(String path, String uin) {
        UserPosts list = new UserPosts();
        list.path = path;
        list.uin = uin;
        TornerenBaseActivity activity = Robolectric.buildActivity(TornerenBaseActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        return list;
    }

    @Test
    public void listPagesAuthorsPostsAndARowOpensItsDetail() throws Exception {
        for (int i = 1; i <= 11; i++) {
            addPost("post " + i, i == 11 ? Social.CATEGORY_VIDEO : Social.CATEGORY_PHOTO);
        }
        signIn(reader);
        final UserPosts list = showList("/social/shares", author.uin);
        await(() -> list.items().size() == 10);
        assertEquals("post 11", list.items().get(0).getTitle());

        // The footer comes into sight: the second page is appended.
        list.list().scrollToPosition(list.rows() - 1);
        await(() -> list.items().size() == 11 && !list.hasMore());

        list.list().scrollToPosition(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.list().measure(0, 0);
        list.list().layout(0, 0, 480, 4000);
        View row = list.list().getLayoutManager().findViewByPosition(0);
        row.performClick();
        Intent detail = shadowOf(list.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals("com.torneren.V3.social.detail.SocialVideoDetailActivity", detail.getComponent().getClassName());
        assertEquals("post 11", ((Social) detail.getParcelableExtra("item")).getTitle());
    }

    @Test
    public void aReportSucceedsAfterAReasonIsChosen() throws Exception {
        Social post = addPost("road", Social.CATEGORY_PHOTO);
        signIn(reader);
        Intent intent = new Intent(app, SocialTipOffActivity.class).putExtra("id", post.getId());
        final SocialTipOffActivity tipOff = Robolectric.buildActivity(SocialTipOffActivity.class, intent).setup().get();
        tipOff.findViewById(R.id.head_right_tv).performClick();
        assertEquals(tipOff.getString(R.string.tip_off_chooseReason), ShadowToast.getTextOfLatestToast());

        tipOff.findViewById(R.id.ci_rumor_tipOff).performClick();
        tipOff.findViewById(R.id.head_right_tv).performClick();
        await(() -> tipOff.findViewById(R.id.layout_success_tipOff).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tipOff.findViewById(R.id.layout_tipOff).getVisibility());
        CloudSocialEndpoints.Post stored = CloudSocialEndpoints.posts(cloud.store).get(post.getId());
        assertEquals(1, stored.reports.size());
        assertEquals(2, stored.reports.get(0).getIntValue("category"));
        assertTrue(tipOff.findViewById(R.id.ci_rumor_tipOff).isSelected());
    }
}
