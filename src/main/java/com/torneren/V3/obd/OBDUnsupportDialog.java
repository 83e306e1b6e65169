/*
 * A small dialog whose message and cancel-button visibility can be set before or after it is
 * shown. Both settings live in fields, and apply pushes them to the views. Both buttons dismiss
 * the dialog; after setCloseable(false), OK also finishes the owning Activity.
 */
package com.torneren.V3.obd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torneren.V3.R;

/**
 * Tells that the dashcam has no OBD data (no OBD adapter fitted, or it sends nothing). "OK" closes
 * it; not closeable, it closes the screen under it too (back included).
 */
public class OBDUnsupportDialog extends Dialog implements View.OnClickListener {
    private int messageRes = R.string.obd_check_not_support_tips;
    private boolean cancelVisible = true;
    private boolean closeable = true;
    /**
     * The context given to the constructor; onClick finishes it only when it is an Activity.
     */
    private final Context owner;

    public OBDUnsupportDialog(Context context) {
        super(context);
        owner = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_obd_unsupport);
        findViewById(R.id.obd_unsupport_ok).setOnClickListener(this);
        findViewById(R.id.obd_unsupport_cancel).setOnClickListener(this);
        // Applies values set before the first show, because the setters could not reach the views
        // then.
        apply();
    }

    public void setMessage(int resId) {
        messageRes = resId;
        apply();
    }

    public void setCancelVisible(boolean visible) {
        cancelVisible = visible;
        apply();
    }

    /** false: the dialog can't be dismissed by back or outside taps; OK then closes the screen. */
    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
        // This changes only back, outside taps and the OK action. The cancel button stays visible
        // unless setCancelVisible(false) hides it.
        setCancelable(closeable);
        setCanceledOnTouchOutside(closeable);
    }

    private void apply() {
        TextView message = (TextView) findViewById(R.id.obd_unsupport_message);
        // The message view is null until onCreate sets the layout, so a setter called earlier only
        // stores its value.
        if (message != null) {
            message.setText(messageRes);
            findViewById(R.id.obd_unsupport_cancel).setVisibility(cancelVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // Cancel only dismisses, even when the dialog is not closeable.
        if (v.getId() == R.id.obd_unsupport_ok && !closeable && owner instanceof Activity) {
            ((Activity) owner).finish();
        }
    }
}
