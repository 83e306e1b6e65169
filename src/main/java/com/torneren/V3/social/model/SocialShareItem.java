/*
 * Describes one picture or clip that can be picked. It is filled through its setters and is
 * Parcelable, so it can be passed between screens.
 */
package com.torneren.V3.social.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture or clip to pick: its file (a path, or a gallery picture's name), its cover image
 * (a URI, or a gallery picture's name) and when it was made.
 */
public class SocialShareItem implements Parcelable {

    private String fileName;
    private String coverName;
    /**
     * Kept as a long and written with writeLong; this class fixes no unit for it.
     */
    private long createTime;

    public SocialShareItem() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCoverName() {
        return coverName;
    }

    public void setCoverName(String coverName) {
        this.coverName = coverName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order fileName, coverName, createTime must match the reads in
        // createFromParcel. Swapping the two writeString calls would silently exchange the file
        // and the cover.
        dest.writeString(fileName);
        dest.writeString(coverName);
        dest.writeLong(createTime);
    }

    public static final Creator<SocialShareItem> CREATOR = new Creator<SocialShareItem>() {
        @Override
        public SocialShareItem createFromParcel(Parcel in) {
            // Rebuilds the item field by field in the write order; a name written as null comes
            // back as null.
            SocialShareItem item = new SocialShareItem();
            item.fileName = in.readString();
            item.coverName = in.readString();
            item.createTime = in.readLong();
            return item;
        }

        @Override
        public SocialShareItem[] newArray(int size) {
            return new SocialShareItem[size];
        }
    };
}
