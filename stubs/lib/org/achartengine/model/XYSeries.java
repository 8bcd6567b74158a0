// Stand-in for AChartEngine 1.2.0 org.achartengine.model.XYSeries (AChartEngine is not served by
// the registries here): a series of (x, y) points, kept in order of x as the library keeps them.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String mTitle;
    private final List<Double> mX = new ArrayList<Double>();
    private final List<Double> mY = new ArrayList<Double>();

    public XYSeries(String title) {
        mTitle = title;
    }

    public synchronized void add(double x, double y) {
        int index = mX.size();
        while (index > 0 && mX.get(index - 1) > x)
            index--;
        mX.add(index, x);
        mY.add(index, y);
    }

    public synchronized double getX(int index) {
        return mX.get(index);
    }

    public synchronized double getY(int index) {
        return mY.get(index);
    }

    public synchronized void clear() {
        mX.clear();
        mY.clear();
    }

    public synchronized int getItemCount() {
        return mX.size();
    }
}
