// Stand-in for com.tencent.tauth.Tencent of the Tencent QQ Open SDK (not served by Maven).
// shareToQQ / shareToQzone build a share intent for the QQ or QZone app from the SDK's parameter
// bundle and start it for a result; onActivityResultData reports what that app answered. Nothing
// is reported as shared unless the app returns RESULT_OK.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class Tencent {
    static final int REQUEST_QQ_SHARE = 10103;
    static final int REQUEST_QZONE_SHARE = 10104;
    static final String QQ_PACKAGE = "com.tencent.mobileqq";
    static final String QZONE_PACKAGE = "com.qzone";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        // The context is ignored in this stub; the QQ Open SDK uses it to set up its instance.
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        start(activity, buildIntent(QQ_PACKAGE, params), REQUEST_QQ_SHARE, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        start(activity, buildIntent(QZONE_PACKAGE, params), REQUEST_QZONE_SHARE, listener);
    }

    /**
     * req_type 5 shares the local image "imageLocalUrl"; otherwise title, summary and targetUrl
     * go as text. The whole bundle rides along as extras.
     */
    private Intent buildIntent(String pkg, Bundle params) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(pkg);
        intent.putExtras(params);
        intent.putExtra("appid", appId);
        String local = params.getString("imageLocalUrl");
        if (params.getInt("req_type") == 5 && local != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(local)));
        } else {
            intent.setType("text/plain");
            StringBuilder text = new StringBuilder();
            for (String key : new String[]{"title", "summary", "targetUrl"}) {
                String value = params.getString(key);
                if (value != null) {
                    text.append(text.length() > 0 ? "\n" : "").append(value);
                }
            }
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        }
        return intent;
    }

    private void start(Activity activity, Intent intent, int requestCode, IUiListener listener) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError("QQ is not installed"));
        }
    }

    /**
     * Returns false for a result that is not a QQ/QZone share's.
     */
    public boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            listener.onComplete(data == null ? null : data.getExtras());
        } else {
            listener.onCancel();
        }
        return true;
    }
}
