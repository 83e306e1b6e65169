/*
 * A process-wide singleton that sends collect requests on DownloadExecutor and passes each result
 * to the main thread through a Handler. There it shows a toast for no reply, for a server error
 * message or for success. Only on success does it call the current CollectListener.
 */
package com.torneren.V3.social.request;

import android.os.Handler;
import android.os.Looper;

import com.torneren.V3.R;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.social.api.SocialApi;
import com.torneren.V3.util.DownloadExecutor;
import com.torneren.V3.widget.ToastUtils;

/**
 * Collects and uncollects posts in the background; the listener hears when the server accepted
 * the change.
 */
public class CollectPresenter {

    public interface CollectListener {
        void onCollectChanged();
    }

    private static final CollectPresenter INSTANCE = new CollectPresenter();

    /**
     * Bound to the main Looper, so toasts and listener calls run on the UI thread whichever thread
     * finished the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is set from callers and read when a reply is delivered. It holds a
     * single listener, so setting a new one replaces the old one.
     */
    private volatile CollectListener collectListener;

    public static CollectPresenter getInstance() {
        return INSTANCE;
    }

    public void setCollectListener(CollectListener listener) {
        collectListener = listener;
    }

    /** action 1 collects, 0 uncollects. */
    public void collect(final int socialId, final int action) {
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final HttpResult result = SocialApi.collect(socialId, action);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result means no reply came back. A non-zero code is a server
                        // rejection, and its message is shown as sent.
                        if (result == null) {
                            ToastUtils.show(R.string.toast_net_work_disconnect, false);
                        } else if (result.getCode() != 0) {
                            ToastUtils.show(result.getMsg(), false);
                        } else {
                            ToastUtils.show(action == 1 ? R.string.social_tip_collectSuc
                                    : R.string.social_tip_cancelCollectSuc, true);
                            // Read into a local at delivery time, so the null check and the call
                            // use the same listener. A listener set after the request was sent is
                            // still told.
                            CollectListener listener = collectListener;
                            if (listener != null) {
                                listener.onCollectChanged();
                            }
                        }
                    }
                });
            }
        });
    }
}
