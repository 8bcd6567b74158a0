// Stand-in for AChartEngine 1.2.0 org.achartengine.model.CategorySeries (AChartEngine is not served
// by the registries here): the categories and values of a pie chart.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
    private final String mTitle;
    private final List<String> mCategories = new ArrayList<String>();
    private final List<Double> mValues = new ArrayList<Double>();

    public CategorySeries(String title) {
        mTitle = title;
    }

    public synchronized void add(String category, double value) {
        mCategories.add(category);
        mValues.add(value);
    }

    public synchronized void clear() {
        mCategories.clear();
        mValues.clear();
    }

    public synchronized double getValue(int index) {
        return mValues.get(index);
    }

    public synchronized String getCategory(int index) {
        return mCategories.get(index);
    }

    public synchronized int getItemCount() {
        return mCategories.size();
    }
}
