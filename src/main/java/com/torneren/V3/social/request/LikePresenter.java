/*
 * A singleton that sends like and unlike requests on DownloadExecutor. When the server accepts a
 * request, it posts refreshUserLayout to the main thread. Failures and missing replies are silent.
 */
package com.torneren.V3.social.request;

import android.os.Handler;
import android.os.Looper;

import com.torneren.V3.model.HttpResult;
import com.torneren.V3.social.api.SocialApi;
import com.torneren.V3.util.DownloadExecutor;

/**
 * Sends likes in the background; after a post like the server accepted, the listener (if any)
 * refreshes its liked users.
 */
public class LikePresenter {

    public interface LikeListener {
        void refreshUserLayout();
    }

    private static final LikePresenter INSTANCE = new LikePresenter();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile LikeListener likeListener;

    public static LikePresenter getInstance() {
        return INSTANCE;
    }

    public void setLikeListener(LikeListener listener) {
        likeListener = listener;
    }

    /** type 1 a post, 2 a comment; liked is the new state (1 liked, 0 not). */
    public void like(final int type, final int id, final int liked) {
        // The listener is captured when the request starts, unlike in CollectPresenter, so a
        // listener set later hears nothing about this request.
        final LikeListener listener = likeListener;
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpResult result = SocialApi.like(type, id, liked);
                // Nothing is posted when the request fails, when the reply is null, or when no
                // listener was set at call time. The type is not checked here.
                if (result != null && result.getCode() == 0 && listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the listener still set gets the news.
                            if (likeListener == listener) {
                                listener.refreshUserLayout();
                            }
                        }
                    });
                }
            }
        });
    }
}
