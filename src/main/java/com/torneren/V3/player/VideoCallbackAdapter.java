/*
 * Every callback here has an empty body, so a subclass handles only what it needs: preparation,
 * playback ending on its own, or leaving fullscreen.
 */
package com.torneren.V3.player;

import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

/**
 * A player callback that does nothing; override what you need.
 */
public class VideoCallbackAdapter implements VideoAllCallBack {

    @Override
    public void onPrepared(String url, Object... objects) {
    }

    @Override
    public void onAutoComplete(String url, Object... objects) {
    }

    @Override
    public void onQuitFullscreen(String url, Object... objects) {
    }
}
