/*
 * Shows a like count and the likers' nicknames joined by ", ". setLikeInfo sets the count and
 * marks the user's own like. setLikeUsers replaces the names, sets the count to the list size and
 * remembers the post id. refreshLikeUsers fetches the list through SocialApi on DownloadExecutor,
 * parses it and posts it back to setLikeUsers through a main-thread Handler. socialId ties a
 * refresh to the post shown last.
 */
package com.torneren.V3.social.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.torneren.V3.R;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.social.api.SocialApi;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.social.model.SocialUserData;
import com.torneren.V3.util.DownloadExecutor;

import java.util.List;

/**
 * The detail's liked users: the like count and the nicknames of those who liked the post.
 */
public class SocialUserLayout extends LinearLayout {

    private final TextView countView;
    private final TextView usersView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 0 means no post is known yet; refreshLikeUsers then looks in the Activity's intent.
     */
    private int socialId;

    public SocialUserLayout(Context context) {
        this(context, null);
    }

    public SocialUserLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        inflate(context, R.layout.view_social_like_users, this);
        countView = (TextView) findViewById(R.id.like_users_count);
        usersView = (TextView) findViewById(R.id.like_users_names);
    }

    public void setLikeInfo(int likeCount, boolean myLike) {
        countView.setText(getResources().getString(R.string.social_like_users, likeCount));
        // The selected state marks that the current user liked the post.
        countView.setSelected(myLike);
    }

    public void setLikeUsers(Context context, List<SocialUserData> users, int socialId) {
        this.socialId = socialId;
        StringBuilder names = new StringBuilder();
        // users must not be null. An empty list shows no names and a count of 0.
        for (SocialUserData user : users) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(user.getNick());
        }
        usersView.setText(names);
        // Overwrites the count from setLikeInfo with the list size. setLikeInfo(12, …) followed by
        // three users shows 3.
        countView.setText(getResources().getString(R.string.social_like_users, users.size()));
    }

    /**
     * Asks the server again who liked the post (before any liked users were set, the post is the
     * detail screen's "item").
     */
    public void refreshLikeUsers(final Context context) {
        // The intent's "item" extra is used only while no id is known and the context is an
        // Activity; otherwise an id of 0 ends the call.
        if (socialId == 0 && context instanceof Activity) {
            Social social = ((Activity) context).getIntent().getParcelableExtra("item");
            socialId = social == null ? 0 : social.getId();
        }
        // Copied into a final local so the background request and the posted update use one id
        // even if socialId changes meanwhile.
        final int id = socialId;
        if (id == 0) {
            return;
        }
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpResult result = SocialApi.getLikedUsers(1, id, 1);
                // A missing result, a non-zero code or no data leaves the views as they are, with
                // no error shown.
                if (result == null || result.getCode() != 0 || result.getData() == null) {
                    return;
                }
                // data is parsed as a JSON array of SocialUserData.
                final List<SocialUserData> users = JSON.parseArray(result.getData(), SocialUserData.class);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the main thread because setLikeUsers changes views.
                        setLikeUsers(context, users, id);
                    }
                });
            }
        });
    }
}
