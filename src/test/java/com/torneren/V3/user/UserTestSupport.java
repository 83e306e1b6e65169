/*
 * Helpers for the Robolectric tests. logIn points ApiClient at the CloudStub server and stores a
 * session taken straight from the stub's store, so a test starts signed in without passing through
 * the login screen. click and await then run the main looper, so work posted by the app gets done
 * while the test waits. Call logIn before starting any activity that reads the session.
 */
package com.torneren.V3.user;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torneren.V3.TornerenApplication;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.user.account.UserSession;
import com.torneren.stub.CloudStore;
import com.torneren.stub.CloudStub;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the user-page and acceleration tests: a signed-in user on the cloud stand-in. */
public final class UserTestSupport {

    private UserTestSupport() {
    }

    /** Points the app at the stand-in and signs user in as the login screen does. */
    public static void logIn(CloudStub cloud, CloudStore.User user) {
        TornerenApplication app = TornerenApplication.getInstance();
        ApiClient.setBaseUrl(app, cloud.getBaseUrl());
        // Clearing first stops a session left by an earlier test from mixing with the new token
        // and user info.
        UserSession.clear(app);
        JSONObject login = cloud.store.login(user);
        UserSession.saveToken(app, login.getString("token"), user.uin);
        UserSession.saveUserInfo(app, JSON.toJSONString(user.toJson()));
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (delayed messages too, 50 ms at a time) until condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The limit is 15 s of real time, not looper time. When it passes, fail throws an
        // AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The short real sleep lets work outside the looper move on between checks. Each pass
            // then runs 50 ms of looper time, so delayed messages fire as well.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
