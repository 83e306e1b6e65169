// Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent), which is not served from a
// Maven repository. Only the members the app calls; it sends and shows nothing.
package com.umeng.analytics;

public class MobclickAgent {

    /**
     * Both bodies are empty. Umeng's calls switch debug logging and automatic per-activity page
     * tracking.
     */
    public static void setDebugMode(boolean debug) {
    }

    public static void openActivityDurationTrack(boolean open) {
    }
}
