/*
 * Hosts a JS-bridge WebView that shows the URL passed in the starting Intent. The page can ask for
 * the login token or for a share dialog, but only when the URL is on the portal host. onCreate
 * wires the views, then reads the Intent, registers the bridge handlers and starts the load. The
 * loading layout and the retrying and loadingFirstPage flags decide whether the error view or the
 * page is shown. Login, picked files and share results all come back through onActivityResult,
 * which hands them to the callback saved when the request started.
 */
package com.torneren.V3.webview;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.AppSession;
import com.torneren.V3.R;
import com.torneren.V3.data.DataManager;
import com.torneren.V3.model.ShareEntity;
import com.torneren.V3.share.ShareDialog;
import com.torneren.V3.share.ShareDispatcher;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.user.login.LoginActivity;
import com.torneren.V3.util.Logger;
import com.torneren.V3.util.NetworkUtils;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.torneren.V3.widget.ToastUtils;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import java.util.Locale;

public class TornerenWebActivity extends TornerenBaseActivity implements View.OnClickListener {
    public static final String EXTRA_URL = "TornerenWebActivity.web.url";
    public static final String EXTRA_TITLE = "TornerenWebActivity.web.title";

    /**
     * The two request codes let onActivityResult tell a login round trip from a file pick.
     */
    private static final int REQUEST_LOGIN = 1;

    private static final int REQUEST_FILE_CHOOSER = 2;

    private TornerenHeadView headView;

    private BridgeWebView webView;

    private RelativeLayout contentLayout;

    private ShareDialog shareDialog;

    /**
     * Set when the first page fails, so that onProgressChanged reaching 100 does not hide the
     * error view; cleared only by the retry click.
     */
    private boolean retrying = false;

    private TornerenLoadingLayout loadingLayout;

    /**
     * Errors count only until some page first reaches full progress; later failures leave the page
     * visible.
     */
    private boolean loadingFirstPage = true;

    /**
     * Kept across the LoginActivity round trip so the token can be sent to the page that asked for
     * it.
     */
    private CallBackFunction loginCallback;

    /**
     * Only one of these two is filled by each chooser request; onActivityResult tries
     * filePathCallback first.
     */
    private ValueCallback<Uri> uploadMessage;

    private ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // Must run before handleIntent, which uses headView and webView.
        initViews();

        handleIntent();

    }

    private void initViews() {
        contentLayout = ViewUtils.findView(this, R.id.web_content_layout);

        headView = ViewUtils.findView(this, R.id.head_view);
        headView.setLeftClickListener(this);

        loadingLayout = ViewUtils.findView(this, R.id.loading_layout);
        loadingLayout.showLoading();

        webView = ViewUtils.findView(this, R.id.js_webView);
        initWebSettings();
        webView.setWebViewClient(new CustomWebViewClient(webView));
        webView.setWebChromeClient(new FileChooserChromeClient());
    }

    private void initWebSettings() {
        WebSettings webSetting = webView.getSettings();
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setSupportZoom(true);
        webSetting.setUseWideViewPort(true);
        // LOAD_NO_CACHE makes every load, retries included, fetch from the network.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setDomStorageEnabled(true);

        String userAgentString = webSetting.getUserAgentString();
        // The user agent becomes the WebView default plus /appName.versionName, which lets pages
        // recognise the app.
        webSetting.setUserAgentString(userAgentString + "/" + AppSession.getAppName() + "."
                + ScreenUtils.getVersionName(this));
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            headView.setCenterStr(intent.getStringExtra(EXTRA_TITLE));
            String url = intent.getStringExtra(EXTRA_URL);
            // A missing or empty URL closes the activity at once, with no error view.
            if (StringUtils.isEmpty(url)) {
                finish();
            } else {
                String webUrl = WebUrlUtil.buildUrl(this, url);
                Logger.debug("webview url = " + webUrl);
                // Handlers are registered only when the first URL is a portal URL, and before
                // loadUrl, so they exist when the page starts calling the bridge.
                registerJsHandlers(webUrl);
                loadUrl(webUrl);
            }
        } else {
            finish();
        }
    }

    private void registerJsHandlers(String webUrl) {
        if (isPortalUrl(webUrl)) {
            webView.setDefaultHandler(new DefaultWebHandler());
            webView.registerHandler("getLoginToken", new BridgeHandler() {

                @Override
                public void handler(String data, CallBackFunction function) {
                    Logger.debug("*************getLoginToken***************");
                    // The check is repeated on the current URL because the page may have moved off
                    // the portal. The call is then dropped and the page gets no reply.
                    if (webView == null || !isPortalUrl(webView.getUrl())) {
                        return;
                    }
                    // The callback is saved before login starts so onActivityResult can answer it
                    // after a successful login.
                    loginCallback = function;
                    if (UserSession.isLogin(TornerenWebActivity.this)) {
                        sendLoginToken(function);
                    } else {
                        Intent intent = new Intent(TornerenWebActivity.this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        startActivityForResult(intent, REQUEST_LOGIN);
                    }

                }

            });

            webView.registerHandler("getShareShop", new BridgeHandler() {

                @Override
                public void handler(String data, CallBackFunction function) {
                    Logger.debug(data);
                    // A null result makes showShareDialog do nothing.
                    ShareEntity shareEntity = WebUrlUtil.parseShareEntity(data);
                    showShareDialog(shareEntity);

                }

            });
        }
    }

    private static boolean isPortalUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.equals("portal.example") || host.endsWith(".portal.example")
                || host.equals(WebUrlUtil.getPortalHost());
    }

    private void loadUrl(String url) {
        // The tag keeps the URL so the retry click can load it again.
        webView.setTag(url);
        DataManager dataManager = DataManager.getInstance();
        int netType = NetworkUtils.checkNetwork();
        // A non-zero state means the page cannot be loaded; local assets are always loaded
        if (netType != NetworkUtils.NETWORK_OK && !url.startsWith("file:///android_asset")) {
            // The network state is reported to DataManager and the error view is shown instead of
            // loading.
            dataManager.notifyNetworkState(netType);
            loadingLayout.showError(this);
        } else {
            if (webView != null) {
                webView.loadUrl(url);
            }
        }
    }

    private void showShareDialog(ShareEntity shareEntity) {
        if (isFinishing() || shareEntity == null) {
            return;
        }
        // One dialog is created lazily and reused for later share requests.
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this);
        }
        shareDialog.show();
        shareDialog.setShareEntity(this, shareEntity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.head_left_button:
            finish();
            break;
        // Retry: clearing retrying lets the next full progress hide the loading layout again, and
        // the URL saved in the tag is loaded again.
        case R.id.layout_empty:
            retrying = false;
            loadingLayout.showLoading();
            loadUrl((String) webView.getTag());
            break;

        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when there is
        // none.
        if (!goBackInWebView()) {
            super.onBackPressed();
        }
    }

    private boolean goBackInWebView() {
        boolean result = false;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            result = true;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to ShareDispatcher, whatever the request code.
        ShareDispatcher.onActivityResult(requestCode, resultCode, data);
        // Only a successful login answers the page; a cancelled login leaves the saved callback
        // without a reply.
        if (resultCode == RESULT_OK && requestCode == REQUEST_LOGIN) {
            sendLoginToken(loginCallback);
        }
        // Any result code is handled here, so a cancelled pick has no data and passes null, which
        // tells the WebView the request ended.
        if (requestCode == REQUEST_FILE_CHOOSER) {
            Uri result = data == null ? null : data.getData();
            if (filePathCallback != null) {
                if (result == null) {
                    filePathCallback.onReceiveValue(null);
                } else {
                    filePathCallback.onReceiveValue(new Uri[] { result });
                }
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
            }
        }
    }

    /**
     * Builds {"subcode":0,"code":0,"data":{"token":"…"}} with the token run through
     * WebUrlUtil.encode, then answers the bridge call; a null callback is ignored.
     */
    private void sendLoginToken(CallBackFunction function) {
        if (function != null) {
            StringBuilder result = new StringBuilder();
            result.append("{\"subcode\":0,\"code\":0,\"data\":{\"token\":\"");
            result.append(WebUrlUtil.encode(UserSession.getToken(this), false));
            result.append("\"}}");
            Logger.debug("result = " + result.toString());
            function.onCallBack(result.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming and pausing the WebView with the activity keeps its processing tied to the
        // activity's visibility.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is removed from its parent before destroy(), then nulled so loadUrl and
            // goBackInWebView skip it. The saved callbacks are dropped as well.
            contentLayout.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        loginCallback = null;
        filePathCallback = null;
        uploadMessage = null;
        super.onDestroy();
    }

    private class FileChooserChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Full progress hides the loading layout and shows the page, unless a first-page error
            // is on screen. It also ends the first-page phase that onReceivedError checks.
            if (newProgress >= 100 && !retrying) {
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                if (view != null) {
                    loadingFirstPage = false;
                    view.setVisibility(View.VISIBLE);
                }
            }
            super.onProgressChanged(view, newProgress);
        }

        // For Android 5.0+
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            Logger.debug("openFileChooser--5.0+");
            TornerenWebActivity.this.filePathCallback = filePathCallback;
             Intent intent = new Intent(Intent.ACTION_PICK,null);
                 intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
                 intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, REQUEST_FILE_CHOOSER);
            return true;
        }

        /**
         * Not an override of the public WebChromeClient API; it fills uploadMessage, which
         * onActivityResult uses when filePathCallback is null.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                String capture) {
            uploadMessage = uploadMsg;

            Intent i = new Intent(Intent.ACTION_PICK, null);
            i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            TornerenWebActivity.this.startActivityForResult(i, REQUEST_FILE_CHOOSER);

        }
    }

    private class CustomWebViewClient extends BridgeWebViewClient {
        public CustomWebViewClient(BridgeWebView webView) {
           super(webView);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only before the first page completes does an error stop the load and swap the
            // WebView for the error view; retrying keeps progress from undoing this.
            if (loadingFirstPage) {
                retrying = true;
                view.stopLoading();
                loadingLayout.setVisibility(View.VISIBLE);
                loadingLayout.showError(TornerenWebActivity.this);
                view.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug("shouldOverrideUrlLoading--->" + url);
            // http and https stay in the WebView. alipays: links go to an outside app. Every other
            // scheme is left to the bridge client's own handling.
            return url.startsWith("http:") || url.startsWith("https:") ? false : url
                    .startsWith("alipays:") ? alipays(url) : super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Always returns true, so the WebView never loads the link itself. If no activity can
         * start it, the exception is printed and nothing else happens.
         */
        private boolean alipays(String url) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler sslHandler, SslError error) {
            Logger.debug("onReceivedSslError---> error = " + error);
            AlertDialog alert = new AlertDialog.Builder(TornerenWebActivity.this).create();
            String errorWarn = getString(R.string.webview_ssl_certificate_error_default);
            switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID: 
                errorWarn = getString(R.string.webview_ssl_certificate_error_not_yet);
                break;
            case SslError.SSL_EXPIRED: 
                errorWarn = getString(R.string.webview_ssl_certificate_error_expired);
                break;
            case SslError.SSL_IDMISMATCH:
                errorWarn = getString(R.string.webview_ssl_certificate_error_mismatch);
                break;
            case SslError.SSL_UNTRUSTED:
                errorWarn = getString(R.string.webview_ssl_certificate_error_untrusted);
                break;
            }
            
            alert.setTitle(getString(R.string.webview_ssl_certificate_error_default));
            alert.setMessage(getString(R.string.webview_ssl_certificate_error_warn, errorWarn));
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sslHandler.cancel();
                        }
                    });
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sslHandler.cancel();
                        }
                    });
            alert.show();
        }
    }

    /**
     * Handles bridge messages that have no registered handler name by toasting the data when a
     * callback exists; that callback is never invoked.
     */
    private class DefaultWebHandler extends DefaultHandler {

        @Override
        public void handler(String data, CallBackFunction function) {
            if (function != null) {
                ToastUtils.show(data, false);
            }
        }

    }
}
