/*
 * Inflates view_social_detail_user and fills it from a Social in setUserInfo. It sets the
 * nickname, creation time, title, text and avatar, looking views up by id on each call rather than
 * keeping them in fields. setViewClickListener wires only the userInfo area, so taps on the title
 * or text reach no listener from here.
 */
package com.torneren.V3.social.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torneren.V3.R;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.social.model.SocialUserData;

/**
 * The detail's author block: avatar and nickname (the area userInfo, tap: the home page), the
 * time, the title and the text of the post.
 */
public class SocialDetailUserInfo extends LinearLayout {

    public SocialDetailUserInfo(Context context) {
        this(context, null);
    }

    public SocialDetailUserInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        inflate(context, R.layout.view_social_detail_user, this);
    }

    public void setUserInfo(Social social) {
        // A post without a user shows an empty nickname and the default head.
        SocialUserData user = social.getUser();
        ((TextView) findViewById(R.id.detail_user_nick)).setText(user == null ? "" : user.getNick());
        ((TextView) findViewById(R.id.detail_time)).setText(
                DateFormat.format("yyyy-MM-dd HH:mm", social.getCreate_time()));
        ((TextView) findViewById(R.id.detail_title)).setText(social.getTitle());
        ((TextView) findViewById(R.id.detail_content)).setText(social.getContent());
        // The creation time above is shown as a four-digit year, month and day, then a 24-hour
        // hour and minute.
        ImageView head = (ImageView) findViewById(R.id.detail_user_head);
        // The default head is set first, so a reused view never keeps an earlier avatar while the
        // new one loads or when there is no URL.
        head.setImageResource(R.drawable.social_default_head);
        // A null or empty URL leaves the default head.
        if (user != null && user.getHead_url() != null && !user.getHead_url().isEmpty()) {
            ImageLoader.getInstance().displayImage(user.getHead_url(), head);
        }
    }

    /** The listener of the author area (id userInfo). */
    public void setViewClickListener(OnClickListener listener) {
        findViewById(R.id.userInfo).setOnClickListener(listener);
    }
}
