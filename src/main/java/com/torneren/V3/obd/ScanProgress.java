/*
 * A custom view for a scan animation. startScan runs an endless value animator whose updates set
 * the sweep angle and redraw. stopScan cancels it. onDraw paints two rings and a translucent wedge
 * at the current angle, and detaching from the window stops the animator.
 */
package com.torneren.V3.obd;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The checking screen's scan animation: a ring with a sweep turning round while the scan runs.
 */
public class ScanProgress extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null while not scanning; each start builds a new animator.
     */
    private ValueAnimator animator;
    private float angle;

    public ScanProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);
        ringPaint.setColor(Color.argb(0x80, 0x2B, 0xA6, 0xFB));
        sweepPaint.setColor(Color.argb(0x60, 0x2B, 0xA6, 0xFB));
    }

    public void startScan() {
        // A second start while running keeps the current animator, so the sweep never speeds up.
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 360f);
        // One full turn every 1.5 seconds at constant speed, repeated until it is cancelled.
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopScan() {
        if (animator != null) {
            animator.cancel();
            // The animator is dropped so the next startScan builds a fresh one. angle keeps its
            // last value, so the wedge stays drawn where it stopped.
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this, the infinite animator would keep invalidating a view that is no longer
        // shown.
        stopScan();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, radius, ringPaint);
        canvas.drawCircle(cx, cy, radius * 0.6f, ringPaint);
        // The wedge is 60 degrees wide and filled to the centre. Angle 0 starts at the right and
        // grows clockwise, as Canvas measures arcs.
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, angle, 60, true, sweepPaint);
    }
}
