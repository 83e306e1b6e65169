/*
 * A settings row that builds itself: horizontal, vertically centred, with default padding and
 * height, then inflates its title, value and arrow views. XML gives the title and whether the
 * arrow shows; code sets and reads the value text, and clicks go to the row as a whole.
 */
package com.torneren.V3.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneren.V3.R;

/** A settings row: title on the left, value and an arrow on the right; the row is clickable. */
public class TornerenSettingItemView extends LinearLayout {

    private TextView valueView;

    public TornerenSettingItemView(Context context) {
        this(context, null);
    }

    public TornerenSettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 16dp in pixels, for example 32 at density 2.0, truncated to an int.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        // Default padding is applied only when neither side padding was set in XML; top and bottom
        // padding become 0.
        if (getPaddingLeft() == 0 && getPaddingRight() == 0) {
            setPadding(padding, 0, padding, 0);
        }
        // 52dp minimum height, 104 pixels at density 2.0.
        setMinimumHeight((int) (52 * getResources().getDisplayMetrics().density));
        // Inflated after orientation and gravity are set, so the children line up horizontally and
        // centred.
        LayoutInflater.from(context).inflate(R.layout.widget_setting_item, this, true);
        TextView titleView = (TextView) findViewById(R.id.setting_item_title);
        valueView = (TextView) findViewById(R.id.setting_item_value);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TornerenSettingItemView);
            // A missing title attribute gives null, which shows as an empty title.
            titleView.setText(a.getText(R.styleable.TornerenSettingItemView_settingTitle));
            // The arrow stays unless settingShowArrow is false.
            if (!a.getBoolean(R.styleable.TornerenSettingItemView_settingShowArrow, true)) {
                findViewById(R.id.setting_item_arrow).setVisibility(GONE);
            }
            a.recycle();
        }
    }

    public void setSettingItemValue(String value) {
        valueView.setText(value);
    }

    public void setSettingItemValue(int resId) {
        valueView.setText(resId);
    }

    public String getSettingItemValue() {
        // Returns the shown text as a String, and an empty string when no value was set.
        return valueView.getText().toString();
    }

    /** Taps on the row reach the listener as a click on this view (its own id). */
    public void setOnItemClickListener(OnClickListener listener) {
        // Sets the listener on the row itself, which also makes the row clickable.
        setOnClickListener(listener);
    }
}
