/*
 * Reads and writes the signed-in user's state in one private SharedPreferences file. saveToken
 * marks a login, and isLogin and checkLogin test for the token. saveUserInfo caches the server's
 * user JSON and also copies its nickname and head url to separate keys, so those can be read and
 * overwritten without parsing. Every call opens the preferences afresh and writes with commit, so
 * values are on disk when the call returns.
 */
package com.torneren.V3.user.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torneren.V3.TornerenApplication;
import com.torneren.V3.user.login.LoginActivity;
import com.torneren.V3.user.model.Car;
import com.torneren.V3.user.model.UserInfo;

/**
 * The signed-in user, kept in the preferences {@link #PREFS}: the login token and uin, and the
 * user info the server sent (also its nickname and head url under their own keys, which the
 * profile editors write).
 */
public final class UserSession {

    /**
     * UserInfoEditActivity also opens this file directly and writes edited values into it.
     */
    public static final String PREFS = "user_session";
    /**
     * Public because profile editors store under these keys; each saveUserInfo overwrites them
     * from the JSON.
     */
    public static final String KEY_NICKNAME = "user_nickname";
    public static final String KEY_HEAD_URL = "user_head_url";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_UIN = "uin";
    private static final String KEY_USER_INFO = "user_info";

    private UserSession() {
    }

    private static SharedPreferences prefs(Context context) {
        // A null context falls back to the application, so the calls also work where no context is
        // at hand.
        if (context == null) {
            context = TornerenApplication.getInstance();
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isLogin(Context context) {
        // Being logged in means only that a non-empty token is stored; the uin isn't checked.
        return !TextUtils.isEmpty(getToken(context));
    }

    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public static String getUin(Context context) {
        return prefs(context).getString(KEY_UIN, null);
    }

    public static boolean isCurrentUser(Context context, String uin) {
        // Returns false when signed out even if uin matches the stored one, and false for an empty
        // uin.
        return isLogin(context) && !TextUtils.isEmpty(uin) && uin.equals(getUin(context));
    }

    /**
     * True when a user is signed in; otherwise opens the login screen and returns false.
     */
    public static boolean checkLogin(Fragment fragment) {
        if (isLogin(fragment.getContext())) {
            return true;
        }
        Intent intent = new Intent(fragment.getContext(), LoginActivity.class);
        // This flag keeps the current activity from getting onUserLeaveHint while the login screen
        // opens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        fragment.startActivity(intent);
        return false;
    }

    public static void saveToken(Context context, String token, String uin) {
        // Token and uin go in one commit, so they are never stored apart.
        prefs(context).edit().putString(KEY_TOKEN, token).putString(KEY_UIN, uin).commit();
    }

    /**
     * Stores the user-info JSON the server sent; nothing when it is empty or not JSON.
     */
    public static void saveUserInfo(Context context, String json) {
        JSONObject user;
        try {
            // fastjson throws on malformed text and returns null for empty text; in both cases the
            // stored info stays unchanged.
            user = JSON.parseObject(json);
        } catch (RuntimeException e) {
            return;
        }
        if (user == null) {
            return;
        }
        // A key missing from the JSON gives putString a null, which removes the stored nickname or
        // head url.
        prefs(context).edit().putString(KEY_USER_INFO, json)
                .putString(KEY_NICKNAME, user.getString("nick"))
                .putString(KEY_HEAD_URL, user.getString("head_url")).commit();
    }

    public static void saveUserInfo(Context context, UserInfo userInfo) {
        // Goes through the JSON form so the same parse and key split apply.
        saveUserInfo(context, JSON.toJSONString(userInfo));
    }

    public static void saveHeadUrl(Context context, String url) {
        // Changes only the separate key; the head url inside the cached JSON stays as it was until
        // the next saveUserInfo.
        prefs(context).edit().putString(KEY_HEAD_URL, url).commit();
    }

    public static String getNickname(Context context) {
        return prefs(context).getString(KEY_NICKNAME, null);
    }

    public static String getHeadUrl(Context context) {
        return prefs(context).getString(KEY_HEAD_URL, null);
    }

    /**
     * The car in the stored user info, or null when there is none.
     */
    public static Car getCar(Context context) {
        // The cached JSON is parsed on every call; unreadable JSON yields null, the same as a
        // missing car.
        String json = prefs(context).getString(KEY_USER_INFO, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            UserInfo userInfo = JSON.parseObject(json, UserInfo.class);
            return userInfo == null ? null : userInfo.getCar();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void clear(Context context) {
        // Removes every key in the file, the token included, after which isLogin returns false.
        prefs(context).edit().clear().commit();
    }
}
