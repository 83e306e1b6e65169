package com.torneren.V3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.torneren.V3.R;

/**
 * The live-view tips, shown once per app run; "don't show again" keeps them away for good.
 */
public class TipsWithCheckDialog extends Dialog implements View.OnClickListener {

    /** Set once the tips were shown and closed in this run of the app. */
    public static boolean dontShowAgain;

    private final CheckBox checkBox;

    public TipsWithCheckDialog(Context context) {
        super(context, R.style.TornerenDialog);
        setContentView(R.layout.dialog_tips_with_check);
        checkBox = (CheckBox) findViewById(R.id.dialog_check_box);
        findViewById(R.id.dialog_button_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dontShowAgain = true;
        dismiss();
    }
}
