// Stand-in for GSYVideoPlayer (com.shuyu:GSYVideoPlayer), which is not served from a Maven
// repository: the standard player (see GSYVideoPlayer) and leaving fullscreen with Back.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.util.AttributeSet;

import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

public class StandardGSYVideoPlayer extends GSYVideoPlayer {

    public StandardGSYVideoPlayer(Context context) {
        super(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Leaves the fullscreen player, if one is up; true when one was. */
    public static boolean backFromWindowFull(Context context) {
        GSYVideoPlayer player = fullscreenPlayer();
        if (player == null) {
            return false;
        }
        ((StandardGSYVideoPlayer) player).quitFullscreen();
        return true;
    }
}
