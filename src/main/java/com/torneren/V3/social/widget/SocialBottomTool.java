/*
 * Bottom bar of a social item with like, comment and share buttons, plus up to three comment
 * preview lines. Clicks on the three buttons and on the preview area go to one outside listener.
 * That listener receives the like, comment or share layout, which carries the item's position and
 * Social object as tags set by bindItemData. Like and comment counts are kept in fields and
 * written to their text views. A like click plays an animation, and at its end the like icon
 * toggles and the like count moves by one.
 */
package com.torneren.V3.social.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.social.model.Comment;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.social.model.SocialUserData;
import com.torneren.V3.social.util.RichTextEditor;
import com.torneren.V3.util.common.FileListCache;
import com.torneren.V3.util.NetworkUtils;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.ViewUtils;

import java.util.List;

/**
 * 评论，点赞和分享工具类
 */
public class SocialBottomTool extends LinearLayout implements View.OnClickListener {
    private ImageView likeIcon;
    private TextView likeCountView;
    private TextView commentCountView;
    private RelativeLayout likeLayout;
    private RelativeLayout commentLayout;
    private RelativeLayout shareLayout;
    private View commentsLayout;
    private List<TextView> commentViews;
    private View commentDivider;

    private View.OnClickListener viewsClickListener;
    private Animation likeAnimation;
    private RichTextEditor richTextEditor;

    /**
     * Holds whatever setCounts last gave, then moves by one at the end of each finished like
     * animation.
     */
    private int likeCount = 0;
    private int commentCount = 0;

    public SocialBottomTool(Context context) {
        this(context, null);
    }

    public SocialBottomTool(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this as root attaches the layout to this view and returns this, so
        // initViews can look children up on either the returned view or this.
        initViews(View.inflate(context, R.layout.view_social_tool, this));
    }

    private void initViews(View view) {
        likeIcon = (ImageView) view.findViewById(R.id.status_like);
        likeCountView = (TextView) view.findViewById(R.id.count_like);
        commentCountView = (TextView) view.findViewById(R.id.count_comment);
        likeLayout = (RelativeLayout) view.findViewById(R.id.click_like);
        likeLayout.setOnClickListener(this);
        commentLayout = (RelativeLayout) this.findViewById(R.id.click_comment);
        commentLayout.setOnClickListener(this);
        shareLayout = (RelativeLayout) view.findViewById(R.id.click_share);
        shareLayout.setOnClickListener(this);
        //评论点赞动态
        commentsLayout = ViewUtils.findView(view, R.id.social_comment_layout);
        commentsLayout.setOnClickListener(this);
        commentDivider = ViewUtils.findView(view, R.id.comment_divicer);

        // Slots are indexed 0 to 2 in layout order, and setComments fills slot i from comment i,
        // so this list's size caps the previews at three.
        commentViews = FileListCache.newArrayList();
        commentViews.add(ViewUtils.findView(view, R.id.social_comment_1));
        commentViews.add(ViewUtils.findView(view, R.id.social_comment_2));
        commentViews.add(ViewUtils.findView(view, R.id.social_comment_3));

        richTextEditor = new RichTextEditor(view.getContext());
    }

    /**
     * Loaded on the first like click and reused afterwards. The listener disables the like layout
     * while the animation runs, so another tap cannot restart it part-way.
     */
    private void initLikeAnimation() {
        likeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anmi_like);
        likeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                likeLayout.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                likeLayout.setEnabled(true);
                // The icon still shows the state from before this tap, so a selected icon means an
                // unlike: for example, 5 likes with the icon selected becomes 4, and the icon then
                // clears.
                if (likeIcon.isSelected()) {
                    likeCount--;
                } else {
                    likeCount++;
                }
                updateCounts();
                likeIcon.setSelected(!likeIcon.isSelected());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void updateCounts() {
        likeCountView.setText(String.valueOf(likeCount));
        commentCountView.setText(String.valueOf(commentCount));
    }

    public void setCounts(int likes, int comments) {
        likeCount = likes;
        this.commentCount = comments;
        updateCounts();
    }

    /**
     * Every preview view is reset first, so a reused view shows nothing left over; an empty or
     * null list leaves the whole comment area hidden.
     */
    public void setComments(List<Comment> comments) {
        commentDivider.setVisibility(GONE);
        commentsLayout.setVisibility(GONE);
        for (TextView view : commentViews) {
            view.setText("");
            view.setVisibility(GONE);
        }

        if (ListUtils.isEmpty(comments)) return;

        // Only the first three are shown; for example, five comments show comments 0, 1 and 2.
        if (comments.size() > 3) {
            comments = comments.subList(0, 3);
        }
        commentDivider.setVisibility(VISIBLE);
        commentsLayout.setVisibility(VISIBLE);

        int size = comments.size();
        for (int i = 0; i < size; i++) {
            Comment comment = comments.get(i);
            // A null entry leaves its slot hidden, and the next comment keeps its own index
            // instead of moving up.
            if (null == comment) continue;

            SocialUserData user = comment.getUser();
            TextView view = commentViews.get(i);
            view.setVisibility(VISIBLE);
            // A comment with no user is shown with an empty nick.
            richTextEditor.setCommentText(view, comment.getContent(), user == null ? "" : user.getNick());
        }
    }

    /**
     * Reads the icon's selected state. While a like animation runs, this is still the state from
     * before the tap, because the toggle happens at animation end.
     */
    public boolean isLiked() {
        return likeIcon.isSelected();
    }

    public void setLikeState(boolean like) {
        likeIcon.setSelected(like);
    }

    /**
     * Stores the position under tag_first and the Social under tag_second on each of the three
     * layouts, so the shared listener can tell which item and which action was clicked.
     */
    public void bindItemData(View.OnClickListener listener, int position, Social news) {
        viewsClickListener = listener;
        likeLayout.setTag(R.id.tag_first, position);
        likeLayout.setTag(R.id.tag_second, news);
        commentLayout.setTag(R.id.tag_first, position);
        commentLayout.setTag(R.id.tag_second, news);
        shareLayout.setTag(R.id.tag_first, position);
        shareLayout.setTag(R.id.tag_second, news);
    }

    public void setViewsClickListener(View.OnClickListener viewsClickListener) {
        this.viewsClickListener = viewsClickListener;
    }

    @Override
    public void onClick(View v) {
        // The preview area is forwarded as commentLayout, so the listener handles it like the
        // comment button and finds the same tags. For a like, the listener is told before the
        // animation starts, so isLiked() still gives the state from before this tap.
        switch (v.getId()) {
            case R.id.social_comment_layout:
            case R.id.click_comment:
                if (null != viewsClickListener) {
                    viewsClickListener.onClick(commentLayout);
                }
                break;
            case R.id.click_like:
                if (null != viewsClickListener) {
                    viewsClickListener.onClick(likeLayout);
                }
                if (null == likeAnimation) {
                    initLikeAnimation();
                }
                // The animation, and with it the count change and the icon toggle at its end, runs
                // only when checkNetwork() returns NETWORK_OK. Otherwise the shown state does not
                // change.
                if (NetworkUtils.checkNetwork() == NetworkUtils.NETWORK_OK) {
                    likeIcon.startAnimation(likeAnimation);
                }
                break;
            case R.id.click_share:
                if (null != viewsClickListener) {
                    viewsClickListener.onClick(shareLayout);
                }
                break;
        }
    }
}
