/*
 * STAND-IN for AChartEngine's XYMultipleSeriesRenderer (org.achartengine, not served): the series
 * renderers (matched to the dataset's series by order), the number of Y scales, the axis titles
 * and the chart's colours.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final int scalesCount;
    private final List<XYSeriesRenderer> renderers = new ArrayList<>();
    private final String[] yTitles;
    private String xTitle = "";
    private int backgroundColor = 0xFF000000;
    /**
     * Labels start out white in this stub, whereas AChartEngine's renderer starts them light gray.
     */
    private int labelsColor = 0xFFFFFFFF;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        scalesCount = scaleNumber;
        yTitles = new String[scaleNumber];
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getScalesCount() {
        return scalesCount;
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public String getXTitle() {
        return xTitle;
    }

    public void setYTitle(String title, int scale) {
        yTitles[scale] = title;
    }

    public String getYTitle(int scale) {
        return yTitles[scale] == null ? "" : yTitles[scale];
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }
}
