/*
 * A spinner dialog in the TornerenDialog style. A tap outside does not close it, so the caller
 * closes it with dismiss.
 */
package com.torneren.V3.social.widget;

import android.app.Dialog;
import android.content.Context;

import com.torneren.V3.R;

/** A spinner over the screen while a request runs. */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.TornerenDialog);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
    }
}
