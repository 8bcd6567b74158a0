// Stand-in for AChartEngine 1.2.0 org.achartengine.ChartFactory (AChartEngine is not served by the
// registries here): the pie, bar and line chart views the app asks for.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    private ChartFactory() {
    }

    public static GraphicalView getPieChartView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
        return new GraphicalView(context, GraphicalView.PIE, dataset, null, renderer);
    }

    /** Each series is drawn as its own bars, which is what STACKED shows for series that do not
     * share an x value (the only way the app uses it). */
    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return new GraphicalView(context, GraphicalView.BAR, null, dataset, renderer);
    }

    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, GraphicalView.LINE, null, dataset, renderer);
    }
}
