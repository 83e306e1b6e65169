// Stand-in for GSYVideoPlayer (com.shuyu:GSYVideoPlayer), which is not served from a Maven
// repository: a plain player view over Android's own VideoView with a cover image, a play/pause
// button, a back button and a fullscreen button (id R.id.fullscreen). Fullscreen lays the player
// over the whole window and puts it back where it was on leaving. One player plays at a time.
package com.shuyu.gsyvideoplayer.video.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

import java.lang.ref.WeakReference;

public class GSYVideoPlayer extends FrameLayout {

    private static WeakReference<GSYVideoPlayer> current;

    protected VideoView videoView;
    protected ImageView coverView;
    protected TextView startButton;
    protected TextView backButton;
    protected TextView fullscreenButton;
    protected String url;
    protected VideoAllCallBack videoAllCallBack;
    protected MediaPlayer mediaPlayer;
    protected boolean mute;
    protected boolean ifCurrentIsFullscreen;

    private ViewGroup normalParent;
    private int normalIndex;
    private ViewGroup.LayoutParams normalParams;

    public GSYVideoPlayer(Context context) {
        this(context, null);
    }

    public GSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        startButton = button(context, "Play", Gravity.CENTER);
        backButton = button(context, "Back", Gravity.TOP | Gravity.LEFT);
        fullscreenButton = button(context, "Full", Gravity.BOTTOM | Gravity.RIGHT);
        fullscreenButton.setId(com.torneren.V3.R.id.fullscreen);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    onVideoPause();
                } else {
                    startPlayLogic();
                }
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                applyMute();
                if (videoAllCallBack != null) {
                    videoAllCallBack.onPrepared(url);
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                startButton.setText("Play");
                onCompletionHook();
                if (videoAllCallBack != null) {
                    videoAllCallBack.onAutoComplete(url);
                }
            }
        });
    }

    private TextView button(Context context, String text, int gravity) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    /** The video to play (not started yet). */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        // cacheWithPlay and title are ignored in this stub; GSYVideoPlayer uses them to cache
        // while playing and to show a title.
        this.url = url;
        coverView.setVisibility(VISIBLE);
        startButton.setText("Play");
        if (url != null) {
            videoView.setVideoURI(Uri.parse(url));
        }
        return url != null;
    }

    public void startPlayLogic() {
        if (url == null) {
            return;
        }
        GSYVideoPlayer playing = current == null ? null : current.get();
        if (playing != null && playing != this) {
            playing.onVideoPause();
        }
        current = new WeakReference<>(this);
        coverView.setVisibility(GONE);
        startButton.setText("Pause");
        videoView.start();
    }

    public void onVideoPause() {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        startButton.setText("Play");
        onPauseHook();
    }

    public void seekTo(long position) {
        videoView.seekTo((int) position);
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        applyMute();
    }

    private void applyMute() {
        if (mediaPlayer != null) {
            try {
                float volume = mute ? 0f : 1f;
                mediaPlayer.setVolume(volume, volume);
            } catch (IllegalStateException ignored) {
                // The player was released.
            }
        }
    }

    public void release() {
        videoView.stopPlayback();
        mediaPlayer = null;
        startButton.setText("Play");
        coverView.setVisibility(VISIBLE);
        GSYVideoPlayer playing = current == null ? null : current.get();
        if (playing == this) {
            current = null;
        }
        onReleaseHook();
    }

    /** Paused: a subclass may tell its listener. */
    protected void onPauseHook() {
    }

    /** Played to its end. */
    protected void onCompletionHook() {
    }

    /** Released. */
    protected void onReleaseHook() {
    }

    public static void releaseAllVideos() {
        GSYVideoPlayer playing = current == null ? null : current.get();
        if (playing != null) {
            playing.release();
        }
    }

    public View getBackButton() {
        return backButton;
    }

    public View getFullscreenButton() {
        return fullscreenButton;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        videoAllCallBack = callBack;
    }

    public boolean isIfCurrentIsFullscreen() {
        return ifCurrentIsFullscreen;
    }

    /** Lays the player over the activity's whole content. */
    public GSYVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        if (ifCurrentIsFullscreen || !(context instanceof Activity) || !(getParent() instanceof ViewGroup)) {
            return this;
        }
        ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
        normalParent = (ViewGroup) getParent();
        normalIndex = normalParent.indexOfChild(this);
        normalParams = getLayoutParams();
        normalParent.removeView(this);
        content.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ifCurrentIsFullscreen = true;
        fullscreenState = this;
        return this;
    }

    /** Puts the player back where it was before fullscreen. */
    protected void quitFullscreen() {
        if (!ifCurrentIsFullscreen) {
            return;
        }
        ((ViewGroup) getParent()).removeView(this);
        normalParent.addView(this, normalIndex, normalParams);
        ifCurrentIsFullscreen = false;
        fullscreenState = null;
        if (videoAllCallBack != null) {
            videoAllCallBack.onQuitFullscreen(url);
        }
    }

    private static GSYVideoPlayer fullscreenState;

    protected static GSYVideoPlayer fullscreenPlayer() {
        return fullscreenState;
    }
}
