/*
 * STAND-IN for AChartEngine's XYSeries (org.achartengine, not served): a list of points
 * plotted against the Y scale it names (0 by default).
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final int scaleNumber;
    private final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
        this(title, 0);
    }

    /**
     * Drops the title. AChartEngine's XYSeries keeps it for getTitle and the legend.
     */
    public XYSeries(String title, int scaleNumber) {
        this.scaleNumber = scaleNumber;
    }

    public void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    public int getScaleNumber() {
        return scaleNumber;
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }
}
