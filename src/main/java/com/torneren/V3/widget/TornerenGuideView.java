/*
 * A full-view, centred tip shown over the screen on request; startGuide makes it visible and any
 * tap on it hides it again. isShowingGuide simply reads the view's visibility.
 */
package com.torneren.V3.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torneren.V3.R;

/**
 * 首次使用引导：盖在主界面上的提示层，点击后关闭
 */
public class TornerenGuideView extends TextView implements View.OnClickListener {

    /**
     * Only the XML constructor exists, so the view is meant to be placed in a layout; text,
     * gravity and the self click listener are set here, overriding any given in the XML.
     */
    public TornerenGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setText(R.string.guide_recorder_tips);
        setOnClickListener(this);
    }

    public void startGuide() {
        setVisibility(VISIBLE);
    }

    public boolean isShowingGuide() {
        // Reads visibility, so any other code hiding or showing the view also changes this answer.
        return getVisibility() == VISIBLE;
    }

    @Override
    public void onClick(View v) {
        setVisibility(GONE);
    }
}
