/*
 * A CrystalRangeSeekbar whose dataType is set to LONG after the superclass constructor, so its
 * thumb values come back as Long rather than the library's default type.
 */
package com.torneren.V3.social.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

/**
 * The video editor's range bar over a clip: values are milliseconds, reported as Long.
 */
public class VideoClipView extends CrystalRangeSeekbar {

    public VideoClipView(Context context) {
        this(context, null);
    }

    public VideoClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dataType = DataType.LONG;
    }
}
