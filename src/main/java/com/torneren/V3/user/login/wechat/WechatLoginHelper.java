/*
 * Keeps one helper for the whole process. getApi creates and registers the SDK handle once, login
 * stores the callback and a fresh state before sending the request, and onResp checks the answer
 * against that state and hands it to the stored callback. Only one login waits at a time: a new
 * login replaces the earlier callback, which then hears nothing.
 */
package com.torneren.V3.user.login.wechat;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torneren.V3.R;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat login through the WeChat open SDK: sends an authorisation request to the WeChat app,
 * whose answer comes back through {@link com.torneren.V3.wxapi.WXEntryActivity} to
 * {@link #onResp}. Also owns the app's registered {@link IWXAPI} (shares use it too).
 */
public class WechatLoginHelper {

    /** The app's id at the WeChat open platform. */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Created on first use under the class lock.
     */
    private static WechatLoginHelper instance;

    private IWXAPI api;
    private WechatLoginCallback callback;
    private String state;

    private WechatLoginHelper() {
    }

    public static synchronized WechatLoginHelper getInstance() {
        if (instance == null) {
            instance = new WechatLoginHelper();
        }
        return instance;
    }

    public synchronized IWXAPI getApi(Context context) {
        if (api == null) {
            // Using the application context keeps the shared handle from holding on to an
            // activity.
            api = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID, true);
            api.registerApp(APP_ID);
        }
        return api;
    }

    /**
     * Asks the WeChat app for an authorisation. Without the WeChat app (or when it can't be
     * asked) the callback's onAuthFailed runs at once.
     */
    public void login(Context context, WechatLoginCallback callback) {
        IWXAPI wxapi = getApi(context);
        if (!wxapi.isWXAppInstalled()) {
            callback.onAuthFailed(context.getString(R.string.login_wechat_not_installed));
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The timestamp gives each request a different state, so an answer to an older request
        // fails the check in onResp.
        req.state = "torneren_login_" + System.currentTimeMillis();
        // Stored before sendReq because the answer arrives only later, once the WeChat app
        // returns.
        this.callback = callback;
        this.state = req.state;
        if (!wxapi.sendReq(req)) {
            // Cleared so a late answer can't reach a callback that has already had onAuthFailed.
            this.callback = null;
            callback.onAuthFailed(null);
        }
    }

    /**
     * The WeChat app's answer to the login request. Answers to other requests (shares) and
     * answers nobody waits for are left alone.
     */
    public void onResp(BaseResp resp) {
        // Share answers aren't SendAuth.Resp, and a null callback means nobody is waiting.
        if (!(resp instanceof SendAuth.Resp) || callback == null) {
            return;
        }
        // Taken into a local and cleared before dispatch, so each request gets exactly one
        // outcome.
        WechatLoginCallback target = callback;
        callback = null;
        SendAuth.Resp auth = (SendAuth.Resp) resp;
        // A success whose state doesn't match falls through to onAuthFailed with WeChat's error
        // text.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && state != null && state.equals(auth.state)) {
            Map<String, String> params = new HashMap<>();
            params.put("code", auth.code);
            params.put("state", auth.state);
            target.onAuthSuccess(params);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            target.onAuthCancel();
        } else {
            target.onAuthFailed(resp.errStr);
        }
    }
}
