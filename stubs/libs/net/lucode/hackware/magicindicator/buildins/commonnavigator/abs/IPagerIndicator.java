/*
 * Stand-in for MagicIndicator's IPagerIndicator: a View drawn over the titles of a CommonNavigator
 * that marks the current one. It gets the titles' bounds and the page callbacks.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.graphics.Rect;

import java.util.List;

/**
 * Takes Rects instead of the library's PositionData and lacks onPageScrollStateChanged.
 */
public interface IPagerIndicator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPositionDataProvide(List<Rect> titleBounds);
}
