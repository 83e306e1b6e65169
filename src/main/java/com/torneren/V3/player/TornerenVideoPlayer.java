/*
 * Extends the GSY standard player with cover loading, a fullscreen start and routing of the
 * fullscreen button to an outside listener. Its hooks forward the player's pause, completion and
 * release to a PlayerListener. With no listener set, the hooks do nothing.
 */
package com.torneren.V3.player;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * The app's video player: a video with its cover image, its own fullscreen, and a listener told
 * when the video pauses, ends or is let go (the video editor keeps its music in step).
 */
public class TornerenVideoPlayer extends StandardGSYVideoPlayer {

    /** Told what the video does, so other sound can follow it. */
    public interface PlayerListener {
        void pauseMusic();

        void stopMusic();

        void onMusicEnded();

        void onPlaybackCleared();
    }

    /**
     * Optional; each setPlayerListener call replaces the previous listener.
     */
    private PlayerListener playerListener;
    private boolean keepAspectRatio;

    public TornerenVideoPlayer(Context context) {
        super(context);
    }

    public TornerenVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The fullscreen button's taps go to this listener (with the id R.id.fullscreen). */
    public void setUiClickListener(View.OnClickListener listener) {
        getFullscreenButton().setOnClickListener(listener);
    }

    /** True: the video keeps its own proportions inside the player. */
    public void setAspectRatio(boolean keep) {
        keepAspectRatio = keep;
    }

    public void setUpVideo(String url, String coverUrl) {
        setUp(url, true, "");
        // A null or empty cover URL leaves the cover view unchanged.
        if (coverUrl != null && !coverUrl.isEmpty()) {
            // The shared ImageLoader loads the cover asynchronously and must be initialised by the
            // app first.
            ImageLoader.getInstance().displayImage(coverUrl, coverView);
        }
    }

    public void startFullscreen(Activity activity) {
        startWindowFullscreen(activity, false, true);
    }

    public void setPlayerListener(PlayerListener listener) {
        playerListener = listener;
    }

    @Override
    protected void onPauseHook() {
        if (playerListener != null) {
            playerListener.pauseMusic();
        }
    }

    @Override
    protected void onCompletionHook() {
        if (playerListener != null) {
            playerListener.onMusicEnded();
        }
    }

    @Override
    protected void onReleaseHook() {
        if (playerListener != null) {
            playerListener.stopMusic();
            playerListener.onPlaybackCleared();
        }
    }
}
