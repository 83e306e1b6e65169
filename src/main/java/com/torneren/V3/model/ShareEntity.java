/*
 * Collects what one share needs as a Serializable bean, so it can travel in an Intent or Bundle.
 * Which fields are used depends on shareType, and nothing here checks that they fit together.
 */
package com.torneren.V3.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What is shared. shareType: 1 a photo post's link, 2 a video post's link, 3 one local image,
 * 4 a local video, 5 several local images. image is a thumbnail or cover (URL or path).
 */
public class ShareEntity implements Serializable {
    private int shareType;
    private String title;
    private String des;
    private String link;
    private String image;
    private String imagePath;
    private String videoPath;
    /**
     * The setter takes an ArrayList, which is Serializable, so the entity stays serializable. The
     * getter returns that same list, not a copy.
     */
    private ArrayList<String> imagePathList;

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public List<String> getImagePathList() {
        return imagePathList;
    }

    public void setImagePathList(ArrayList<String> imagePathList) {
        this.imagePathList = imagePathList;
    }
}
