/*
 * Rebuilds its rows on every setOptions call and reports the tapped row's index with the code
 * stored by that call. Because the constructor sets bottom-right gravity, setOffset values count
 * inward from the right and bottom edges. setOptions, setOffset and the listener must be set
 * before show for the shown rows and position to match.
 */
package com.torneren.V3.sdv;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneren.V3.R;

/**
 * Pop-up list of the options of one shortcut setting. Tapping an option closes it and hands the
 * option index and the setting's command to the listener. It sits at the bottom right of the
 * screen, moved in by the offset (x from the right edge, y from the bottom edge).
 */
public class ShortcutSettingDialog extends Dialog implements View.OnClickListener {

    public interface OnShortcutChangeListener {
        void onShortcutValueChanged(int selected, int code);
    }

    private final TextView titleView;
    private final LinearLayout optionsLayout;
    private final View panel;
    /**
     * Optional; while it is null, a tap only closes the dialog.
     */
    private OnShortcutChangeListener listener;
    /**
     * The command from the last setOptions call, handed back unchanged with the chosen index.
     */
    private int code;

    public ShortcutSettingDialog(Context context) {
        super(context, R.style.ShortcutSettingDialog);
        setContentView(R.layout.dialog_shortcut_setting);
        // A tap outside closes the dialog without calling the listener.
        setCanceledOnTouchOutside(true);
        panel = findViewById(R.id.shortcut_panel);
        titleView = (TextView) findViewById(R.id.shortcut_title);
        optionsLayout = (LinearLayout) findViewById(R.id.shortcut_options);
        Window window = getWindow();
        if (window != null) {
            // With this gravity, WindowManager treats params.x and params.y as distances from the
            // right and bottom edges.
            window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        }
    }

    public void setOffset(int x, int y) {
        Window window = getWindow();
        if (window != null) {
            // The window's own attributes are changed and set back, which is what makes the new
            // offset take effect.
            WindowManager.LayoutParams params = window.getAttributes();
            params.x = x;
            params.y = y;
            window.setAttributes(params);
        }
    }

    public void setBackgroundRes(int resId) {
        panel.setBackgroundResource(resId);
    }

    public void setOnShortcutChangeListener(OnShortcutChangeListener listener) {
        this.listener = listener;
    }

    /**
     * @param titleRes title of the setting
     * @param options  option texts
     * @param code     the setting's command, handed back with the chosen index
     * @param selected index of the current option (highlighted)
     */
    public void setOptions(int titleRes, String[] options, int code, int selected) {
        this.code = code;
        titleView.setText(titleRes);
        // Old rows are cleared first, so reusing the dialog for another setting doesn't append to
        // the last list.
        optionsLayout.removeAllViews();
        // A null array leaves the new title with an empty list.
        if (options == null) {
            return;
        }
        int selectedColor = ContextCompat.getColor(getContext(), R.color.torneren_blue);
        for (int i = 0; i < options.length; i++) {
            TextView option = (TextView) getLayoutInflater().inflate(R.layout.item_shortcut_option, optionsLayout, false);
            option.setText(options[i]);
            // The tag holds the row index as an Integer, which onClick unboxes and reports.
            option.setTag(i);
            // Only the row equal to selected is blue; with three options and selected 2, the third
            // is blue. An out-of-range value like -1 highlights none.
            option.setTextColor(i == selected ? selectedColor : Color.WHITE);
            option.setOnClickListener(this);
            optionsLayout.addView(option);
        }
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before the listener runs, so it is closed whatever the listener does.
        dismiss();
        if (listener != null) {
            listener.onShortcutValueChanged((Integer) v.getTag(), code);
        }
    }
}
