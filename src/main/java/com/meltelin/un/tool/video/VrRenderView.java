/*
 * Shows frames as an ImageView whose layout the VR controls change. changeVRMode cycles the scale
 * type through MODES, and stereoMonoSwitch toggles a custom onDraw that paints the drawable twice
 * side by side. gyroTouchSwitch only flips a flag that callers read back. The view keeps no frame
 * of its own; the helper sets the bitmap.
 */
package com.meltelin.un.tool.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * The frame view of the VR (360) preview: a plain view that shows the device's frames. Its VR
 * controls change how a frame is laid out: three display modes (whole frame, cropped to fill,
 * stretched), stereo (the frame twice, side by side) or mono, and gyroscope or touch navigation
 * (kept as a state; a plain frame has nothing to turn).
 */
public class VrRenderView extends ImageView {
    /**
     * Indexed by vrMode: 0 whole frame, 1 cropped to fill, 2 stretched.
     */
    private static final ScaleType[] MODES = {ScaleType.FIT_CENTER, ScaleType.CENTER_CROP, ScaleType.FIT_XY};

    private int vrMode = 0;
    private boolean stereo = false;
    private boolean touchMode = true;

    public VrRenderView(Context context) {
        super(context);
        setScaleType(MODES[vrMode]);
    }

    public void setRenderClickListener(OnClickListener listener) {
        setOnClickListener(listener);
        // Clickable only while a listener is set, so clearing the listener also stops the view
        // taking clicks.
        setClickable(listener != null);
    }

    /**
     * Goes to the next display mode.
     *
     * @return the new mode (0 to 2)
     */
    public int changeVRMode() {
        // Wraps around: from mode 2 it returns to 0, since 3 % 3 is 0.
        vrMode = (vrMode + 1) % MODES.length;
        setScaleType(MODES[vrMode]);
        return vrMode;
    }

    /**
     * Switches between gyroscope and touch navigation.
     *
     * @return true when touch navigation is now on
     */
    public boolean gyroTouchSwitch() {
        touchMode = !touchMode;
        return touchMode;
    }

    /**
     * Switches between stereo and mono.
     *
     * @return true when stereo is now on
     */
    public boolean stereoMonoSwitch() {
        stereo = !stereo;
        // Redraws so the switch shows at once.
        invalidate();
        return stereo;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (!stereo || drawable == null) {
            super.onDraw(canvas);
            return;
        }
        // In stereo the drawable is drawn straight into each half with no image matrix, so the
        // display mode does not apply; each copy is stretched to half the width and the full
        // height.
        Rect bounds = drawable.copyBounds();
        int half = getWidth() / 2;
        drawable.setBounds(0, 0, half, getHeight());
        drawable.draw(canvas);
        // Uses half * 2 rather than the width: with a width of 1081, half is 540, the copies cover
        // 0–540 and 540–1080, and the last column stays empty.
        drawable.setBounds(half, 0, half * 2, getHeight());
        drawable.draw(canvas);
        // Restores the bounds, so a later mono draw by super.onDraw finds them as before.
        drawable.setBounds(bounds);
    }
}
