/*
 * Stand-in for MagicIndicator's IPagerTitleView: a title of a CommonNavigator (a View) told when it
 * becomes the selected one and when it stops being it.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * Lacks the library's onEnter and onLeave callbacks.
 */
public interface IPagerTitleView {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);
}
