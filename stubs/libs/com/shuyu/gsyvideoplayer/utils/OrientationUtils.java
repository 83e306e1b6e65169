// Stand-in for GSYVideoPlayer (com.shuyu:GSYVideoPlayer), which is not served from a Maven
// repository: turns the activity between portrait and landscape for a player's fullscreen.
package com.shuyu.gsyvideoplayer.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

public class OrientationUtils {

    private Activity activity;

    public OrientationUtils(Activity activity, GSYVideoPlayer player) {
        this.activity = activity;
    }

    /** Whether turning the phone turns the screen (the stand-in follows taps only). */
    public void setEnable(boolean enable) {
    }

    /** The fullscreen button: landscape, or back to portrait. */
    public void resolveByClick() {
        if (activity == null) {
            return;
        }
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            backToProtVideo();
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void backToProtVideo() {
        if (activity != null && activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void releaseListener() {
        activity = null;
    }
}
