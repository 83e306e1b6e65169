/*
 * Exercises the social community screens under Robolectric against the cloud stub kept by
 * SocialTestBase. It covers reporting a post, liking posts whose author is missing, and a full
 * round in which a reader likes, comments, replies and collects before the author sees the result
 * and deletes. UserPosts is a minimal SocialListFragment that pulls one user's shares or collects
 * through ApiClient, and showList hosts it in a fresh activity. Server results arrive
 * asynchronously, so tests poll with await, lay RecyclerViews out by hand so their rows exist, and
 * read the stub's stored posts to confirm what reached the server.
 */
package com.torneren.V3.social;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.player.TornerenVideoPlayer;
import com.torneren.V3.social.detail.SocialPhotoDetailActivity;
import com.torneren.V3.social.detail.SocialVideoDetailActivity;
import com.torneren.V3.social.model.Social;
import com.torneren.stub.CloudSocialEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.torneren.V3.user.UserTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialCommunityTest extends SocialTestBase {

    /** A list of one user's shares or collects, as the home pages list them. */
    public static class UserPosts extends SocialListFragment {
        /**
         * Defaults to the shares endpoint. showList overwrites it and uin before the fragment is
         * added.
         */
        String path = "/social/shares";
        String uin;

        List<Social> items() {
            return items;
        }

        RecyclerView list() {
            return recyclerView;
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
        // commitNow adds the fragment synchronously, so its view exists when showList returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        return list;
    }

    @Test
    public void aReportSucceedsAfterAReasonIsChosen() throws Exception {
        Social post = addPost("road", Social.CATEGORY_PHOTO);
        signIn(reader);
        Intent intent = new Intent(app, SocialTipOffActivity.class).putExtra("id", post.getId());
        final SocialTipOffActivity tipOff = Robolectric.buildActivity(SocialTipOffActivity.class, intent).setup().get();
        // Submitting with no reason chosen must only show the choose-reason toast.
        tipOff.findViewById(R.id.head_right_tv).performClick();
        assertEquals(tipOff.getString(R.string.tip_off_chooseReason), ShadowToast.getTextOfLatestToast());

        tipOff.findViewById(R.id.ci_rumor_tipOff).performClick();
        tipOff.findViewById(R.id.head_right_tv).performClick();
        // With a reason chosen the report is sent, and the form is replaced by the success layout
        // once the stub answers.
        await(() -> tipOff.findViewById(R.id.layout_success_tipOff).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tipOff.findViewById(R.id.layout_tipOff).getVisibility());
        CloudSocialEndpoints.Post stored = CloudSocialEndpoints.posts(cloud.store).get(post.getId());
        assertEquals(1, stored.reports.size());
        // Exactly one report reached the stub, with the rumor reason stored as category 2, and the
        // reason stays selected afterwards.
        assertEquals(2, stored.reports.get(0).getIntValue("category"));
        assertTrue(tipOff.findViewById(R.id.ci_rumor_tipOff).isSelected());
    }

    private static void layout(View view) {
        // An explicit measure and layout makes the RecyclerView bind its rows. The 4000-pixel
        // height leaves room for every row of these short lists, so findViewByPosition and
        // getChildAt can reach them.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    private <T extends Activity> T openDetail(Class<T> type, Intent intent) throws Exception {
        T detail = Robolectric.buildActivity(type, intent).setup().get();
        final RecyclerView comments = detail.findViewById(R.id.recycler_view);
        layout(comments);
        // Each poll lays the list out again, because comments arrive after the activity starts and
        // new rows appear only after another layout. The wait ends when the adapter has rows and
        // the like button is in the view tree.
        await(() -> {
            layout(comments);
            return comments.getAdapter().getItemCount() > 0 && detail.findViewById(R.id.click_like) != null;
        });
        return detail;
    }

    @Test
    public void aPostWithoutItsAuthorCanStillBeLiked() throws Exception {
        signIn(reader);
        for (Social post : new Social[]{addPost("clip", Social.CATEGORY_VIDEO), addPost("photo", Social.CATEGORY_PHOTO)}) {
            // With the author removed, a detail page must still open and send a like. The activity
            // is chosen from isPhoto because each category has its own page.
            post.setUser(null);
            Class<? extends Activity> type = post.isPhoto()
                    ? SocialPhotoDetailActivity.class
                    : SocialVideoDetailActivity.class;
            openDetail(type, new Intent(app, type).putExtra("item", post)).findViewById(R.id.click_like).performClick();
            // The set is read once and then polled, so the wait passes only when the endpoints add
            // to this same set.
            final Set<String> likers = CloudSocialEndpoints.posts(cloud.store).get(post.getId()).likers;
            await(() -> likers.contains(reader.uin));
        }
    }

    private static void send(Activity detail, String text) {
        ((EditText) detail.findViewById(R.id.id_input)).setText(text);
        detail.findViewById(R.id.click_send).performClick();
    }

    @Test
    public void aReaderLikesCommentsRepliesAndCollectsTheAuthorSeesItAndDeletes() throws Exception {
        addPost("night drive", Social.CATEGORY_VIDEO);
        Social photo = addPost("sunset", Social.CATEGORY_PHOTO);
        final CloudSocialEndpoints.Post stored = CloudSocialEndpoints.posts(cloud.store).get(photo.getId());
        // The author's comment is put straight into the store with cid 1, so the reader has
        // something to reply to; the stored count starts at 1.
        CloudSocialEndpoints.Comment thanks = new CloudSocialEndpoints.Comment();
        thanks.cid = 1;
        thanks.uin = author.uin;
        thanks.content = "thanks";
        stored.comments.add(thanks);

        signIn(reader);
        final UserPosts shares = showList("/social/shares", author.uin);
        // Both posts must be listed before positions are tapped; the layout call then creates
        // their rows.
        await(() -> shares.items().size() == 2);
        layout(shares.list());
        // Newest first: the photo, then the video.
        shares.list().getLayoutManager().findViewByPosition(1).performClick();
        // Robolectric only records the intent started for result, and openDetail builds the detail
        // activity from it.
        Intent video = shadowOf(shares.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(SocialVideoDetailActivity.class.getName(), video.getComponent().getClassName());
        SocialVideoDetailActivity player =
                openDetail(SocialVideoDetailActivity.class, video);
        // The clip has no comments yet: paging ends on the server's empty page with the tip.
        await(() -> {
            TextView tip = player.findViewById(R.id.footer_tips_tv);
            return tip != null && app.getString(R.string.social_tip_noComment).contentEquals(tip.getText());
        });
        TornerenVideoPlayer view = player.findViewById(R.id.video_player);
        // Full screen is entered, and back must leave full screen instead of finishing the page.
        player.findViewById(R.id.fullscreen).performClick();
        assertTrue(view.isIfCurrentIsFullscreen());
        player.onBackPressed();
        assertFalse(view.isIfCurrentIsFullscreen());
        assertFalse(player.isFinishing());

        shares.list().getLayoutManager().findViewByPosition(0).performClick();
        Intent intent = shadowOf(shares.getActivity()).getNextStartedActivityForResult().intent;
        final SocialPhotoDetailActivity detail =
                openDetail(SocialPhotoDetailActivity.class, intent);
        detail.findViewById(R.id.click_like).performClick();
        detail.findViewById(R.id.click_comment).performClick();
        send(detail, "nice light");
        await(() -> stored.likers.contains(reader.uin));
        // The count reaches 2: the seeded comment plus the reader's new one.
        await(() -> stored.comments.size() == 2);
        // Reply to the author's comment: tap its text.
        final RecyclerView comments = detail.findViewById(R.id.recycler_view);
        // A one-element array, because the lambda can only capture effectively final locals yet
        // must hand the found row out.
        final View[] thanksRow = new View[1];
        await(() -> {
            layout(comments);
            // The laid-out rows are searched for the comment text thanks. The text view itself is
            // kept, because tapping it starts a reply.
            for (int i = 0; i < comments.getChildCount(); i++) {
                TextView text = comments.getChildAt(i).findViewById(R.id.comment_content);
                if (text != null && "thanks".equals(text.getText().toString())) {
                    thanksRow[0] = text;
                }
            }
            return thanksRow[0] != null;
        });
        thanksRow[0].performClick();
        assertEquals("Reply to " + author.nick + ":", ((TextView) detail.findViewById(R.id.id_input)).getHint().toString());
        send(detail, "you're welcome");
        await(() -> stored.comments.size() == 3);
        // A reply is stored with an @-prefix that holds the replied user's uin as JSON before the
        // text; for uin 5 this would be @{"uin":5}you're welcome.
        assertEquals("@{\"uin\":" + author.uin + "}you're welcome", stored.comments.get(2).content);
        detail.findViewById(R.id.head_right_button).performClick();
        // The awaited collectors show that operate_third in the header menu collects the post.
        ShadowDialog.getLatestDialog().findViewById(R.id.operate_third).performClick();
        await(() -> stored.collectors.contains(reader.uin));
        final UserPosts collects = showList("/social/collects", reader.uin);
        // The reader's collects list must return the post marked with is_collected 1.
        await(() -> collects.items().size() == 1 && collects.items().get(0).getIs_collected() == 1);

        signIn(author);
        final UserPosts own = showList("/social/shares", author.uin);
        // As the author, the newest post shows the reader's one like and three comments: the
        // seeded one, the reader's comment and the reply.
        await(() -> own.items().size() == 2 && own.items().get(0).getLike_count() == 1);
        assertEquals(3, own.items().get(0).getComment_count());
        layout(own.list());
        own.list().getLayoutManager().findViewByPosition(0).performClick();
        Intent mine = shadowOf(own.getActivity()).getNextStartedActivityForResult().intent;
        final SocialPhotoDetailActivity ownDetail =
                openDetail(SocialPhotoDetailActivity.class, mine);
        final TextView likers = ownDetail.findViewById(R.id.like_users_names);
        await(() -> reader.nick.equals(likers.getText().toString()));
        ownDetail.findViewById(R.id.head_right_button).performClick();
        // operate_second asks to delete and the confirm button sends it; the page finishes once
        // the post is gone from the store.
        ShadowDialog.getLatestDialog().findViewById(R.id.operate_second).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_confirm).performClick();
        await(ownDetail::isFinishing);
        assertTrue(CloudSocialEndpoints.posts(cloud.store).get(photo.getId()) == null);
        // The result the detail set is passed back to the list by hand. The list must drop the
        // deleted photo and keep only the video, so 2 items become 1.
        shadowOf(own.getActivity()).receiveResult(mine, Activity.RESULT_OK, shadowOf(ownDetail).getResultIntent());
        assertEquals(1, own.items().size());
        assertEquals("night drive", own.items().get(0).getTitle());
    }
}
