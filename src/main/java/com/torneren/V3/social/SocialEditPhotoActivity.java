/*
 * Lets the user review and grow a set of photos for a post, and gives the composer base class what
 * it uploads. initData copies the incoming paths and max, then showPhotos draws one square per
 * path plus an add tile. The tile opens the photo selector through pickMore, and onActivityResult
 * replaces paths with the selection and redraws. The paths list is the one state shared by the
 * strip, the upload list, the size total and, through joinFileUrls, the cover choice.
 */
package com.torneren.V3.social;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torneren.V3.R;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a photo post: the picked photos (extra "list", at most "max", more picked with
 * PhotoSelectorActivity), the title, the content and tags; publishing uploads each photo.
 */
public class SocialEditPhotoActivity extends SocialEditActivity {

    /**
     * Request code that onActivityResult matches, so only results started by pickMore are read.
     */
    private static final int REQUEST_PICK = 0x61;
    private static final int DEFAULT_MAX = 9;

    /**
     * Every method below uses this list, and getFilePaths hands out this same list, not a copy.
     */
    private ArrayList<String> paths = new ArrayList<>();
    private int max = DEFAULT_MAX;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_social_edit);
    }

    @Override
    protected void initData() {
        ArrayList<String> list = getIntent().getStringArrayListExtra("list");
        if (list != null) {
            // Copied, so later changes here leave the intent's own list alone.
            paths = new ArrayList<>(list);
        }
        max = getIntent().getIntExtra("max", DEFAULT_MAX);
        showPhotos();
    }

    private void showPhotos() {
        LinearLayout media = (LinearLayout) findViewById(R.id.social_edit_media);
        // The strip is rebuilt from scratch on each call, so calling it again after paths changes
        // never leaves stale tiles.
        media.removeAllViews();
        int size = ViewUtils.dp2px(this, 72);
        int gap = ViewUtils.dp2px(this, 4);
        for (String path : paths) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Placeholder that shows until the image loader fills in the file.
            image.setImageResource(R.drawable.social_default_cover);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = gap;
            media.addView(image, params);
            ImageLoader.getInstance().displayImage("file://" + path, image);
        }
        // The add tile appears only while there is room: with max 9, eight photos show it and nine
        // do not.
        if (paths.size() < max) {
            TextView add = new TextView(this);
            add.setText(R.string.social_add_photo);
            add.setGravity(Gravity.CENTER);
            add.setBackgroundResource(R.color.social_comment_bg);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickMore();
                }
            });
            media.addView(add, new LinearLayout.LayoutParams(size, size));
        }
    }

    private void pickMore() {
        Intent intent = new Intent(this, PhotoSelectorActivity.class);
        intent.putExtra("type", PhotoSelectorActivity.PHOTO_TYPE);
        // The current paths go to the selector with the request.
        intent.putStringArrayListExtra("list", paths);
        startActivityForResult(intent, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null) {
            ArrayList<String> list = data.getStringArrayListExtra("list");
            if (list != null) {
                // The selection replaces the list and is cut to max: twelve returned with max 9
                // keeps the first nine.
                paths = new ArrayList<>(list.subList(0, Math.min(list.size(), max)));
                showPhotos();
            }
        }
    }

    @Override
    protected List<String> getFilePaths() {
        return paths;
    }

    @Override
    protected int getCategory() {
        return Social.CATEGORY_PHOTO;
    }

    @Override
    protected String getFileType() {
        return "1";
    }

    @Override
    protected String getFileUrlKey() {
        return "imgs_url";
    }

    @Override
    protected long getTotalSize() {
        return FileUtils.totalLength(paths);
    }

    /** The first uploaded photo. */
    @Override
    protected String getCoverUrl() {
        String urls = joinFileUrls();
        // The cover is the text before the first comma of the joined URLs; with no comma, as with
        // a single photo, the whole string is used.
        int comma = urls.indexOf(',');
        return comma < 0 ? urls : urls.substring(0, comma);
    }

    @Override
    protected long getVideoDuration() {
        // Photo posts have no duration.
        return 0;
    }
}
