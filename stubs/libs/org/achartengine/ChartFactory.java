/*
 * STAND-IN for AChartEngine's ChartFactory (org.achartengine, not served): makes the chart view.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    private ChartFactory() {
    }

    /** A line chart of the dataset; smoothness (0..0.5) rounds the lines between points. */
    public static GraphicalView getCubeLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                     XYMultipleSeriesRenderer renderer, float smoothness) {
        // Skips AChartEngine's check, which throws IllegalArgumentException on a null dataset or
        // renderer, or on unequal series and renderer counts.
        return new GraphicalView(context, dataset, renderer, smoothness);
    }
}
