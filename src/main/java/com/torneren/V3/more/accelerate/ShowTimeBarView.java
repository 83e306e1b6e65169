/*
 * Paints a date line and three equal colored segments, one per speed range, each labelled with its
 * range and a time string. setValues stores the strings, updates the content description and
 * redraws. setDrawBg toggles the light fill behind everything.
 */
package com.torneren.V3.more.accelerate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The test's date over a bar of its three part times (0–30, 30–60 and 60–100 km/h).
 */
public class ShowTimeBarView extends View {

    private static final int[] COLORS = {Color.rgb(0x42, 0xA5, 0xF5), Color.rgb(0x66, 0xBB, 0x6A), Color.rgb(0xFF, 0xA7, 0x26)};
    private static final String[] RANGES = {"0-30", "30-60", "60-100"};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawBg = true;
    private String date = "";
    private String[] times = {"", "", ""};

    public ShowTimeBarView(Context context) {
        this(context, null);
    }

    public ShowTimeBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(13 * context.getResources().getDisplayMetrics().density);
        textPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
    }

    public void setDrawBg(boolean drawBg) {
        this.drawBg = drawBg;
        invalidate();
    }

    public void setValues(String date, String time1, String time2, String time3) {
        this.date = date == null ? "" : date;
        this.times = new String[]{time1, time2, time3};
        // The content description gives screen readers the same date and times that are otherwise
        // only drawn as pixels.
        setContentDescription(this.date + " " + time1 + " " + time2 + " " + time3);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawBg) {
            canvas.drawColor(Color.rgb(0xF5, 0xF5, 0xF5));
        }
        // All vertical positions are multiples of line. With 13dp text at density 2 (26px), line
        // is 39px, the bars span 58.5 to 85.8px and the labels sit on baseline 124.8px.
        float line = textPaint.getTextSize() * 1.5f;
        canvas.drawText(date, 0, line, textPaint);
        float cell = getWidth() / 3f;
        for (int i = 0; i < 3; i++) {
            paint.setColor(COLORS[i]);
            // Each segment is a third of the width and ends 2px early, leaving a gap between the
            // colors.
            canvas.drawRect(i * cell, line * 1.5f, (i + 1) * cell - 2, line * 2.2f, paint);
            canvas.drawText(RANGES[i] + "  " + times[i], i * cell, line * 3.2f, textPaint);
        }
    }
}
