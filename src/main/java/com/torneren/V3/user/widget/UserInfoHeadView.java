/*
 * Fills the home-page header from a UserInfo and hands its clicks to one listener. The constructor
 * inflates the layout, keeps the child views and tags the score row with 0. setUserInfo then
 * writes the nickname, avatar, car, counts and score text, and stores the test id as that tag; a
 * click handler reads the tag to learn whether a test exists. updateHeadInfo can also refresh just
 * the avatar and nickname.
 */
package com.torneren.V3.user.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torneren.V3.R;
import com.torneren.V3.user.model.UserInfo;
import com.torneren.V3.util.ImageUtil;

/**
 * The header of a home page: avatar, nickname, car, fans and following counts, and the best
 * acceleration time (its test id is the tag of user_acc_score_layout, a Long, 0 for none).
 */
public class UserInfoHeadView extends LinearLayout {

    private final ImageView iconView;
    private final TextView nickView;
    private final TextView carView;
    private final TextView fansView;
    private final TextView attentionView;
    private final TextView accScoreView;
    private final View accScoreLayout;

    public UserInfoHeadView(Context context) {
        this(context, null);
    }

    public UserInfoHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Full width also as a list header (a layout file's params replace these).
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Inflates with this view as the parent, so the lookups below find the children.
        inflate(context, R.layout.view_user_info_head, this);
        iconView = (ImageView) findViewById(R.id.user_head_icon);
        nickView = (TextView) findViewById(R.id.user_nick);
        carView = (TextView) findViewById(R.id.user_car_info);
        fansView = (TextView) findViewById(R.id.user_fans_count);
        attentionView = (TextView) findViewById(R.id.user_attention_count);
        accScoreView = (TextView) findViewById(R.id.user_acc_score);
        accScoreLayout = findViewById(R.id.user_acc_score_layout);
        // Starts the tag as a Long 0, so a click that comes before any data sees "none" rather
        // than a null tag.
        setAccScore(0);
    }

    /**
     * The listener gets clicks of the car text, the fans row, the following row and the score row,
     * and must tell them apart by view id.
     */
    public void setViewClickListener(OnClickListener listener) {
        carView.setOnClickListener(listener);
        findViewById(R.id.user_fans_layout).setOnClickListener(listener);
        findViewById(R.id.user_attention_layout).setOnClickListener(listener);
        accScoreLayout.setOnClickListener(listener);
    }

    public void setUserInfo(UserInfo userInfo) {
        // A null user leaves whatever was shown before.
        if (userInfo == null) {
            return;
        }
        updateHeadInfo(userInfo.getHead_url(), userInfo.getNick());
        // Falls back to the empty-car text when there is no car or its series name is empty.
        if (userInfo.getCar() != null && !TextUtils.isEmpty(userInfo.getCar().getSeries_name())) {
            carView.setText(userInfo.getCar().getSeries_name());
        } else {
            carView.setText(R.string.user_car_empty);
        }
        fansView.setText(String.valueOf(userInfo.getFans_num()));
        attentionView.setText(String.valueOf(userInfo.getAttention_num()));
        // An empty score shows the no-score text. Otherwise the score is placed into the time-unit
        // format string.
        accScoreView.setText(TextUtils.isEmpty(userInfo.getAcc_score()) ? getContext().getString(R.string.user_acc_score_none)
                : getContext().getString(R.string.accelerate_time_unit_en, userInfo.getAcc_score()));
        setAccScore(userInfo.getAcc_id());
    }

    /** The id of the best acceleration test; 0 or less means none. */
    public void setAccScore(long accId) {
        // The long is boxed to a Long, so code that reads this tag must cast it to Long.
        accScoreLayout.setTag(accId);
    }

    public void updateHeadInfo(String iconUrl, String nickname) {
        nickView.setText(nickname);
        // Loads the image through the shared ImageLoader with the app's head options. The image
        // arrives later, after this method has returned.
        ImageLoader.getInstance().displayImage(iconUrl, iconView, ImageUtil.getHeadOptions());
    }
}
