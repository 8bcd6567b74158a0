// Stand-in for AChartEngine 1.2.0 org.achartengine.renderer.SimpleSeriesRenderer (AChartEngine is
// not served by the registries here): the settings of one series or pie slice.
package org.achartengine.renderer;

import java.text.NumberFormat;

public class SimpleSeriesRenderer {
    private int mColor = 0xFF0000FF;
    private BasicStroke mStroke;
    private boolean mShowLegendItem = true;
    private boolean mHighlighted;
    private boolean mDisplayBoundingPoints = true;
    private NumberFormat mChartValuesFormat;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setStroke(BasicStroke stroke) {
        mStroke = stroke;
    }

    public void setShowLegendItem(boolean showLegend) {
        mShowLegendItem = showLegend;
    }

    /** A highlighted pie slice is drawn moved out from the centre. */
    public boolean isHighlighted() {
        return mHighlighted;
    }

    public void setHighlighted(boolean highlighted) {
        mHighlighted = highlighted;
    }

    public void setDisplayBoundingPoints(boolean display) {
        mDisplayBoundingPoints = display;
    }

    public NumberFormat getChartValuesFormat() {
        return mChartValuesFormat;
    }

    public void setChartValuesFormat(NumberFormat format) {
        mChartValuesFormat = format;
    }
}
