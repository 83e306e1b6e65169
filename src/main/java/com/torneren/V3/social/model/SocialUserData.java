/*
 * Adds to UserInfo a conversion that copies only the uin, nick and avatar URL into a new plain
 * UserInfo.
 */
package com.torneren.V3.social.model;

import com.torneren.V3.user.model.UserInfo;

/**
 * A post's author, a comment's writer or a liking user, as the server sends them (uin, nick and
 * avatar of a {@link UserInfo}).
 */
public class SocialUserData extends UserInfo {

    /** The user for the home pages (uin, nick and avatar). */
    public UserInfo changeToUserInfo() {
        // A new object, so later changes to it leave this instance untouched.
        UserInfo info = new UserInfo();
        info.setUin(getUin());
        info.setNick(getNick());
        info.setHead_url(getHead_url());
        return info;
    }
}
