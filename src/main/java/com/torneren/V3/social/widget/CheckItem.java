/*
 * A clickable row text that keeps its checked state as the view's selected state. That state also
 * reaches the social_check_state drawable shown at its right, and setCheck only changes selection.
 */
package com.torneren.V3.social.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.torneren.V3.R;

/**
 * A choice row: its text (android:text) and a check mark at the right that shows the checked state.
 */
public class CheckItem extends TextView {

    public CheckItem(Context context) {
        this(context, null);
    }

    public CheckItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        // The zeros leave the left, top and bottom without a drawable.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.social_check_state, 0);
    }

    public void setCheck(boolean check) {
        setSelected(check);
    }
}
