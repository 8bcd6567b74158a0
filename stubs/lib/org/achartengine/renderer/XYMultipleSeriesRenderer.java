// Stand-in for AChartEngine 1.2.0 org.achartengine.renderer.XYMultipleSeriesRenderer (AChartEngine
// is not served by the registries here): the axis, label and bar settings the app sets, and the
// X axis text labels.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Most settings are only stored here. Label counts, per-axis pan and zoom, bar spacing, margins
 * and grid colour, label angle, alignment, rounding and the Y label colour have no getter in this
 * stub, unlike the library, which returns them for drawing.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
    private final Map<Double, String> mXTextLabels = new LinkedHashMap<Double, String>();
    private final Map<Double, String> mYTextLabels = new HashMap<Double, String>();
    /** Unset bounds keep the library's marker values, so the chart fits its data there. */
    private double mMinX = Double.MAX_VALUE;
    private double mMaxX = -Double.MAX_VALUE;
    private double mMinY = Double.MAX_VALUE;
    private double mMaxY = -Double.MAX_VALUE;
    private int mXLabels = 5;
    private int mYLabels = 5;
    private boolean mPanXEnabled = true;
    private boolean mPanYEnabled = true;
    private boolean mZoomXEnabled = true;
    private boolean mZoomYEnabled = true;
    private double mBarSpacing;
    private float mBarWidth = -1;
    private int mMarginsColor;
    private int mGridColor = Color.argb(75, 200, 200, 200);
    private float mXLabelsAngle;
    private float mPointSize = 3;
    private Align mXLabelsAlign = Align.CENTER;
    private Align mYLabelsAlign = Align.CENTER;
    private float mXLabelsPadding;
    private int mXLabelsColor = Color.LTGRAY;
    private int mYLabelsColor = Color.LTGRAY;
    private boolean mXRoundedLabels = true;

    public void setXLabels(int xLabels) {
        mXLabels = xLabels;
    }

    public void setYLabels(int yLabels) {
        mYLabels = yLabels;
    }

    public synchronized void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public synchronized String getXTextLabel(Double x) {
        return mXTextLabels.get(x);
    }

    public synchronized Double[] getXTextLabelLocations() {
        return mXTextLabels.keySet().toArray(new Double[0]);
    }

    public synchronized void clearXTextLabels() {
        mXTextLabels.clear();
    }

    public synchronized void clearYTextLabels() {
        mYTextLabels.clear();
    }

    public void setXRoundedLabels(boolean rounded) {
        mXRoundedLabels = rounded;
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        mPanXEnabled = enabledX;
        mPanYEnabled = enabledY;
    }

    @Override
    public void setPanEnabled(boolean enabled) {
        setPanEnabled(enabled, enabled);
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        mZoomXEnabled = enabledX;
        mZoomYEnabled = enabledY;
    }

    public void setBarSpacing(double spacing) {
        mBarSpacing = spacing;
    }

    /** The bar width in pixels, or -1 to fit the bars to the chart. */
    public float getBarWidth() {
        return mBarWidth;
    }

    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public void setXLabelsAngle(float angle) {
        mXLabelsAngle = angle;
    }

    /** The radius of the drawn points of a line chart. */
    public float getPointSize() {
        return mPointSize;
    }

    public void setPointSize(float size) {
        mPointSize = size;
    }

    public double getXAxisMin() {
        return mMinX;
    }

    public double getXAxisMax() {
        return mMaxX;
    }

    public double getYAxisMin() {
        return mMinY;
    }

    public double getYAxisMax() {
        return mMaxY;
    }

    /** Sets minX, maxX, minY and maxY. */
    public void setRange(double[] range) {
        mMinX = range[0];
        mMaxX = range[1];
        mMinY = range[2];
        mMaxY = range[3];
    }

    public void setXLabelsAlign(Align align) {
        mXLabelsAlign = align;
    }

    public void setYLabelsAlign(Align align) {
        mYLabelsAlign = align;
    }

    public float getXLabelsPadding() {
        return mXLabelsPadding;
    }

    public void setXLabelsPadding(float padding) {
        mXLabelsPadding = padding;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    /** Only scale 0 exists here. */
    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor = color;
    }
}
