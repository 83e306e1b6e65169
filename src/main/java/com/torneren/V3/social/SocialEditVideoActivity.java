/*
 * Prepares a single clip and an optional cover picture for the composer base class. initData reads
 * both paths once and keeps the cover only if its file exists. It shows the cover in a 16:9 frame,
 * with the video mark as placeholder. getFilePaths always lists the clip before the cover, and
 * getCoverUrl relies on that order to pick the second uploaded URL.
 */
package com.torneren.V3.social;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torneren.V3.R;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.social.videoedit.VideoEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a video post: the edited clip (extra "list", one path) and its cover picture (extra
 * "thumb", when it was made), the title, the content and tags; publishing uploads the clip, then
 * the cover.
 */
public class SocialEditVideoActivity extends SocialEditActivity {

    private String videoPath;
    private String thumbPath;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_social_edit);
    }

    @Override
    protected void initData() {
        ArrayList<String> list = getIntent().getStringArrayListExtra("list");
        // A missing or empty list leaves videoPath null: no clip is uploaded and the duration is
        // 0.
        videoPath = list == null || list.isEmpty() ? null : list.get(0);
        String thumb = getIntent().getStringExtra("thumb");
        // A cover path whose file is gone is dropped, so it is neither shown nor uploaded.
        thumbPath = thumb != null && new File(thumb).isFile() ? thumb : null;
        LinearLayout media = (LinearLayout) findViewById(R.id.social_edit_media);
        int height = ViewUtils.dp2px(this, 120);
        ImageView cover = new ImageView(this);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setImageResource(R.drawable.social_video_mark);
        // The width is 16/9 of the height in whole pixels: at a density of 2, 240px high gives
        // 3840 / 9 = 426px wide.
        media.addView(cover, new LinearLayout.LayoutParams(height * 16 / 9, height));
        if (thumbPath != null) {
            ImageLoader.getInstance().displayImage("file://" + thumbPath, cover);
        }
    }

    @Override
    protected List<String> getFilePaths() {
        // Built anew on each call, with the clip first and then the cover; getCoverUrl depends on
        // this order.
        List<String> paths = new ArrayList<>();
        if (videoPath != null) {
            paths.add(videoPath);
        }
        if (thumbPath != null) {
            paths.add(thumbPath);
        }
        return paths;
    }

    @Override
    protected int getCategory() {
        return Social.CATEGORY_VIDEO;
    }

    @Override
    protected String getFileType() {
        return "2";
    }

    @Override
    protected String getFileUrlKey() {
        return "video_url";
    }

    @Override
    protected long getTotalSize() {
        return FileUtils.totalLength(getFilePaths());
    }

    /** The uploaded cover picture (the second file), if there is one. */
    @Override
    protected String getCoverUrl() {
        String[] urls = joinFileUrls().split(",");
        // With no cover, or with fewer than two URLs, there is no cover URL.
        return thumbPath != null && urls.length > 1 ? urls[1] : null;
    }

    /** In seconds. */
    @Override
    protected long getVideoDuration() {
        // Integer division drops the fraction: 12,900 ms gives 12.
        return videoPath == null ? 0 : VideoEditor.durationMs(videoPath) / 1000;
    }
}
