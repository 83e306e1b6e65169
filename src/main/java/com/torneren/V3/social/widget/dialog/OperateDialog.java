/*
 * A bottom sheet inflated from dialog_operate in the TornerenBottomDialog style. setOperateTexts
 * fills the first two items. setOperateClickListener gives one listener to the first, second and
 * cancel items, which it tells apart by view id. setThirdOperate shows the third item and its
 * divider with a listener of their own. No tap here closes the dialog, so the listeners must call
 * dismiss.
 */
package com.torneren.V3.social.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.torneren.V3.R;

/**
 * A sheet of actions at the bottom of the screen: operate_first, operate_second, an optional
 * operate_third and operate_cancel. Taps reach the caller's listener with those ids.
 */
public class OperateDialog extends Dialog {

    private final TextView firstView;
    private final TextView secondView;
    private final TextView thirdView;

    public OperateDialog(Context context) {
        super(context, R.style.TornerenBottomDialog);
        setContentView(R.layout.dialog_operate);
        Window window = getWindow();
        if (window != null) {
            // Puts the sheet at the bottom of the screen, full width and as tall as its items.
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        firstView = (TextView) findViewById(R.id.operate_first);
        secondView = (TextView) findViewById(R.id.operate_second);
        thirdView = (TextView) findViewById(R.id.operate_third);
    }

    public void setOperateTexts(String first, String second) {
        firstView.setText(first);
        secondView.setText(second);
    }

    /** The listener of the first, second and cancel items. */
    public void setOperateClickListener(View.OnClickListener listener) {
        firstView.setOnClickListener(listener);
        secondView.setOnClickListener(listener);
        findViewById(R.id.operate_cancel).setOnClickListener(listener);
    }

    /** Shows the third item with this text and listener. */
    public void setThirdOperate(int resId, View.OnClickListener listener) {
        // resId is a string resource, unlike the String texts of the first two items.
        thirdView.setText(resId);
        thirdView.setOnClickListener(listener);
        thirdView.setVisibility(View.VISIBLE);
        // The divider is shown together with the third item; nothing else here makes either
        // visible.
        findViewById(R.id.operate_third_divider).setVisibility(View.VISIBLE);
    }
}
