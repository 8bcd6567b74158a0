// Stand-in for AChartEngine 1.2.0 org.achartengine.chart.PointStyle (AChartEngine is not served by
// the registries here): the point styles the app uses.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
