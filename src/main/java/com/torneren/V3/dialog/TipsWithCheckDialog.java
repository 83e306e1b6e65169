/*
 * Live-view tips dialog whose dismiss override records both kinds of suppression, so every close
 * that goes through dismiss counts, not only the button.
 */
package com.torneren.V3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.torneren.V3.DeviceSettings;
import com.torneren.V3.R;

/**
 * The live-view tips. Once closed they stay away for this run of the app; with "don't show
 * again" ticked they stay away for good (DeviceSettings.isTipsDismissed).
 */
public class TipsWithCheckDialog extends Dialog implements View.OnClickListener {

    /** Set once the tips were closed in this run of the app. */
    public static boolean dontShowAgain;

    private final CheckBox checkBox;

    public TipsWithCheckDialog(Context context) {
        super(context, R.style.TornerenDialog);
        setContentView(R.layout.dialog_tips_with_check);
        checkBox = (CheckBox) findViewById(R.id.dialog_check_box);
        // Only the confirm button is wired; it just dismisses and leaves the bookkeeping to
        // dismiss.
        findViewById(R.id.dialog_button_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void dismiss() {
        // The static flag outlives this dialog but not the process.
        dontShowAgain = true;
        if (checkBox.isChecked()) {
            // Only a ticked box makes the suppression permanent.
            DeviceSettings.setTipsDismissed(getContext());
        }
        super.dismiss();
    }
}
