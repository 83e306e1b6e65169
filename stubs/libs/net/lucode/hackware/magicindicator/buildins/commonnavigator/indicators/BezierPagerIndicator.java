/*
 * Stand-in for MagicIndicator's BezierPagerIndicator: a plain filled dot under the selected title
 * (yOffset below the top of the strip), in the first colour given.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

import java.util.ArrayList;
import java.util.List;

public class BezierPagerIndicator extends View implements IPagerIndicator {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private List<Rect> titleBounds = new ArrayList<>();
    private float yOffset;
    private int position = -1;

    public BezierPagerIndicator(Context context) {
        super(context);
        radius = UIUtil.dip2px(context, 3);
        paint.setColor(Color.WHITE);
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
        invalidate();
    }

    /**
     * Uses only the first colour. The library blends between the given colours from page to page
     * as the pager scrolls.
     */
    public void setColors(Integer... colors) {
        if (colors != null && colors.length > 0) {
            paint.setColor(colors[0]);
            invalidate();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        this.position = position;
        invalidate();
    }

    @Override
    public void onPositionDataProvide(List<Rect> titleBounds) {
        this.titleBounds = titleBounds;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (position < 0 || position >= titleBounds.size()) {
            return;
        }
        Rect bounds = titleBounds.get(position);
        float y = Math.min(yOffset, getHeight() - radius);
        canvas.drawCircle(bounds.centerX(), y, radius, paint);
    }
}
