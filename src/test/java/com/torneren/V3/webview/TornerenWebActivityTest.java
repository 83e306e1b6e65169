/*
 * Opens TornerenWebActivity on the portal path, with ApiClient pointed at a CloudStub server. The
 * test plays the page's side of the bridge by calling the stub BridgeWebView's send directly, then
 * reads back the JavaScript the view evaluates. It covers three cases: the login-token call, which
 * goes through LoginActivity when nobody is logged in; the share call with the file chooser; and
 * the answer to a certificate error.
 */
package com.torneren.V3.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.torneren.V3.R;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.share.ShareDialog;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.user.login.LoginActivity;
import com.torneren.stub.CloudStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The portal page from the server stand-in and the two bridge calls it makes. */
@RunWith(RobolectricTestRunner.class)
public class TornerenWebActivityTest {
    private CloudStub cloud;
    private Context context;
    private TornerenWebActivity activity;
    private BridgeWebView webView;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cloud = CloudStub.start(0);
        ApiClient.setBaseUrl(context, cloud.getBaseUrl());
        // The extra carries only the path. The first test expects the activity to load that path
        // under the stub's base URL.
        activity = Robolectric.buildActivity(TornerenWebActivity.class, new Intent(context, TornerenWebActivity.class)
                .putExtra(TornerenWebActivity.EXTRA_URL, WebUrlUtil.PORTAL_PATH)).setup().get();
        webView = (BridgeWebView) activity.findViewById(R.id.js_webView);
    }

    @After
    public void tearDown() {
        cloud.stop();
        // The first test saves a token, so the session is cleared here to keep it out of later
        // tests.
        UserSession.clear(context);
    }

    /**
     * The stub's send posts the handler to the main thread, so the looper is idled before anything
     * is checked. "cb1" is the callback id that window.onBridgeCallback receives back.
     */
    private void pageCalls(String handler, String data) {
        webView.send(handler, data, "cb1");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginTokenGoesThroughLoginWhenLoggedOutThenAnswersThePage() {
        assertEquals(cloud.getBaseUrl() + WebUrlUtil.PORTAL_PATH, shadowOf(webView).getLastLoadedUrl());
        pageCalls("getLoginToken", "");
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // The space and slash in this token show the answer is URL-encoded: "tok en/1" must come
        // back as "tok%20en%2F1".
        UserSession.saveToken(context, "tok en/1", "10001");
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        // The result JSON is quoted once more by the stub's JSON.toJSONString, hence the escaped
        // quotes.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript()
                .contains("{\\\"subcode\\\":0,\\\"code\\\":0,\\\"data\\\":{\\\"token\\\":\\\"tok%20en%2F1\\\"}}"));
    }

    @Test
    public void shareCallOpensShareDialogAndChooserHandsImageToPage() throws Exception {
        pageCalls("getShareShop", "{\"title\":\"Portal\",\"link\":\"" + cloud.getBaseUrl() + "/portal/index.html\"}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);

        final Uri[][] chosen = new Uri[1][];
        // The file chooser must start an ACTION_GET_CONTENT picker and pass the picked Uri to the
        // callback as a one-element array.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, null);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[] {image}, chosen[0]);
    }

    @Test
    public void certificateWarningsOkLeavesThePageUnopened() {
        final StringBuilder calls = new StringBuilder();
        // The handler records which of proceed or cancel the activity calls.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.append("proceed");
            }

            @Override
            public void cancel() {
                calls.append("cancel");
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, cloud.getBaseUrl()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK on the warning must cancel the load and never proceed past the certificate
        // error.
        assertEquals("cancel", calls.toString());
    }
}
