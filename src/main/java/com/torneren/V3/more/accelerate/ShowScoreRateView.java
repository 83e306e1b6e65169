/*
 * Draws a list of ScoreRate entries as rows. setScoreRate copies the entries and asks for both
 * layout and redraw. onMeasure sizes the height to one fixed row per entry, and onDraw paints each
 * name in the left third with a bar filling part of the remaining width.
 */
package com.torneren.V3.more.accelerate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torneren.V3.more.accelerate.util.AccelerateDetailParseUtil.ScoreRate;

import java.util.ArrayList;
import java.util.List;

/**
 * A comparison as horizontal bars: one per entry, its label and its share in percent.
 */
public class ShowScoreRateView extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ScoreRate> rates = new ArrayList<>();
    private final float rowHeight;

    public ShowScoreRateView(Context context) {
        this(context, null);
    }

    public ShowScoreRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Rows are 28dp tall; at density 2 that is 56px, so three entries measure 168px high and
        // an empty list measures 0.
        rowHeight = 28 * density;
        barPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        textPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
        textPaint.setTextSize(12 * density);
    }

    public void setScoreRate(List<ScoreRate> list) {
        rates.clear();
        rates.addAll(list);
        // requestLayout is needed because the height depends on the entry count; invalidate alone
        // would keep the old size.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (rowHeight * rates.size()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float labelWidth = getWidth() / 3f;
        for (int i = 0; i < rates.size(); i++) {
            ScoreRate rate = rates.get(i);
            float top = i * rowHeight;
            canvas.drawText(rate.getName() == null ? "" : rate.getName(), 0, top + rowHeight * 0.65f, textPaint);
            // The rate is clamped to 0..100 and scales the space right of the label column: a
            // 300px view leaves 200px, so a rate of 50 gives a 100px bar.
            float width = (getWidth() - labelWidth) * Math.max(0, Math.min(100, rate.getRate())) / 100f;
            canvas.drawRect(labelWidth, top + rowHeight * 0.25f, labelWidth + width, top + rowHeight * 0.75f, barPaint);
        }
    }
}
