// Stand-in for GSYVideoPlayer (com.shuyu:GSYVideoPlayer), which is not served from a Maven
// repository: the callbacks a player sends about its video (only those the app's code uses).
package com.shuyu.gsyvideoplayer.listener;

public interface VideoAllCallBack {

    void onPrepared(String url, Object... objects);

    void onAutoComplete(String url, Object... objects);

    void onQuitFullscreen(String url, Object... objects);
}
