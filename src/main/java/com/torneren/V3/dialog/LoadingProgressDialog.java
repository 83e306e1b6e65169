/*
 * Progress dialog whose bar and percentage label are always set together through setProgressValue,
 * which clamps to 0–100. The Cancel button keeps the visibility the layout gives it until
 * setOnCancelClickListener shows it. Tapping it closes the dialog and then calls the listener.
 */
package com.torneren.V3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torneren.V3.R;

/**
 * A message, a progress bar with its percentage, and a Cancel button (id dialog_button_cancel)
 * shown once a cancel listener is set. Cancel closes the dialog, then calls the listener.
 */
public class LoadingProgressDialog extends Dialog implements View.OnClickListener {

    private final TextView messageView;
    private final ProgressBar progressBar;
    private final TextView progressText;
    private final View cancelButton;
    private View.OnClickListener cancelListener;

    public LoadingProgressDialog(Context context) {
        super(context, R.style.TornerenDialog);
        setContentView(R.layout.dialog_loading_progress);
        messageView = (TextView) findViewById(R.id.dialog_message);
        progressBar = (ProgressBar) findViewById(R.id.dialog_progress_bar);
        progressText = (TextView) findViewById(R.id.dialog_progress_text);
        cancelButton = findViewById(R.id.dialog_button_cancel);
        cancelButton.setOnClickListener(this);
        // Starts the label at the same value as the bar, so it reads 0 before any progress
        // arrives.
        setProgressValue(0);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    /** Progress as a fraction, 0 to 1. */
    public void setProgress(float fraction) {
        // The fraction is scaled and truncated: 0.456 gives 45, 1.2 gives 120, which clamps to
        // 100, and -0.1 gives 0.
        setProgressValue((int) (fraction * 100));
    }

    /** Progress in percent, 0 to 100. */
    public void setProgressValue(int percent) {
        int value = Math.max(0, Math.min(100, percent));
        progressBar.setProgress(value);
        progressText.setText(getContext().getString(R.string.ui_progress_percent, value));
    }

    public int getProgressValue() {
        // Returns the clamped value last shown, not the raw input.
        return progressBar.getProgress();
    }

    public void setCancelVisibility(int visibility) {
        cancelButton.setVisibility(visibility);
        // The divider follows the button, so no separator is left standing alone.
        findViewById(R.id.dialog_button_divider).setVisibility(visibility);
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        cancelListener = listener;
        setCancelVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Closes first, then calls the listener, in the same order as ConfirmDialog.
        dismiss();
        if (cancelListener != null) {
            cancelListener.onClick(v);
        }
    }
}
