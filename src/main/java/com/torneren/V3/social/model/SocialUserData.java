package com.torneren.V3.social.model;

import com.torneren.V3.user.model.UserInfo;

/**
 * A post's author, a comment's writer or a liking user, as the server sends them.
 */
public class SocialUserData {

    private String uin;
    private String nick;
    private String head_url;

    public String getUin() {
        return uin;
    }

    public void setUin(String uin) {
        this.uin = uin;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getHead_url() {
        return head_url;
    }

    public void setHead_url(String head_url) {
        this.head_url = head_url;
    }

    /** The user for the home pages (uin, nick and avatar). */
    public UserInfo changeToUserInfo() {
        UserInfo info = new UserInfo();
        info.setUin(uin);
        info.setNick(nick);
        info.setHead_url(head_url);
        return info;
    }
}
