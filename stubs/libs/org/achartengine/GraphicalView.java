/*
 * STAND-IN for AChartEngine's GraphicalView (org.achartengine, not served): a plain view that
 * draws the series it is given as lines, each against its own Y scale (left axis: scale 0, right
 * axis: scale 1), with the axis titles and the ranges as labels.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Locale;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final float smoothness;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, float smoothness) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.smoothness = smoothness;
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    /**
     * Draws only a frame, the lines and one maximum label per axis. AChartEngine renders through
     * its chart classes, with grid, labels, legend and points, and supports zoom and pan.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(renderer.getBackgroundColor());
        float pad = textPaint.getTextSize() * 3;
        float left = pad, top = pad / 2, right = getWidth() - pad, bottom = getHeight() - pad;
        textPaint.setColor(renderer.getLabelsColor());
        linePaint.setColor(renderer.getLabelsColor());
        linePaint.setStrokeWidth(1);
        canvas.drawRect(left, top, right, bottom, linePaint);

        // Always fits the ranges to the data. AChartEngine uses the renderer's axis minimum and
        // maximum wherever they are set.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        int scales = Math.max(1, renderer.getScalesCount());
        double[] minY = new double[scales], maxY = new double[scales];
        for (int s = 0; s < scales; s++) {
            minY[s] = Double.MAX_VALUE;
            maxY[s] = -Double.MAX_VALUE;
        }
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            int s = Math.min(series.getScaleNumber(), scales - 1);
            for (int p = 0; p < series.getItemCount(); p++) {
                minX = Math.min(minX, series.getX(p));
                maxX = Math.max(maxX, series.getX(p));
                minY[s] = Math.min(minY[s], series.getY(p));
                maxY[s] = Math.max(maxY[s], series.getY(p));
            }
        }
        if (minX > maxX) {
            return;
        }
        if (maxX == minX) {
            maxX = minX + 1;
        }
        for (int s = 0; s < scales; s++) {
            if (maxY[s] <= minY[s]) {
                maxY[s] = minY[s] + 1;
            }
            String range = String.format(Locale.US, "%.1f", maxY[s]);
            canvas.drawText(renderer.getYTitle(s) + " " + range, s == 0 ? 0 : right, top + textPaint.getTextSize(), textPaint);
        }
        canvas.drawText(renderer.getXTitle() + " " + String.format(Locale.US, "%.1f", maxX),
                right - pad * 2, getHeight() - textPaint.getTextSize(), textPaint);

        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            if (i < renderer.getSeriesRendererCount()) {
                XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
                linePaint.setColor(seriesRenderer.getColor());
                linePaint.setStrokeWidth(seriesRenderer.getLineWidth());
            }
            int s = Math.min(series.getScaleNumber(), scales - 1);
            Path path = new Path();
            float lastX = 0, lastY = 0;
            for (int p = 0; p < series.getItemCount(); p++) {
                float x = (float) (left + (series.getX(p) - minX) / (maxX - minX) * (right - left));
                float y = (float) (bottom - (series.getY(p) - minY[s]) / (maxY[s] - minY[s]) * (bottom - top));
                if (p == 0) {
                    path.moveTo(x, y);
                } else {
                    float c = (x - lastX) * smoothness;
                    path.cubicTo(lastX + c, lastY, x - c, y, x, y);
                }
                lastX = x;
                lastY = y;
            }
            canvas.drawPath(path, linePaint);
        }
    }
}
