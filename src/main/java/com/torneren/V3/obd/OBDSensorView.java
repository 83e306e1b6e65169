/*
 * Draws a G-ball from two acceleration values. setSensorValue stores them and requests a redraw,
 * and onDraw places the ball from the latest pair every time. The inner ring marks half of full
 * scale.
 */
package com.torneren.V3.obd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A G-ball: a ball inside a ring, moved from the centre by the lateral (x) and longitudinal (y)
 * acceleration in m/s²; the ring's edge stands for 1 g.
 */
public class OBDSensorView extends View {

    private static final float ONE_G = 9.8f;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float sensorX;
    private float sensorY;

    public OBDSensorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The ring is two density-independent pixels wide. onDraw takes this width off the radius
        // so the ring stays inside the view.
        ringPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        ringPaint.setColor(0xAAFFFFFF);
        ballPaint.setColor(Color.rgb(0x66, 0xBB, 0x6A));
    }

    public void setSensorValue(float x, float y) {
        sensorX = x;
        sensorY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f - ringPaint.getStrokeWidth();
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius, ringPaint);
        canvas.drawCircle(cx, cy, radius / 2f, ringPaint);
        float ball = radius / 6f;
        // Each axis is clamped to ±1 g and scaled to the travel left inside the ring. Example: a
        // 200 px view at density 2 gives radius 96, ball 16 and travel 80; x = 4.9 gives dx 40,
        // and x = 19.6 is clamped to 80.
        float dx = Math.max(-1, Math.min(1, sensorX / ONE_G)) * (radius - ball);
        float dy = Math.max(-1, Math.min(1, sensorY / ONE_G)) * (radius - ball);
        // Screen y grows downward, so a positive y moves the ball up.
        canvas.drawCircle(cx + dx, cy - dy, ball, ballPaint);
    }
}
