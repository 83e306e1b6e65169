/*
 * Two-button confirmation dialog that routes both buttons through its own onClick, which closes
 * the dialog first and then calls the confirm or the cancel listener. Both listeners are optional
 * and can be set at any time before the tap.
 */
package com.torneren.V3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torneren.V3.R;

/**
 * A message with Cancel and OK (ids dialog_button_cancel, dialog_button_confirm). Either button
 * closes the dialog, then calls its listener with the button.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private final TextView messageView;
    private final View cancelButton;
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    public ConfirmDialog(Context context) {
        super(context, R.style.TornerenDialog);
        setContentView(R.layout.dialog_confirm);
        messageView = (TextView) findViewById(R.id.dialog_message);
        cancelButton = findViewById(R.id.dialog_button_cancel);
        // The dialog itself listens to both buttons, so the close-then-notify order is the same
        // for each.
        cancelButton.setOnClickListener(this);
        findViewById(R.id.dialog_button_confirm).setOnClickListener(this);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setOnConfirmClickListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    /** Leaves OK alone: the dialog can only be acknowledged. */
    public void hideCancelButton() {
        cancelButton.setVisibility(View.GONE);
        // The divider is hidden too, so the lone OK button has no separator beside it.
        findViewById(R.id.dialog_button_divider).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Dismissing first lets a listener open another dialog or screen without this one still
        // showing.
        dismiss();
        // Any view other than the confirm button counts as cancel.
        View.OnClickListener listener = v.getId() == R.id.dialog_button_confirm
                ? confirmListener : cancelListener;
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
