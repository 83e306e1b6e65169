/*
 * Gives each social test a new CloudStub holding two users. startCloud runs before every test,
 * points ApiClient at the stub and adds the author and the reader; stopCloud shuts the stub down
 * afterwards. signIn stores a token issued by the stub's store in UserSession, so the app's
 * requests run as that user. addPost seeds a post directly in the store and returns it as the
 * app's Social model.
 */
package com.torneren.V3.social;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torneren.V3.TornerenApplication;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.user.account.UserSession;
import com.torneren.stub.CloudSocialEndpoints;
import com.torneren.stub.CloudStore;
import com.torneren.stub.CloudStub;

import org.junit.After;
import org.junit.Before;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The cloud stand-in with two users, the author and a reader; the app is signed in as one of them. */
public abstract class SocialTestBase {

    protected CloudStub cloud;
    protected TornerenApplication app;
    protected CloudStore.User author;
    protected CloudStore.User reader;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStub.start(0);
        // Stub output goes to a discarded in-memory buffer.
        cloud.out = new PrintStream(new ByteArrayOutputStream(), true);
        app = TornerenApplication.getInstance();
        // Every app request after this goes to the stub's address.
        ApiClient.setBaseUrl(app, cloud.getBaseUrl());
        author = cloud.store.addUser("13800000001", "a");
        reader = cloud.store.addUser("13800000002", "b");
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    protected void signIn(CloudStore.User user) {
        JSONObject login = cloud.store.login(user);
        UserSession.saveToken(app, login.getString("token"), user.uin);
    }

    /** A post of the author's put straight into the stand-in. */
    protected Social addPost(String title, int category) {
        CloudSocialEndpoints.Post post = new CloudSocialEndpoints.Post();
        // Locks the store so that computing the id from the size and inserting the post cannot
        // interleave with other code holding the same lock. Ids stay 1..n only while no post is
        // removed.
        synchronized (cloud.store) {
            post.id = CloudSocialEndpoints.posts(cloud.store).size() + 1;
            post.uin = author.uin;
            post.title = title;
            post.content = title + " text";
            post.category = category;
            // A video post gets a video URL; any other category gets one image URL instead.
            if (category == Social.CATEGORY_VIDEO) {
                post.videoUrl = cloud.getBaseUrl() + "/social/file?key=none";
            } else {
                post.images.add(cloud.getBaseUrl() + "/social/file?key=none");
            }
            CloudSocialEndpoints.posts(cloud.store).put(post.id, post);
        }
        // Round-trips the store's JSON for the post through fastjson, so the result has the shape
        // the app parses from a response.
        return JSON.parseObject(CloudSocialEndpoints.postJson(cloud.store, post, null).toJSONString(), Social.class);
    }
}
