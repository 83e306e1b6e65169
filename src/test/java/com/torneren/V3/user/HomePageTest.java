/*
 * Seeds fifteen posts in a new CloudStub: two by me and thirteen by other. Me collects one of them
 * and other becomes me's fan, then the test signs in as me. The own-page tests open
 * OwnHomePageActivity and poll the row counts of its shares and collects fragments. The other-page
 * test opens OtherHomePageActivity and checks that scrolling to the footer loads a second page.
 */
package com.torneren.V3.user;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.TornerenApplication;
import com.torneren.V3.user.homepage.OtherHomePageActivity;
import com.torneren.V3.user.homepage.OwnHomePageActivity;
import com.torneren.V3.user.list.UserRelationListActivity;
import com.torneren.V3.user.model.UserInfo;
import com.torneren.stub.CloudSocialEndpoints;
import com.torneren.stub.CloudStore;
import com.torneren.stub.CloudStub;
import com.torneren.stub.CloudUserPageEndpoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.torneren.V3.user.UserTestSupport.await;
import static com.torneren.V3.user.UserTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The own home page (shares, collects, fans) and another user's paged page, on the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    private CloudStub cloud;
    private CloudStore.User me;
    private CloudStore.User other;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStub.start(0);
        me = cloud.store.addUser("13800000005", "secret");
        other = cloud.store.addUser("13800000006", "secret");
        // i = 0 and 1 (ids 1 and 2) belong to me and ids 3 to 15 to other, all in category 1.
        for (int i = 0; i < 15; i++) {
            CloudSocialEndpoints.Post post = new CloudSocialEndpoints.Post();
            post.id = i + 1;
            post.uin = i < 2 ? me.uin : other.uin;
            post.title = "post " + i;
            post.category = 1;
            post.createTime = System.currentTimeMillis();
            CloudSocialEndpoints.posts(cloud.store).put(post.id, post);
        }
        // Key 9 is the post with id 9 (i = 8), which belongs to other, so me's collects list gets
        // exactly one entry.
        CloudSocialEndpoints.posts(cloud.store).get(9).collectors.add(me.uin);
        // Leaves other as me's only fan, as the fan count and fan list below expect.
        CloudUserPageEndpoints.follow(cloud.store, other, me);
        UserTestSupport.logIn(cloud, me);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Builds the EXTRA_USER value with only the uin filled in.
     */
    private static UserInfo user(CloudStore.User user) {
        UserInfo info = new UserInfo();
        info.setUin(user.uin);
        return info;
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    private static int rows(Fragment fragment) {
        // Returns −1 until the fragment has a view and an adapter, so await can poll it before the
        // list exists without a null dereference.
        RecyclerView.Adapter adapter = fragment.getView() == null ? null : list(fragment).getAdapter();
        return adapter == null ? -1 : adapter.getItemCount();
    }

    @Test
    public void ownPageListsSharesCollectsAndFans() throws Exception {
        Intent intent = new Intent(TornerenApplication.getInstance(), OwnHomePageActivity.class)
                .putExtra(OwnHomePageActivity.EXTRA_USER, user(me));
        FragmentActivity page = Robolectric.buildActivity(OwnHomePageActivity.class, intent).setup().get();
        // The shares fragment comes first in the manager and the collects fragment second.
        Fragment shares = page.getSupportFragmentManager().getFragments().get(0);
        Fragment collects = page.getSupportFragmentManager().getFragments().get(1);
        await(() -> rows(shares) == 2);
        assertEquals("1", ((TextView) page.findViewById(R.id.user_fans_count)).getText().toString());
        // Switches to the collects tab, then waits for the one collected post.
        click(page, R.id.tab_for_collect);
        await(() -> rows(collects) == 1);

        click(page, R.id.user_fans_layout);
        // The fan list opens for a result and is built from that exact intent, so its relation
        // type reaches UserRelationListActivity.
        Intent fans = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(100, fans.getIntExtra("UserRelationListActivity.relation.type", 0));
        UserRelationListActivity relations = Robolectric.buildActivity(UserRelationListActivity.class, fans).setup().get();
        ListView users = relations.findViewById(R.id.user_list);
        await(() -> users.getCount() == 1);
        assertEquals(other.uin, ((UserInfo) users.getItemAtPosition(0)).getUin());
    }

    @Test
    public void ownPageListsSharesAfterRecreation() throws Exception {
        Intent intent = new Intent(TornerenApplication.getInstance(), OwnHomePageActivity.class)
                .putExtra(OwnHomePageActivity.EXTRA_USER, user(me));
        // recreate() after setup rebuilds the activity. The shares fragment taken from the new
        // instance must still load me's two posts.
        FragmentActivity page = Robolectric.buildActivity(OwnHomePageActivity.class, intent).setup().recreate().get();
        Fragment shares = page.getSupportFragmentManager().getFragments().get(0);
        await(() -> rows(shares) == 2);
    }

    @Test
    public void otherUsersPageListsTheirPostsOverTwoPages() throws Exception {
        Intent intent = new Intent(TornerenApplication.getInstance(), OtherHomePageActivity.class)
                .putExtra(OwnHomePageActivity.EXTRA_USER, user(other));
        FragmentActivity page = Robolectric.buildActivity(OtherHomePageActivity.class, intent).setup().get();
        Fragment fragment = page.getSupportFragmentManager().getFragments().get(0);
        // Two header rows (user, tabs), the posts, the load-more footer.
        await(() -> rows(fragment) == 2 + 10 + 1);
        // Index 12 is the footer among the 13 rows. Scrolling there fetches the next page, and
        // other's remaining 3 posts bring the count to 16 with the footer still last.
        list(fragment).scrollToPosition(12);
        await(() -> rows(fragment) == 2 + 13 + 1);
    }
}
