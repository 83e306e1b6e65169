/*
 * Turns account arguments into form parameters and sends them through ApiClient to fixed server
 * paths, returning the raw HttpResult so that callers read code and data themselves. Every call
 * blocks. fetchUserInfo is the only one that reads local state, the uin stored by UserSession.
 */
package com.torneren.V3.user.account;

import com.torneren.V3.TornerenApplication;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.model.HttpResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The account calls of the cloud server. Synchronous: run them on a background thread.
 */
public final class UserApi {

    /**
     * Static calls only; the class is never instantiated.
     */
    private UserApi() {
    }

    /**
     * data: {"token", "uin"}.
     */
    public static HttpResult login(String account, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        // The password goes out under the form name passwd.
        params.put("passwd", password);
        return ApiClient.post("/user/login", params);
    }

    /**
     * Binds a WeChat authorisation (its params plus "bind_action": "1" log in, "2" bind to the
     * phone account given by phone/vcode/passwd/region, "0" a WeChat-only account). data:
     * {"token", "uin"}; code 101/102 when the WeChat user has no account yet.
     */
    public static HttpResult bindWechat(Map<String, String> params) {
        return ApiClient.post("/user/bindWechat", params);
    }

    /**
     * data: the user-info JSON of uin.
     */
    public static HttpResult getUserInfo(String uin) {
        Map<String, String> params = new HashMap<>();
        params.put("uin", uin);
        // A GET, unlike the other calls here, which post.
        return ApiClient.get("/user/info", params);
    }

    /**
     * The signed-in user's info.
     */
    public static HttpResult fetchUserInfo() {
        // When nobody is signed in, getUin yields null, and that null is sent as the uin.
        return getUserInfo(UserSession.getUin(TornerenApplication.getInstance()));
    }

    /**
     * Asks for an SMS code for phone; type "10" (WeChat bind) or "11" (reset password). data:
     * {"resend_time": ms}.
     */
    public static HttpResult sendSmsCode(String phone, String type) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("type", type);
        return ApiClient.post("/user/sendSmsCode", params);
    }

    /**
     * Sets the password of phone (creating the account when there is none), given its SMS code:
     * params phone, passwd, vcode.
     */
    public static HttpResult register(Map<String, String> params) {
        return ApiClient.post("/user/register", params);
    }
}
