// Stand-in for AChartEngine 1.2.0 org.achartengine.renderer.XYSeriesRenderer (AChartEngine is not
// served by the registries here): the settings of one bar or line series.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * The point stroke width is stored but has no getter in this stub, unlike the library, which
 * returns it for drawing points.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private boolean mFillPoints = false;
    private PointStyle mPointStyle;
    private float mPointStrokeWidth = 1;
    private float mLineWidth = 1;
    private boolean mDisplayChartValues;
    private float mChartValuesTextSize = 10;
    private float mChartValuesSpacing = 5;

    public boolean isFillPoints() {
        return mFillPoints;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    public PointStyle getPointStyle() {
        return mPointStyle;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public void setPointStrokeWidth(float strokeWidth) {
        mPointStrokeWidth = strokeWidth;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public boolean isDisplayChartValues() {
        return mDisplayChartValues;
    }

    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }

    public float getChartValuesTextSize() {
        return mChartValuesTextSize;
    }

    public void setChartValuesTextSize(float textSize) {
        mChartValuesTextSize = textSize;
    }

    public float getChartValuesSpacing() {
        return mChartValuesSpacing;
    }

    public void setChartValuesSpacing(float spacing) {
        mChartValuesSpacing = spacing;
    }
}
