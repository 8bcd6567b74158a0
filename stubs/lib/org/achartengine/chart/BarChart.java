// Stand-in for AChartEngine 1.2.0 org.achartengine.chart.BarChart (AChartEngine is not served by
// the registries here). The app only names the bar type; the drawing is in GraphicalView.
package org.achartengine.chart;

public class BarChart {
    public enum Type {
        STACKED
    }
}
