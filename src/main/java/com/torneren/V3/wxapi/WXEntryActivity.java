/*
 * Receives the WeChat SDK's callbacks. Both onCreate and onNewIntent pass the incoming intent to
 * the API object from WechatLoginHelper, whose handleIntent dispatches to onReq or onResp on this
 * activity. Each path then calls finish, so the screen never stays open.
 */
package com.torneren.V3.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torneren.V3.share.WeChatShare;
import com.torneren.V3.user.login.wechat.WechatLoginHelper;

/**
 * The screen the WeChat app returns to (the WeChat SDK opens "<package>.wxapi.WXEntryActivity");
 * it hands a share's answer to {@link WeChatShare}, a sign-in's to {@link WechatLoginHelper}, and closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WechatLoginHelper.getInstance().getApi(this).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so a later getIntent returns this newer intent rather than
        // the one the activity was created with.
        setIntent(intent);
        WechatLoginHelper.getInstance().getApi(this).handleIntent(intent, this);
        finish();
    }

    /**
     * Requests started from WeChat are ignored.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // A share response goes only to WeChatShare, and the return keeps it from the login
        // helper. Every other response type is treated as a sign-in answer.
        if (resp instanceof SendMessageToWX.Resp) { // a share's answer
            WeChatShare.getInstance(this).handleResponse((SendMessageToWX.Resp) resp);
            return;
        }
        WechatLoginHelper.getInstance().onResp(resp);
    }
}
