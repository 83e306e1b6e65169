/*
 * Inflates view_social_detail_tool and sends the like, comment and share taps through one inner
 * listener. That listener flips the like icon for like taps, then passes every tap to the listener
 * given to setOnClickListener. setLikeAndLookupCount sets the shown like state and the view count,
 * and later taps toggle the icon without waiting for any reply.
 */
package com.torneren.V3.social.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneren.V3.R;

/**
 * The detail's bar under the post: like (its icon follows each tap), comment, share and the view
 * count. Taps reach the listener with the ids click_like, click_comment and click_share.
 */
public class SocialDetailTool extends LinearLayout {

    private final ImageView likeIcon;
    private final TextView lookupView;
    /**
     * Null until set; taps before that only flip the like icon.
     */
    private OnClickListener listener;

    public SocialDetailTool(Context context) {
        this(context, null);
    }

    public SocialDetailTool(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        inflate(context, R.layout.view_social_detail_tool, this);
        likeIcon = (ImageView) findViewById(R.id.status_like);
        lookupView = (TextView) findViewById(R.id.count_lookup);
        OnClickListener forward = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.click_like) {
                    // Flipped before forwarding. A selected icon becomes unselected on tap,
                    // whatever the listener then does.
                    likeIcon.setSelected(!likeIcon.isSelected());
                }
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        };
        findViewById(R.id.click_like).setOnClickListener(forward);
        findViewById(R.id.click_comment).setOnClickListener(forward);
        findViewById(R.id.click_share).setOnClickListener(forward);
    }

    public void setLikeAndLookupCount(boolean myLike, int lookupCount) {
        likeIcon.setSelected(myLike);
        // social_lookup_count takes the count as its format argument.
        lookupView.setText(getResources().getString(R.string.social_lookup_count, lookupCount));
    }

    /** The listener of the like, comment and share buttons. */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Not passed to super, so the bar as a whole gets no click handler. The listener only ever
        // sees the three buttons, told apart by id.
        this.listener = listener;
    }
}
