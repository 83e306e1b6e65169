/*
 * Adapts a caller-owned list to a ViewPager. instantiateItem asks the subclass for a view, adds it
 * and records it in pages by position, and destroyItem removes it. getItemPosition returns
 * POSITION_NONE, so every change to the list rebuilds all pages. The list reference is kept as
 * given, so a caller's edits show after notifyDataSetChanged.
 */
package com.torneren.V3;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * A PagerAdapter over a list whose page views are made by the subclass. Page views are kept by
 * position while they are attached, so getItemView(position) finds a live page.
 */
public abstract class BaseViewPagerAdapter<T> extends PagerAdapter {

    /**
     * Options for pages that show a full-size picture: kept on disk, not in memory, decoded at the
     * view's size.
     */
    protected DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    private final List<T> data;
    /**
     * Holds only the views the pager currently has instantiated.
     */
    private final SparseArray<View> pages = new SparseArray<>();

    public BaseViewPagerAdapter(List<T> data) {
        this.data = data;
    }

    protected abstract View createItemView(int position);

    /**
     * The page view alive at that position, or null.
     */
    public View getItemView(int position) {
        return pages.get(position);
    }

    public T getItem(int position) {
        // A null list or an out-of-range position gives null instead of an exception, so callers
        // can ask about any page.
        if (data == null || position < 0 || position >= data.size()) {
            return null;
        }
        return data.get(position);
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createItemView(position);
        container.addView(view);
        // A position filled again replaces the older view in the map.
        pages.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Removed only if the map still holds this view: after a rebuild, the new page at this
        // position may already be recorded, and it must stay.
        if (pages.get(position) == object) {
            pages.remove(position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the view itself.
        return view == object;
    }

    /**
     * Every page is rebuilt on notifyDataSetChanged, so a removed entry never leaves a stale page.
     */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate every page on each
        // notifyDataSetChanged, even pages whose entry did not change.
        return POSITION_NONE;
    }
}
