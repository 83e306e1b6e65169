/*
 * Builds the shared title bar by inflating a fixed layout into itself and keeping references to
 * its parts. XML attributes set the initial title, texts and images; later setters switch each
 * side between its text and image buttons. Listeners are shared across the views of a side, so a
 * handler tells them apart by view id.
 */
package com.torneren.V3.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torneren.V3.R;

/**
 * The title bar every screen puts at its top (id head_view in the layouts).
 * Left: the image button head_left_button (back by default), a second image button
 * head_left_button_2 and the text button head_left_tv. Centre: the title head_title_tv with a
 * loading spinner. Right: the text button head_right_tv and the image button head_right_button.
 * Clicks reach the listeners with those ids.
 */
public class TornerenHeadView extends RelativeLayout {

    /**
     * Each side has a container (leftLayout, rightLayout) whose visibility hides the whole side
     * regardless of the buttons inside.
     */
    private View leftLayout;
    private ImageView leftButton;
    private ImageView leftButton2;
    private TextView leftTv;
    private TextView titleTv;
    private ProgressBar loadingView;
    private View rightLayout;
    private TextView rightTv;
    private ImageView rightButton;

    public TornerenHeadView(Context context) {
        this(context, null);
    }

    public TornerenHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the layout's views become children of this bar and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.widget_head_view, this, true);
        leftLayout = findViewById(R.id.head_left_layout);
        leftButton = (ImageView) findViewById(R.id.head_left_button);
        leftButton2 = (ImageView) findViewById(R.id.head_left_button_2);
        leftTv = (TextView) findViewById(R.id.head_left_tv);
        titleTv = (TextView) findViewById(R.id.head_title_tv);
        loadingView = (ProgressBar) findViewById(R.id.head_loading_view);
        rightLayout = findViewById(R.id.head_right_layout);
        rightTv = (TextView) findViewById(R.id.head_right_tv);
        rightButton = (ImageView) findViewById(R.id.head_right_button);
        // A background given in XML is kept; the default colour is applied only when none was set.
        if (getBackground() == null) {
            setBackgroundResource(R.color.ui_head_bg);
        }
        // 48dp in pixels: at density 2.0 this is 96 pixels; the cast truncates any fraction.
        setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));

        // Without XML attributes the bar keeps the inflated layout's defaults.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TornerenHeadView);
            CharSequence title = a.getText(R.styleable.TornerenHeadView_headTitle);
            if (title != null) {
                titleTv.setText(title);
            }
            CharSequence leftText = a.getText(R.styleable.TornerenHeadView_headLeftText);
            if (leftText != null) {
                setLeftStr(leftText);
            }
            CharSequence rightText = a.getText(R.styleable.TornerenHeadView_headRightText);
            if (rightText != null) {
                // toString drops any styling in the right text, unlike the left text, which keeps
                // the CharSequence.
                setRightStr(rightText.toString());
            }
            Drawable leftImage = a.getDrawable(R.styleable.TornerenHeadView_headLeftImage);
            if (leftImage != null) {
                leftButton.setImageDrawable(leftImage);
            }
            Drawable leftImage2 = a.getDrawable(R.styleable.TornerenHeadView_headLeftImage2);
            // The second left button and the right button are made visible only when an image is
            // given for them.
            if (leftImage2 != null) {
                leftButton2.setImageDrawable(leftImage2);
                leftButton2.setVisibility(VISIBLE);
            }
            Drawable rightImage = a.getDrawable(R.styleable.TornerenHeadView_headRightImage);
            if (rightImage != null) {
                rightButton.setImageDrawable(rightImage);
                rightButton.setVisibility(VISIBLE);
            }
            // The back button shows unless headShowBack is set to false.
            if (!a.getBoolean(R.styleable.TornerenHeadView_headShowBack, true)) {
                leftButton.setVisibility(GONE);
            }
            // Recycling returns the TypedArray to the system; no attribute may be read after this.
            a.recycle();
        }
    }

    /** The live-view style: a text button on the left (ADAS), the settings button on the right. */
    public void initStyle() {
        // Hides the back button and right text and shows the left text and a right image button;
        // any left text still has to be set separately.
        leftButton.setVisibility(GONE);
        leftTv.setVisibility(VISIBLE);
        rightTv.setVisibility(GONE);
        rightButton.setImageResource(R.drawable.ui_ic_more);
        rightButton.setVisibility(VISIBLE);
    }

    public void setLeftClickListener(OnClickListener listener) {
        // One listener on all three left views, so it must check the clicked view's id.
        leftButton.setOnClickListener(listener);
        leftButton2.setOnClickListener(listener);
        leftTv.setOnClickListener(listener);
    }

    public void setRightClickListener(OnClickListener listener) {
        rightTv.setOnClickListener(listener);
        rightButton.setOnClickListener(listener);
    }

    public void setCenterClickListener(OnClickListener listener) {
        titleTv.setOnClickListener(listener);
    }

    /** One listener for the whole bar: left, title and right. */
    public void setTitleClickListener(OnClickListener listener) {
        // Installs the listener on all seven clickable views; a later side setter replaces it for
        // that side only.
        setLeftClickListener(listener);
        setCenterClickListener(listener);
        setRightClickListener(listener);
    }

    public void setCenterStr(String text) {
        titleTv.setText(text);
    }

    public void setCenterStr(int resId) {
        titleTv.setText(resId);
    }

    /** An image right of the title (0: none). */
    public void setCenterTextDrawableRight(int resId) {
        // The drawable goes in the end slot only; passing 0 removes any image there.
        titleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
    }

    /** While a request runs the title shows a spinner and takes no clicks. */
    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? VISIBLE : GONE);
        // A disabled title ignores clicks, so a centre listener cannot start a second request
        // mid-load.
        titleTv.setEnabled(!loading);
    }

    /** The left side shows this text instead of its image button. */
    public void setLeftStr(int resId) {
        setLeftStr(getResources().getText(resId));
    }

    private void setLeftStr(CharSequence text) {
        // Text and back button are exclusive here: the text is shown and the image button hidden.
        leftTv.setText(text);
        leftTv.setVisibility(VISIBLE);
        leftButton.setVisibility(GONE);
    }

    public void setLeftTextViewBg(int resId) {
        leftTv.setBackgroundResource(resId);
    }

    /** Shows (or hides) the left image button; shown, it replaces the left text. */
    public void setLeftImageViewVisiable(boolean visible) {
        // Showing the image also makes the left container visible and hides the left text, so the
        // image is not hidden by either.
        if (visible) {
            leftLayout.setVisibility(VISIBLE);
            leftTv.setVisibility(GONE);
        }
        // Hiding only hides the image; left text hidden earlier does not come back.
        leftButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setLeftImageLevel(int level) {
        leftButton.setImageLevel(level);
    }

    /** Visibility of the whole left side. */
    public void setLeftDetialVisible(int visibility) {
        leftLayout.setVisibility(visibility);
    }

    /** Visibility of the whole right side. */
    public void setRightDetialVisible(int visibility) {
        rightLayout.setVisibility(visibility);
    }

    /** The right side shows this text (and comes back if it was hidden). */
    public void setRightStr(String text) {
        // Also restores the right container in case setRightDetialVisible hid it.
        rightTv.setText(text);
        rightTv.setVisibility(VISIBLE);
        rightLayout.setVisibility(VISIBLE);
    }

    public void setRightStr(int resId) {
        setRightStr(getResources().getString(resId));
    }

    public void setRightTextTag(int tag) {
        // The int is stored boxed as an Integer, so readers must cast getTag() to Integer.
        rightTv.setTag(tag);
    }

    public void setRightImageResoure(int resId) {
        // The right image button is made visible whenever its image is set.
        rightButton.setImageResource(resId);
        rightButton.setVisibility(VISIBLE);
    }
}
