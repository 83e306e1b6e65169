/*
 * Dialog with a spinner layout and a message from a string resource. It sets no click listeners,
 * so closing it is left to the caller.
 */
package com.torneren.V3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.torneren.V3.R;

/** A spinner with a message while an operation the user confirmed runs. */
public class ConfirmLoadingDialog extends Dialog {

    private final TextView messageView;

    public ConfirmLoadingDialog(Context context) {
        super(context, R.style.TornerenDialog);
        setContentView(R.layout.dialog_confirm_loading);
        messageView = (TextView) findViewById(R.id.dialog_message);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }
}
