/*
 * Holds a post's cover as parsed from JSON: a count and a URL, which stay 0 and null until set.
 */
package com.torneren.V3.social.model;

/**
 * A post's cover: the number of pictures and the first one's (or the video's thumbnail) URL.
 */
public class SocialCover {

    private int count;
    private String url;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
