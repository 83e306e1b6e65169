/*
 * A centered row with a spinner and a tip, inflated from widget_list_load_footer. Every show
 * method goes through show(), which sets the loading flag and the spinner's visibility together,
 * so isLoading matches what is shown. hideLoading clears both but leaves the text, for example
 * when a load ends without a new tip.
 */
package com.torneren.V3.social.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.util.ViewUtils;

/**
 * The footer at the end of a paged list: idle ("tap to load more"), loading (spinner and tip),
 * failed or at the end (a tip).
 */
public class ListLoadFooter extends LinearLayout {

    private final View progressView;
    private final TextView tipsView;
    /**
     * True only after showLoadingTip, until another show method or hideLoading runs.
     */
    private boolean loading;

    public ListLoadFooter(Context context) {
        this(context, null);
    }

    public ListLoadFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 14 dp turned into pixels for the screen's density.
        int padding = ViewUtils.dp2px(context, 14);
        setPadding(padding, padding, padding, padding);
        // These params apply when the footer is made in code; params given when it is added to a
        // parent replace them.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // attachToRoot is true, so the inflated views become this footer's children and
        // findViewById can reach them.
        LayoutInflater.from(context).inflate(R.layout.widget_list_load_footer, this, true);
        progressView = findViewById(R.id.footer_progress);
        tipsView = (TextView) findViewById(R.id.footer_tips_tv);
    }

    public boolean isLoading() {
        return loading;
    }

    /** Ready to load the next page. */
    public void showIdle() {
        show(false, getResources().getText(R.string.ui_footer_load_more));
    }

    public void showLoadingTip(int resId) {
        show(true, getResources().getText(resId));
    }

    public void showErrorTip(int resId) {
        show(false, getResources().getText(resId));
    }

    /**
     * Same as showErrorTip; both hide the spinner and clear the loading flag.
     */
    public void showEndTip(int resId) {
        show(false, getResources().getText(resId));
    }

    /** Ends the loading state, keeping the tip shown. */
    public void hideLoading() {
        loading = false;
        progressView.setVisibility(GONE);
    }

    private void show(boolean loading, CharSequence tip) {
        this.loading = loading;
        progressView.setVisibility(loading ? VISIBLE : GONE);
        tipsView.setText(tip);
    }
}
