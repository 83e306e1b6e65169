// Stand-in for GSYVideoPlayer (com.shuyu:GSYVideoPlayer), which is not served from a Maven
// repository: the manager keeps the chosen decoder type (here Android's own player plays every
// type).
package com.shuyu.gsyvideoplayer;

import android.content.Context;

public class GSYVideoManager {

    private static final GSYVideoManager INSTANCE = new GSYVideoManager();

    private int videoType;

    public static GSYVideoManager instance() {
        return INSTANCE;
    }

    public void setVideoType(Context context, int type) {
        videoType = type;
    }
}
