/*
 * STAND-IN for the JsBridge library (not served here): the web view client of a BridgeWebView.
 */
package com.github.lzyzsd.jsbridge;

import android.webkit.WebViewClient;

/**
 * Overrides nothing, unlike JsBridge's client, which intercepts the bridge's URLs and loads its
 * script.
 */
public class BridgeWebViewClient extends WebViewClient {
    protected final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }
}
