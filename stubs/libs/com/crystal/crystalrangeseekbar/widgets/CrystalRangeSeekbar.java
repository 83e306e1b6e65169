// Stand-in for crystalrangeseekbar (com.crystal), which is not served from a Maven repository:
// a plain range bar drawn as a track, the selected span and two thumbs. The thumbs are kept in
// percent of the bar (0-100); values run from the minimum to the maximum value. Dragging a thumb
// reports the values while it moves and once when it is let go; the thumbs stay at least the gap
// (in percent) apart. Values come as Long (DataType.LONG) or Float.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends View {

    public static final class DataType {
        public static final int LONG = 0;
        public static final int FLOAT = 2;
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int dataType = DataType.FLOAT;
    private float absoluteMinValue = 0;
    private float absoluteMaxValue = 100;
    private float minStartValue = 0;
    private float maxStartValue = 100;
    private float normalizedMinValue = 0;
    private float normalizedMaxValue = 100;
    private float gap = 0;
    private boolean draggingMin;
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        // No layout attributes are read here, so values, gap or colours set in XML have no effect,
        // unlike the library, which reads its own attribute set in the constructor.
        super(context, attrs);
    }

    public CrystalRangeSeekbar setMinValue(float value) {
        absoluteMinValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float value) {
        absoluteMaxValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStartValue = value;
        return this;
    }

    /** The least distance between the thumbs, in percent of the bar. */
    public CrystalRangeSeekbar setGap(float gap) {
        this.gap = Math.max(0, Math.min(100, gap));
        return this;
    }

    /** Puts the thumbs at the start values. */
    public void apply() {
        normalizedMinValue = toPercent(minStartValue);
        normalizedMaxValue = toPercent(maxStartValue);
        invalidate();
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
        if (listener != null) {
            listener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        finalValueListener = listener;
    }

    public Number getSelectedMinValue() {
        return format(valueOf(normalizedMinValue));
    }

    public Number getSelectedMaxValue() {
        return format(valueOf(normalizedMaxValue));
    }

    private float toPercent(float value) {
        float span = absoluteMaxValue - absoluteMinValue;
        if (span <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(100, (value - absoluteMinValue) * 100 / span));
    }

    private double valueOf(float percent) {
        return absoluteMinValue + percent / 100.0 * (absoluteMaxValue - absoluteMinValue);
    }

    private Number format(double value) {
        // Every type other than LONG gives a Float in this stub, while the library also has
        // further types such as DOUBLE and INTEGER.
        return dataType == DataType.LONG ? (Number) Math.round(value) : (Number) (float) value;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() <= getPaddingLeft() + getPaddingRight()) {
            return false;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float percent = Math.max(0, Math.min(100, (event.getX() - getPaddingLeft()) * 100 / width));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                draggingMin = Math.abs(percent - normalizedMinValue) <= Math.abs(percent - normalizedMaxValue);
                return true;
            case MotionEvent.ACTION_MOVE:
                move(percent);
                return true;
            case MotionEvent.ACTION_UP:
                move(percent);
                if (finalValueListener != null) {
                    finalValueListener.finalValue(getSelectedMinValue(), getSelectedMaxValue());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void move(float percent) {
        if (draggingMin) {
            normalizedMinValue = Math.max(0, Math.min(percent, normalizedMaxValue - gap));
        } else {
            normalizedMaxValue = Math.min(100, Math.max(percent, normalizedMinValue + gap));
        }
        invalidate();
        if (changeListener != null) {
            changeListener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (36 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float cy = getHeight() / 2f;
        float radius = getHeight() / 4f;
        float minX = left + width * normalizedMinValue / 100;
        float maxX = left + width * normalizedMaxValue / 100;
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(left, cy - 3, left + width, cy + 3, paint);
        paint.setColor(Color.rgb(30, 136, 229));
        canvas.drawRect(minX, cy - 3, maxX, cy + 3, paint);
        canvas.drawCircle(minX, cy, radius, paint);
        canvas.drawCircle(maxX, cy, radius, paint);
    }
}
