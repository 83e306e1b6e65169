/*
 * Binds a LinkedList of Comment objects to rows that show an avatar, a nickname, a rich-text body
 * and a like counter. Taps on the avatar or nickname, on the body, and on the like button all go
 * to one optional CommentActionListener. A like tap updates the Comment and its row at once and
 * then reports the new state, leaving any server call to the listener. The list is held by
 * reference, so the owner's changes appear once it notifies the adapter.
 */
package com.torneren.V3.social.detail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torneren.V3.R;
import com.torneren.V3.social.model.Comment;
import com.torneren.V3.social.model.SocialUserData;
import com.torneren.V3.social.util.RichTextEditor;
import com.torneren.V3.util.ViewUtils;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.LinkedList;

/**
 * The comments of a post's detail, the newest first: the writer (tap: their home page), the text
 * (tap: reply), and a like toggle with its count.
 */
public class CommentAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Receives row actions from click handlers, so every method is called on the UI thread.
     */
    public interface CommentActionListener {
        /** A comment's like changed: its id and the new state (1 liked). */
        void onCommentLiked(int id, int liked);

        void onReplyClick(SocialUserData user, int position);

        void onUserClick(SocialUserData user);
    }

    private final Context context;
    private final LinkedList<Comment> comments;
    /**
     * Created once in the constructor, so the mention colour is looked up once instead of on every
     * bind.
     */
    private final RichTextEditor richTextEditor;
    private CommentActionListener listener;
    /**
     * Changed only by setCommentCount and onCommentAdded. getItemCount does not use it; it uses
     * the list size.
     */
    private int commentCount;

    public CommentAdapter(Context context, LinkedList<Comment> comments) {
        this.context = context;
        this.comments = comments;
        this.richTextEditor = new RichTextEditor(context);
    }

    public void setCommentCount(int count) {
        commentCount = count;
    }

    public void setCommentActionListener(CommentActionListener listener) {
        this.listener = listener;
    }

    /** A comment was put at the head of the list. */
    public void onCommentAdded() {
        commentCount++;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(context, LayoutInflater.from(context).inflate(R.layout.item_social_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        View row = holder.getConvertView();
        final Comment comment = comments.get(position);
        final SocialUserData user = comment.getUser();
        TextView nick = ViewUtils.findView(row, R.id.comment_nick);
        TextView content = ViewUtils.findView(row, R.id.comment_content);
        final TextView like = ViewUtils.findView(row, R.id.comment_like);
        ImageView head = ViewUtils.findView(row, R.id.comment_head);

        // A comment may have no user. In that case the nickname is blank, the default avatar
        // stays, and taps on the body do nothing.
        nick.setText(user == null ? "" : user.getNick());
        // Passing null as nick leaves out the bold prefix, so the row shows only the body and any
        // leading mention.
        richTextEditor.setCommentText(content, comment.getContent(), null);
        // Rows are recycled, so the default avatar is set first. Without this, a user with no
        // avatar would show the picture of the row's previous user.
        head.setImageResource(R.drawable.social_default_head);
        if (user != null && user.getHead_url() != null && !user.getHead_url().isEmpty()) {
            ImageLoader.getInstance().displayImage(user.getHead_url(), head);
        }
        like.setText(String.valueOf(comment.getLike_count()));
        like.setSelected(comment.getLiked() == 1);

        View.OnClickListener userClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserClick(user);
                }
            }
        };
        head.setOnClickListener(userClick);
        nick.setOnClickListener(userClick);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reply needs a target user, so a null user makes the tap do nothing. The
                // position is the one captured when the row was bound.
                if (listener != null && user != null) {
                    listener.onReplyClick(user, position);
                }
            }
        });
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is computed from the model, not from the view: liked 1 becomes 0, and
                // any other value becomes 1.
                boolean liked = comment.getLiked() != 1;
                comment.setLiked(liked ? 1 : 0);
                // The count moves with the toggle and never drops below zero. For example, count 3
                // with a new like becomes 4, and count 0 with an unlike stays 0.
                comment.setLike_count(Math.max(0, comment.getLike_count() + (liked ? 1 : -1)));
                like.setSelected(liked);
                like.setText(String.valueOf(comment.getLike_count()));
                if (listener != null) {
                    // Reported after the local update, with the comment's cid and the new state of
                    // 0 or 1.
                    listener.onCommentLiked(comment.getCid(), comment.getLiked());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }
}
