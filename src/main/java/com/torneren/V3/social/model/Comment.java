/*
 * Holds one comment as fastjson parses it inside a Social. It has bean getters and setters whose
 * underscore names match the JSON keys.
 */
package com.torneren.V3.social.model;

/**
 * A comment on a post. The content of a reply starts with {@code @{"uin":N}}.
 */
public class Comment {

    private int cid;
    private SocialUserData user;
    private String content;
    private long create_time;
    private int like_count;
    /**
     * 1 means the viewer liked the comment; CommentAdapter treats every other value as not liked.
     */
    private int liked;

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public SocialUserData getUser() {
        return user;
    }

    public void setUser(SocialUserData user) {
        this.user = user;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public int getLike_count() {
        return like_count;
    }

    public void setLike_count(int like_count) {
        this.like_count = like_count;
    }

    public int getLiked() {
        return liked;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }
}
