/*
 * STAND-IN for AChartEngine's XYSeriesRenderer (org.achartengine, not served): the colour and line
 * width of one series.
 */
package org.achartengine.renderer;

public class XYSeriesRenderer {
    private int color = 0xFF0000FF;
    private float lineWidth = 1;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
