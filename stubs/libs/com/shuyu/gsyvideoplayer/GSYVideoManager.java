// Stand-in for GSYVideoPlayer (com.shuyu:GSYVideoPlayer), which is not served from a Maven
// repository: the manager of the decoder type (here Android's own player plays every type, so the
// choice is dropped).
package com.shuyu.gsyvideoplayer;

import android.content.Context;

public class GSYVideoManager {

    private static final GSYVideoManager INSTANCE = new GSYVideoManager();

    public static GSYVideoManager instance() {
        return INSTANCE;
    }

    public void setVideoType(Context context, int type) {
    }
}
