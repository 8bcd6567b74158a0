// Stand-in for AChartEngine 1.2.0 org.achartengine.renderer.DefaultRenderer (AChartEngine is not
// served by the registries here): the chart-wide settings the app sets, and the series renderers.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The chart-wide settings are only kept as fields here. Grid, tick marks, legend, zoom, pan, click
 * and value display can be set but have no getter in this stub, so nothing reads them back. The
 * library, unlike this stub, offers getters such as isShowLegend and draws with these settings.
 */
public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
    private int mBackgroundColor;
    private boolean mApplyBackgroundColor;
    private boolean mShowAxes = true;
    private boolean mShowLabels = true;
    private boolean mShowTickMarks = true;
    private boolean mShowGridX;
    private boolean mShowGridY;
    private boolean mShowCustomTextGrid;
    private boolean mShowLegend = true;
    private int mLabelsColor = Color.LTGRAY;
    private float mLabelsTextSize = 10;
    private float mLegendTextSize = 12;
    private boolean mZoomEnabled = true;
    private boolean mZoomButtonsVisible;
    private boolean mPanEnabled = true;
    private boolean mClickEnabled;
    private int mSelectableBuffer = 15;
    private int[] mMargins = new int[] { 20, 30, 10, 20 };
    private float mStartAngle;
    private boolean mDisplayValues;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void removeAllRenderers() {
        mRenderers.clear();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public boolean isShowAxes() {
        return mShowAxes;
    }

    public void setShowAxes(boolean showAxes) {
        mShowAxes = showAxes;
    }

    public boolean isShowLabels() {
        return mShowLabels;
    }

    public void setShowLabels(boolean showLabels) {
        mShowLabels = showLabels;
    }

    public void setShowTickMarks(boolean showTickMarks) {
        mShowTickMarks = showTickMarks;
    }

    public void setShowGridX(boolean showGrid) {
        mShowGridX = showGrid;
    }

    public void setShowGridY(boolean showGrid) {
        mShowGridY = showGrid;
    }

    public void setShowCustomTextGrid(boolean showGrid) {
        mShowCustomTextGrid = showGrid;
    }

    public void setShowLegend(boolean showLegend) {
        mShowLegend = showLegend;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLabelsTextSize(float textSize) {
        mLabelsTextSize = textSize;
    }

    public void setLegendTextSize(float textSize) {
        mLegendTextSize = textSize;
    }

    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
    }

    public void setZoomButtonsVisible(boolean visible) {
        mZoomButtonsVisible = visible;
    }

    public void setPanEnabled(boolean enabled) {
        mPanEnabled = enabled;
    }

    public void setClickEnabled(boolean enabled) {
        mClickEnabled = enabled;
    }

    /** The radius in pixels around a point that a touch still selects. */
    public int getSelectableBuffer() {
        return mSelectableBuffer;
    }

    public void setSelectableBuffer(int buffer) {
        mSelectableBuffer = buffer;
    }

    /** Top, left, bottom, right, in pixels. */
    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    /** Degrees clockwise from 3 o'clock where the first pie slice starts. */
    public float getStartAngle() {
        return mStartAngle;
    }

    public void setStartAngle(float startAngle) {
        while (startAngle < 0) {
            startAngle += 360;
        }
        mStartAngle = startAngle;
    }

    public void setDisplayValues(boolean display) {
        mDisplayValues = display;
    }
}
