/*
 * Stacks one full-width ImageView per URL, 220 dp high with a 4 dp gap under each. Each one loads
 * its URL through ImageLoader over a default cover. setPhotos removes every child and rebuilds, so
 * calling it again replaces the pictures rather than adding to them.
 */
package com.torneren.V3.social.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torneren.V3.R;
import com.torneren.V3.util.ViewUtils;

import java.util.List;

/**
 * A photo post's pictures, one under the other: the full pictures, or their previews where a
 * picture is missing.
 */
public class SocialMultiPhotoLayout extends LinearLayout {

    public SocialMultiPhotoLayout(Context context) {
        this(context, null);
    }

    public SocialMultiPhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Full width also as a list header (a layout file's params replace these).
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setPhotos(List<String> preview, List<String> images) {
        removeAllViews();
        // Falls back to preview only when the whole images list is null or empty; the two lists
        // are never mixed picture by picture.
        List<String> shown = images != null && !images.isEmpty() ? images : preview;
        // With both lists null the layout stays empty after removeAllViews.
        if (shown == null) {
            return;
        }
        int height = ViewUtils.dp2px(getContext(), 220);
        int gap = ViewUtils.dp2px(getContext(), 4);
        for (String url : shown) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The default cover shows until ImageLoader replaces it, and stays if loading fails.
            image.setImageResource(R.drawable.social_default_cover);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, height);
            params.bottomMargin = gap;
            addView(image, params);
            ImageLoader.getInstance().displayImage(url, image);
        }
    }
}
