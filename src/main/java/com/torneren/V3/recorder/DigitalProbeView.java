/*
 * Draws a round gauge from two values, the scale maximum and the current progress, each time
 * onDraw runs. The setters only store a value and call invalidate, so the next frame picks it up.
 * The arc's square is worked out again from the view's current size on every draw, so a resize
 * needs no extra handling. One shared RectF is reused across draws.
 */
package com.torneren.V3.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round gauge: a 270 degree scale, the part up to the current value filled, and the value as a
 * number in the middle. The recorder uses one for the vehicle speed and one for the engine rpm.
 */
public class DigitalProbeView extends View {

    /**
     * Canvas angles start at the right and grow clockwise, so 135 begins at the lower left. The
     * 270 sweep ends at 405, which is 45, the lower right. That leaves a 90 degree gap at the
     * bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    /** Until a maximum is set the scale suits an engine speed in rpm. */
    private int maxProgress = 8000;
    /**
     * Stored as given; only the arc's fill ratio is clamped, in onDraw.
     */
    private float progress;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public DigitalProbeView(Context context) {
        this(context, null);
    }

    public DigitalProbeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels. At density 3 the 4 dp strokes are 12 px wide and the text is 48
        // px.
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setColor(0x66FFFFFF);
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setStrokeWidth(4 * density);
        valuePaint.setColor(0xFF4FC3F7);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
    }

    public void setMaxProgress(int max) {
        // A zero or negative maximum would make progress / maxProgress infinite or sign-flipped,
        // so it is replaced by 1.
        this.maxProgress = max > 0 ? max : 1;
        invalidate();
    }

    /** The value shown; values outside 0..max fill the scale to its end but show as given. */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke straddles the arc's path, so the square is shrunk by one stroke width to keep
        // the outer half inside the view.
        float inset = trackPaint.getStrokeWidth();
        // The gauge is a centred square. For example, a 200x300 view with an 8 px stroke gives
        // size 184, left 8 and top 58.
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        if (size <= 0) return;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        arcRect.set(left, top, left + size, top + size);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        // The ratio is clamped to 0..1. Progress 9000 on max 8000 gives 1.125, which draws a full
        // arc; negative progress draws no fill.
        float ratio = Math.max(0f, Math.min(1f, progress / maxProgress));
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * ratio, false, valuePaint);
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline until the text's vertical middle sits at the view's centre.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(String.valueOf(Math.round(progress)), getWidth() / 2f, baseline, textPaint);
    }
}
