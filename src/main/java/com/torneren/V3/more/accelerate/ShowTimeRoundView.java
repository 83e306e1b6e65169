/*
 * Draws a single string centred inside an orange ring sized to the view's shorter side.
 * setTimeValue stores the text (null becomes empty), updates the content description and redraws.
 */
package com.torneren.V3.more.accelerate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A stopwatch dial: a ring with the time text in its middle.
 */
public class ShowTimeRoundView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String timeValue = "";

    public ShowTimeRoundView(Context context) {
        this(context, null);
    }

    public ShowTimeRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(8 * density);
        ringPaint.setColor(Color.rgb(0xFF, 0x98, 0x00));
        textPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(32 * density);
    }

    public void setTimeValue(String value) {
        timeValue = value == null ? "" : value;
        setContentDescription(timeValue);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The stroke straddles the circle's path, so subtracting a full stroke width leaves half a
        // stroke of margin: a 200px view with a 16px stroke gets radius 84.
        canvas.drawCircle(cx, cy, size / 2f - ringPaint.getStrokeWidth(), ringPaint);
        // ascent is negative, so subtracting the average of ascent and descent moves the baseline
        // down and centres the glyphs vertically on cy.
        canvas.drawText(timeValue, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
    }
}
