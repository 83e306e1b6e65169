package com.torneren.V3.user.login.wechat;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Holds the app's one WeChat API object, registered with the app id.
 */
public class WeChatLoginManager {

    /** WeChat open platform app id (placeholder, like ShareManager's QQ id) */
    static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private static WeChatLoginManager instance;

    private IWXAPI api;

    public static synchronized WeChatLoginManager getInstance() {
        if (instance == null) {
            instance = new WeChatLoginManager();
        }
        return instance;
    }

    public synchronized IWXAPI getApi(Context context) {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID, true);
            api.registerApp(APP_ID);
        }
        return api;
    }
}
