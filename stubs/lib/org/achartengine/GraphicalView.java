// Stand-in for AChartEngine 1.2.0 org.achartengine.GraphicalView (AChartEngine is not served by the
// registries here): a plain view that draws a pie, bar or line chart from its dataset in the series
// colours, and tells which slice, bar or point the last touch was on.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
    static final int PIE = 0;
    static final int BAR = 1;
    static final int LINE = 2;

    private final int mKind;
    private final CategorySeries mCategories;
    private final XYMultipleSeriesDataset mDataset;
    private final DefaultRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float oldX;
    private float oldY;

    // Plot area, axis range, bar half width and bar base line of the last XY layout.
    private float left, top, right, bottom;
    private double minX, maxX, minY, maxY;
    private float barHalfWidth, barBase;

    /**
     * Package-private and given the datasets directly, unlike AChartEngine's public constructor
     * that takes a chart object, so here views come only from ChartFactory.
     */
    GraphicalView(Context context, int kind, CategorySeries categories, XYMultipleSeriesDataset dataset,
            DefaultRenderer renderer) {
        super(context);
        mKind = kind;
        mCategories = categories;
        mDataset = dataset;
        mRenderer = renderer;
    }

    /** The slice, bar or point under the last touch, or null when the touch missed them all. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        return mKind == PIE ? pieSelection(oldX, oldY) : xySelection(oldX, oldY);
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only records where a press began and passes the event on; AChartEngine's view also pans
        // and zooms on touch when the renderer enables it, which this stub never does.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            oldX = event.getX();
            oldY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws only the background, slices or series, axes and x text labels; AChartEngine also
        // draws the chart title, legend, grid and numeric axis labels when the renderer asks, and
        // this stub draws none of them.
        if (mRenderer.isApplyBackgroundColor())
            canvas.drawColor(mRenderer.getBackgroundColor());
        if (mKind == PIE)
            drawPie(canvas);
        else
            drawXY(canvas);
    }

    private double pieTotal() {
        double total = 0;
        for (int i = 0; i < mCategories.getItemCount(); i++)
            total += mCategories.getValue(i);
        return total;
    }

    /** Centre x, centre y and radius of the pie inside the margins. */
    private float[] pieGeometry() {
        int[] margins = mRenderer.getMargins();
        float l = margins[1], t = margins[0], r = getWidth() - margins[3], b = getHeight() - margins[2];
        return new float[] { (l + r) / 2, (t + b) / 2, Math.min(r - l, b - t) * 0.35f };
    }

    private void drawPie(Canvas canvas) {
        double total = pieTotal();
        if (total <= 0)
            return;
        float[] pie = pieGeometry();
        float angle = mRenderer.getStartAngle();
        for (int i = 0; i < mCategories.getItemCount(); i++) {
            float sweep = (float) (mCategories.getValue(i) / total * 360);
            double middle = Math.toRadians(angle + sweep / 2);
            SimpleSeriesRenderer slice = mRenderer.getSeriesRendererAt(i);
            // A highlighted slice moves out by a tenth of the radius.
            float shift = slice.isHighlighted() ? pie[2] * 0.1f : 0;
            float cx = pie[0] + (float) Math.cos(middle) * shift;
            float cy = pie[1] + (float) Math.sin(middle) * shift;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(slice.getColor());
            canvas.drawArc(new RectF(cx - pie[2], cy - pie[2], cx + pie[2], cy + pie[2]), angle, sweep, true, mPaint);
            if (mRenderer.isShowLabels()) {
                mPaint.setColor(mRenderer.getLabelsColor());
                mPaint.setTextSize(mRenderer.getLabelsTextSize());
                mPaint.setTextAlign(Math.cos(middle) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                canvas.drawText(mCategories.getCategory(i), cx + (float) Math.cos(middle) * pie[2] * 1.1f,
                        cy + (float) Math.sin(middle) * pie[2] * 1.1f, mPaint);
            }
            angle += sweep;
        }
    }

    private SeriesSelection pieSelection(float x, float y) {
        double total = pieTotal();
        if (total <= 0)
            return null;
        float[] pie = pieGeometry();
        double dx = x - pie[0], dy = y - pie[1];
        // 1.1 radii, so a highlighted slice that moved out is still hit.
        if (Math.hypot(dx, dy) > pie[2] * 1.1)
            return null;
        double touched = (Math.toDegrees(Math.atan2(dy, dx)) - mRenderer.getStartAngle() + 720) % 360;
        double angle = 0;
        for (int i = 0; i < mCategories.getItemCount(); i++) {
            double value = mCategories.getValue(i);
            angle += value / total * 360;
            if (touched < angle)
                return new SeriesSelection(0, i, value, value);
        }
        return null;
    }

    private void layoutXY() {
        XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) mRenderer;
        int[] margins = renderer.getMargins();
        left = margins[1];
        top = margins[0];
        right = getWidth() - margins[3];
        bottom = getHeight() - margins[2];
        // Bounds that setRange did not set fit the data.
        minX = renderer.getXAxisMin();
        maxX = renderer.getXAxisMax();
        minY = renderer.getYAxisMin();
        maxY = renderer.getYAxisMax();
        boolean fitMinX = minX == Double.MAX_VALUE, fitMaxX = maxX == -Double.MAX_VALUE;
        boolean fitMinY = minY == Double.MAX_VALUE, fitMaxY = maxY == -Double.MAX_VALUE;
        int points = 0;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                points++;
                if (fitMinX) minX = Math.min(minX, series.getX(i));
                if (fitMaxX) maxX = Math.max(maxX, series.getX(i));
                if (fitMinY) minY = Math.min(minY, series.getY(i));
                if (fitMaxY) maxY = Math.max(maxY, series.getY(i));
            }
        }
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
        }
        if (minY > maxY) {
            minY = 0;
            maxY = 1;
        }
        if (maxX == minX)
            maxX = minX + 1;
        if (maxY == minY)
            maxY = minY + 1;
        float barWidth = renderer.getBarWidth() > 0 ? renderer.getBarWidth() : (right - left) / (2 * Math.max(1, points));
        barHalfWidth = barWidth / 2;
        barBase = toY(Math.max(minY, Math.min(maxY, 0)));
    }

    private float toX(double x) {
        return left + (float) ((x - minX) / (maxX - minX) * (right - left));
    }

    private float toY(double y) {
        return bottom - (float) ((y - minY) / (maxY - minY) * (bottom - top));
    }

    private void drawXY(Canvas canvas) {
        XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) mRenderer;
        layoutXY();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(0);
        if (renderer.isShowAxes()) {
            mPaint.setColor(renderer.getLabelsColor());
            canvas.drawLine(left, bottom, right, bottom, mPaint);
            canvas.drawLine(left, top, left, bottom, mPaint);
        }
        if (renderer.isShowLabels()) {
            mPaint.setColor(renderer.getXLabelsColor());
            mPaint.setTextSize(renderer.getLabelsTextSize());
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (Double x : renderer.getXTextLabelLocations()) {
                if (x >= minX && x <= maxX)
                    canvas.drawText(renderer.getXTextLabel(x), toX(x),
                            bottom + renderer.getLabelsTextSize() + renderer.getXLabelsPadding(), mPaint);
            }
        }
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(s);
            float lastX = 0, lastY = 0;
            for (int i = 0; i < series.getItemCount(); i++) {
                float px = toX(series.getX(i)), py = toY(series.getY(i));
                mPaint.setColor(seriesRenderer.getColor());
                mPaint.setStyle(Paint.Style.FILL);
                if (mKind == BAR) {
                    canvas.drawRect(px - barHalfWidth, Math.min(py, barBase), px + barHalfWidth, Math.max(py, barBase), mPaint);
                } else {
                    mPaint.setStrokeWidth(seriesRenderer.getLineWidth());
                    if (i > 0)
                        canvas.drawLine(lastX, lastY, px, py, mPaint);
                    if (seriesRenderer.getPointStyle() == PointStyle.CIRCLE) {
                        mPaint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                        canvas.drawCircle(px, py, renderer.getPointSize(), mPaint);
                    }
                    mPaint.setStrokeWidth(0);
                }
                if (seriesRenderer.isDisplayChartValues()) {
                    double value = series.getY(i);
                    String text = seriesRenderer.getChartValuesFormat() != null
                            ? seriesRenderer.getChartValuesFormat().format(value) : String.valueOf(value);
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setTextSize(seriesRenderer.getChartValuesTextSize());
                    mPaint.setTextAlign(Paint.Align.CENTER);
                    float above = mKind == BAR ? Math.min(py, barBase) : py;
                    canvas.drawText(text, px, above - seriesRenderer.getChartValuesSpacing(), mPaint);
                }
                lastX = px;
                lastY = py;
            }
        }
    }

    /** Later series are drawn on top, so they are tried first. A bar is hit inside its rectangle,
     * a line point within the renderer's selectable buffer. */
    private SeriesSelection xySelection(float x, float y) {
        layoutXY();
        int buffer = mRenderer.getSelectableBuffer();
        for (int s = mDataset.getSeriesCount() - 1; s >= 0; s--) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = series.getItemCount() - 1; i >= 0; i--) {
                float px = toX(series.getX(i)), py = toY(series.getY(i));
                RectF area = mKind == BAR
                        ? new RectF(px - barHalfWidth, Math.min(py, barBase), px + barHalfWidth, Math.max(py, barBase))
                        : new RectF(px - buffer, py - buffer, px + buffer, py + buffer);
                if (area.contains(x, y))
                    return new SeriesSelection(s, i, series.getX(i), series.getY(i));
            }
        }
        return null;
    }
}
