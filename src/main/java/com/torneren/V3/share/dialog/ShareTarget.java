/*
 * Holds one dialog entry as three ints set once in the constructor and only read after that: the
 * target code, the label string resource and the icon resource.
 */
package com.torneren.V3.share.dialog;

/**
 * One entry of the share dialog: the target code ShareDispatcher.share dispatches on, its label and
 * its icon.
 */
public class ShareTarget {
    private final int target;
    private final int labelRes;
    private final int iconRes;

    public ShareTarget(int target, int labelRes, int iconRes) {
        this.target = target;
        this.labelRes = labelRes;
        this.iconRes = iconRes;
    }

    public int getTarget() {
        return target;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getIconRes() {
        return iconRes;
    }
}
