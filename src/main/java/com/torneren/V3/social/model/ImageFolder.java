/*
 * Describes one picture folder for the picker. It is filled through its setters and made
 * Parcelable so it can travel in an Intent or Bundle.
 */
package com.torneren.V3.social.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A folder of pictures to pick from: its directory, shown name, picture count and cover picture.
 */
public class ImageFolder implements Parcelable {

    private String dir;
    private String dirName;
    private String firstImagePath;
    /**
     * Stays 0 until setImageCount is called.
     */
    private int imageCount;

    public ImageFolder() {
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order dir, dirName, firstImagePath, imageCount, and
        // createFromParcel reads them back in that same order. A new field has to be added to both
        // in step, or every later field is misread.
        dest.writeString(dir);
        dest.writeString(dirName);
        dest.writeString(firstImagePath);
        dest.writeInt(imageCount);
    }

    public static final Creator<ImageFolder> CREATOR = new Creator<ImageFolder>() {
        @Override
        public ImageFolder createFromParcel(Parcel in) {
            // Fills the private fields directly on a no-argument instance. Null strings survive
            // the round trip, because writeString and readString carry null.
            ImageFolder folder = new ImageFolder();
            folder.dir = in.readString();
            folder.dirName = in.readString();
            folder.firstImagePath = in.readString();
            folder.imageCount = in.readInt();
            return folder;
        }

        @Override
        public ImageFolder[] newArray(int size) {
            return new ImageFolder[size];
        }
    };
}
