/*
 * Every member has a default, so an implementation only overrides the getters its service reads.
 * Getters left alone return 0 for ints and null for strings and bitmaps, and readers must treat
 * these as absent.
 */
package com.torneren.V3.share;

import android.graphics.Bitmap;

/**
 * A message for one share service. The QQ side (ShareManager) reads getShareType, getTitle,
 * getSummary, getTargetUrl, getImageUrl and getBitmap; the WeChat side (WeChatShare) reads
 * getType, getTitle, getDescription, getUrl, getThumb and getExtra. Each implementation overrides
 * the members its side reads; the rest answer nothing.
 */
public interface ShareInfo {

    default int getShareType() {
        return 0;
    }

    default String getTitle() {
        return null;
    }

    default String getSummary() {
        return null;
    }

    default String getTargetUrl() {
        return null;
    }

    default String getImageUrl() {
        return null;
    }

    default Bitmap getBitmap() {
        return null;
    }

    /**
     * The WeChat side's type, separate from getShareType; nothing here ties the two together.
     */
    default int getType() {
        return 0;
    }

    default String getDescription() {
        return null;
    }

    default String getUrl() {
        return null;
    }

    default Bitmap getThumb() {
        return null;
    }

    default String getExtra() {
        return null;
    }
}
