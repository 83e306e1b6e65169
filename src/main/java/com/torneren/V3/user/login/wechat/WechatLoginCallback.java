/*
 * Receives one of three outcomes of a WeChat authorisation; WechatLoginHelper calls exactly one
 * per request and drops the callback before calling it.
 */
package com.torneren.V3.user.login.wechat;

import java.util.Map;

/**
 * The outcome of a WeChat login started with {@link WechatLoginHelper#login}; called on the main
 * thread.
 */
public interface WechatLoginCallback {

    /** WeChat authorised the app: params holds "code" and "state", sent on to the server as they are. */
    void onAuthSuccess(Map<String, String> params);

    /** msg: WeChat's error text, or null. */
    void onAuthFailed(String msg);

    /**
     * The user backed out in WeChat.
     */
    void onAuthCancel();
}
