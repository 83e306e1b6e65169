/*
 * Models one post as fastjson parses it. Client-side helpers flip the viewer's like and collect
 * and raise the comment count, so a screen can update without reloading. Identity is the post id
 * alone, so a re-fetched copy counts as the same post. The object moves between screens as a
 * Parcelable whose whole payload is its JSON text, so the bean properties define both the network
 * format and the parcel format.
 */
package com.torneren.V3.social.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * A post: a photo post (category {@link #CATEGORY_PHOTO}) or a video post ({@link #CATEGORY_VIDEO}),
 * as the server lists it for the signed-in viewer (liked, is_collected). Passed between screens as
 * a Parcelable (its JSON form).
 */
public class Social implements Parcelable {

    /**
     * isPhoto treats any category other than CATEGORY_VIDEO as a photo post, including 0 when the
     * category was never set.
     */
    public static final int CATEGORY_PHOTO = 1;
    public static final int CATEGORY_VIDEO = 2;

    private int id;
    private SocialUserData user;
    private String title;
    private String content;
    private int category;
    private long create_time;
    private int comment_count;
    private int lookup_count;
    private int like_count;
    /**
     * liked and is_collected both use 1 for yes and 0 for no.
     */
    private int liked;
    private int is_collected;
    private List<String> preview;
    private List<String> imgs_url;
    private String video_url;
    private SocialCover cover;
    private String share_url;
    private List<Comment> comments;

    public Social() {
    }

    /**
     * serialize = false keeps these derived flags out of the JSON that writeToParcel writes; after
     * parsing they are computed again from category and liked.
     */
    @JSONField(serialize = false)
    public boolean isPhoto() {
        return category != CATEGORY_VIDEO;
    }

    @JSONField(serialize = false)
    public boolean isMyLike() {
        return liked == 1;
    }

    /** Flips the viewer's like, moving the count with it. */
    public void updateLiked() {
        // liked 1 with like_count 5 gives liked 0 and count 4, and liked 0 with count 5 gives 1
        // and 6. The decrement is clamped, so a count of 0 stays 0, and any liked value other than
        // 1 counts as not liked.
        if (liked == 1) {
            liked = 0;
            like_count = Math.max(0, like_count - 1);
        } else {
            liked = 1;
            like_count++;
        }
    }

    /** Flips the viewer's collect. */
    public void updateCollected() {
        // 1 becomes 0, and any other value becomes 1.
        is_collected = is_collected == 1 ? 0 : 1;
    }

    /**
     * Changes only the counter; no Comment is added to comments.
     */
    public void addComment() {
        comment_count++;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public SocialUserData getUser() {
        return user;
    }

    public void setUser(SocialUserData user) {
        this.user = user;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public int getComment_count() {
        return comment_count;
    }

    public void setComment_count(int comment_count) {
        this.comment_count = comment_count;
    }

    public int getLookup_count() {
        return lookup_count;
    }

    public void setLookup_count(int lookup_count) {
        this.lookup_count = lookup_count;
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

    public int getIs_collected() {
        return is_collected;
    }

    public void setIs_collected(int is_collected) {
        this.is_collected = is_collected;
    }

    public List<String> getPreview() {
        return preview;
    }

    public void setPreview(List<String> preview) {
        this.preview = preview;
    }

    public List<String> getImgs_url() {
        return imgs_url;
    }

    public void setImgs_url(List<String> imgs_url) {
        this.imgs_url = imgs_url;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    public SocialCover getCover() {
        return cover;
    }

    public void setCover(SocialCover cover) {
        this.cover = cover;
    }

    public String getShare_url() {
        return share_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    /** One post per id: a list drops a page's posts it already holds. */
    @Override
    public boolean equals(Object o) {
        // Posts with the same id are equal whatever their other fields hold, so an older and a
        // newer copy match in sets and in List.contains. hashCode returns the id to stay
        // consistent with this.
        return o instanceof Social && ((Social) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole post becomes one JSON string, so the parcel relies on fastjson and on each
        // field having a getter and setter. A field without them is lost on the trip.
        dest.writeString(JSON.toJSONString(this));
    }

    public static final Creator<Social> CREATOR = new Creator<Social>() {
        @Override
        public Social createFromParcel(Parcel source) {
            // Parses the string from writeToParcel back into a new Social, including the nested
            // user, cover and comments.
            return JSON.parseObject(source.readString(), Social.class);
        }

        @Override
        public Social[] newArray(int size) {
            return new Social[size];
        }
    };
}
