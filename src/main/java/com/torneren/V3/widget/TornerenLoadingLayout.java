/*
 * Shows one of two states over a page: a spinner while loading or an error view with a tip and
 * optional picture. Both show methods make the layout visible and swap the two children. The error
 * view's clickability depends on both a listener being set and the errorClickable switch, so
 * setting either in any order gives the same result.
 */
package com.torneren.V3.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneren.V3.R;

/**
 * Covers a page while its content loads: a spinner, or the error view (id layout_empty) with a
 * tip, which reports taps to the listener given (as a click on layout_empty).
 */
public class TornerenLoadingLayout extends FrameLayout {

    private View loadingView;
    private View errorView;
    private TextView errorTipsView;
    /**
     * Kept so setErrorViewClickable can tell whether a listener exists.
     */
    private OnClickListener errorClickListener;
    /**
     * True by default, so setting a listener alone makes the error view tappable.
     */
    private boolean errorClickable = true;

    public TornerenLoadingLayout(Context context) {
        this(context, null);
    }

    public TornerenLoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated into this layout, so the error and loading views below are its children.
        LayoutInflater.from(context).inflate(R.layout.widget_loading_layout, this, true);
        loadingView = findViewById(R.id.loading_progress_layout);
        errorView = findViewById(R.id.layout_empty);
        errorTipsView = (TextView) findViewById(R.id.error_tips_tv);
    }

    public void showLoading() {
        // The layout is made visible too, in case the caller hid it after content loaded.
        setVisibility(VISIBLE);
        errorView.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
    }

    public boolean isInLoadingState() {
        return loadingView.getVisibility() == VISIBLE;
    }

    public void showError() {
        setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);
        errorView.setVisibility(VISIBLE);
    }

    public void showError(OnClickListener listener) {
        // The listener is set before showing, so the error view is tappable from its first frame.
        setErrorViewClickListener(listener);
        showError();
    }

    public void setErrorViewClickListener(OnClickListener listener) {
        errorClickListener = listener;
        errorView.setOnClickListener(listener);
        // View.setOnClickListener makes a view clickable by itself, so clickability is set
        // afterwards; a null listener or errorClickable false leaves the view untappable.
        errorView.setClickable(errorClickable && listener != null);
    }

    public void setErrorViewClickable(boolean clickable) {
        errorClickable = clickable;
        // With no listener the view stays untappable even when clickable is true.
        errorView.setClickable(clickable && errorClickListener != null);
    }

    public void setErrorTipsResource(int resId) {
        errorTipsView.setText(resId);
    }

    /** The error view's picture; -1 shows none. */
    public void setErrorImageResource(int resId) {
        // The image is looked up on each call; -1 hides it, any other value is loaded and shown.
        ImageView imageView = (ImageView) findViewById(R.id.error_image_iv);
        if (resId == -1) {
            imageView.setVisibility(GONE);
        } else {
            imageView.setImageResource(resId);
            imageView.setVisibility(VISIBLE);
        }
    }
}
