/*
 * Builds a non-dimming guide dialog in the constructor, anchored at the bottom across the full
 * width. setLandscape re-anchors the already built window, so it is called after construction when
 * the video is landscape. Both the close button and a touch outside dismiss the guide.
 */
package com.torneren.V3.recorder;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torneren.V3.R;
import com.torneren.V3.util.ScreenUtils;

/**
 * The ADAS calibration guide shown while the base line lies over the video: how to aim the
 * dashcam. It leaves the video undimmed; at the bottom in portrait, at the side in landscape.
 */
public class RecorderAdasDialog extends Dialog {

    public RecorderAdasDialog(Context context) {
        super(context, R.style.RecorderOptDialog);
        setContentView(R.layout.dialog_recorder_adas);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.adas_guide_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Window window = getWindow();
        if (window != null) {
            // Without this flag the dialog theme could darken the video the user is aiming by.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Places the guide at the right side, a third of the screen wide, for the landscape video. */
    public void setLandscape(Context context) {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // The long side keeps the width right in either orientation. For example, a 1920 px
            // long side gives a 640 px wide guide.
            window.setLayout(ScreenUtils.getScreenLongSide(context) / 3, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
