/*
 * STAND-IN for the JsBridge library (com.github.lzyzsd:jsbridge, not served here): a WebView whose
 * page calls the app's handlers by name. The page calls
 * window.WebViewJavascriptBridge.send(handlerName, data, callbackId); the answer comes back as
 * window.onBridgeCallback(callbackId, data).
 */
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    public static final String JS_OBJECT = "WebViewJavascriptBridge";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private BridgeHandler defaultHandler = new DefaultHandler();

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        // The page reaches the handlers through this JavaScript interface object, while JsBridge
        // itself passes messages through URLs that its web view client intercepts.
        addJavascriptInterface(this, JS_OBJECT);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    /** Called by the page (on the JavaScript thread); the handler runs on the main thread. */
    @JavascriptInterface
    public void send(final String handlerName, final String data, final String callbackId) {
        post(new Runnable() {
            @Override
            public void run() {
                BridgeHandler handler = handlers.get(handlerName);
                (handler != null ? handler : defaultHandler).handler(data, new CallBackFunction() {
                    @Override
                    public void onCallBack(String result) {
                        evaluateJavascript("window.onBridgeCallback(" + JSON.toJSONString(callbackId) + ","
                                + JSON.toJSONString(result) + ")", null);
                    }
                });
            }
        });
    }
}
