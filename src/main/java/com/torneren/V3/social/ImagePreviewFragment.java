/*
 * Shows a column of full-width pictures inside a ScrollView, one ImageView for each path with the
 * prefix put in front of it. The column exists only after onCreateView, so show() rebuilds the
 * column when there is a view and does nothing before that. setSource can be called before or
 * after the view is created: later calls redraw at once, and earlier values stay in the fields
 * until onCreateView.
 */
package com.torneren.V3.social;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torneren.V3.R;
import com.torneren.V3.util.ViewUtils;

import java.util.ArrayList;

/**
 * Shows the selected pictures one under the other (bundle "source": paths, "prefix": the URI
 * scheme put before each).
 */
public class ImagePreviewFragment extends Fragment {

    /**
     * Null until onCreateView runs; show() checks it so that setSource before creation only stores
     * the values.
     */
    private LinearLayout column;
    private ArrayList<String> source = new ArrayList<>();
    private String prefix = "";

    public static ImagePreviewFragment newInstance(Bundle bundle) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setSource(ArrayList<String> source, String prefix) {
        // Null arguments become an empty list and an empty prefix, so show() never loops over null
        // or puts "null" in front of a path.
        this.source = source == null ? new ArrayList<String>() : source;
        this.prefix = prefix == null ? "" : prefix;
        show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the arguments carry "source", they replace any values given earlier through
        // setSource each time the view is created.
        if (getArguments() != null && getArguments().getStringArrayList("source") != null) {
            source = getArguments().getStringArrayList("source");
            prefix = getArguments().getString("prefix", "");
        }
        ScrollView scroll = new ScrollView(inflater.getContext());
        column = new LinearLayout(inflater.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(column);
        show();
        return scroll;
    }

    private void show() {
        if (column == null) {
            return;
        }
        // Clears the old views first, so repeated calls to setSource replace the pictures instead
        // of adding to them.
        column.removeAllViews();
        // Each picture gets a fixed height of 240 dp converted to pixels, plus a 4 dp gap below
        // it, and FIT_CENTER scales it inside that box.
        int height = ViewUtils.dp2px(column.getContext(), 240);
        for (String path : source) {
            ImageView image = new ImageView(column.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageResource(R.drawable.social_default_cover);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            params.bottomMargin = ViewUtils.dp2px(column.getContext(), 4);
            column.addView(image, params);
            ImageLoader.getInstance().displayImage(prefix + path, image);
        }
    }
}
