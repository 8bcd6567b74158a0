/*
 * Shows one of four top-N ranking bar charts, chosen by type (6 to 9), for a selected date, using
 * the library imported as org.achartengine. onCreateView creates the loader, the renderer and the
 * dataset, then calls loadData. loadData clears the previous chart and sends a parameter list
 * built from type to loader.queryList. When rows arrive, the callback calls buildChart, which uses
 * fillData to turn each row into its own single-bar series and then adds a clickable chart view to
 * chartLayout. setType and setControlsVisible are only read in onCreateView and loadData, so they
 * must be called before the view is created.
 */
package app.order2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseActivity;
import com.fensatra.t1fy.activity.BaseApplication;

import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import pricing.DataCallback;
import pricing.DataRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Each row becomes its own XYSeries with one point at x = its 1-based position. This lets a bar's
 * x value map straight back to its series, renderer and row.
 */
public class RankingFragment extends Fragment {
    /**
     * Despite its name this is the renderer; it holds the axis labels, the range and one
     * XYSeriesRenderer per bar, in the same order as the series in seriesSet.
     */
    private XYMultipleSeriesRenderer dataset;
    /**
     * Colours from R.array.barcolor. Bar n (1-based) uses barColors[n % length], both when it is
     * drawn and when its highlight is reset.
     */
    private int[] barColors;
    private XYMultipleSeriesDataset seriesSet;
    private LinearLayout chartLayout;
    //被选中控制项的id
    private int selectedId;
    //用于获得价格数据的方法
    private DataRequest loader;
    //是否显示控制栏
    private boolean controlsVisible = false;
    //排行类型
    private int type = 0;
    //排行数量
    private int topN = 10;
    //哪个控件被选中
    private int selectedIndex = 0;
    /**
     * Running extremes of the plotted values for the y range. Both start at zero, so the range
     * always includes 0. For values 5, 12 and 3 the range is 0 to 12.
     */
    private BigDecimal maxValue = BigDecimal.ZERO;
    private BigDecimal minValue = BigDecimal.ZERO;
    private DecimalFormat format = new DecimalFormat("0.00");
    /**
     * Defaults to today, written with StringUtils.DATE_FORMAT; setDate replaces it and reloads.
     */
    private String date = StringUtils.DATE_FORMAT.format(new Date());
    /**
     * Rows of the last drawn chart, in bar order; the click toast reads row i-1 for bar i.
     */
    private List<Map<String, String>> rows;
    private TextView tipsView;
    /**
     * Set by the permission listener in onCreateView. It controls whether bar values and toast
     * amounts are shown or replaced by "***".
     */
    private boolean showAmount;

    /**
     * 创建视图对象
     *
     * @param rows  数据对象
     * @param cols  指标集合
     */
    private void buildChart(final List<Map<String, String>> rows, final String[] cols) {
        this.rows = rows;
        fillData(rows, cols);
        AppUtil.styleChartCentered(dataset);
        // STACKED with one series per x position draws each series as a single plain bar.
        final GraphicalView chartView = ChartFactory.getBarChartView(getActivity(), seriesSet, dataset, BarChart.Type.STACKED);
        // The chart is added after the layout's existing first child, so loadData and the control
        // handler can later find it and remove it at index 1.
        chartLayout.addView(chartView);
        chartView.repaint();
        chartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SeriesSelection seriesAndPoint = chartView.getCurrentSeriesAndPoint();
                if (seriesAndPoint != null) {
                    // Bar i sits at x = i, so truncating the touched x value picks out its series.
                    // The touched bar turns black and every other bar gets its normal colour back.
                    for (int i = 1; i <= dataset.getSeriesRendererCount(); i++) {
                        if ((int) seriesAndPoint.getXValue() == i) {
                            dataset.getSeriesRendererAt(i - 1).setColor(Color.BLACK);
                            // The label column depends on type: cols[0] for 6 and 7, cols[1] for 8
                            // and cols[2] for 9, the same columns fillData uses for the x labels.
                            // The amount is the rounded y value of the series.
                            switch (type) {
                                case 6:
                                    DialogUtils.showToast(getActivity(),
                                            RankingFragment.this.rows.get(i - 1).get(cols[0]) + ":" +
                                                    (showAmount ? AppUtil.formatAmount(Double.valueOf(seriesSet.getSeriesAt(i - 1).getY(0))) : "***"));
                                    break;
                                case 7:
                                    DialogUtils.showToast(getActivity(),
                                            RankingFragment.this.rows.get(i - 1).get(cols[0]) + ":" +
                                                    (showAmount ? AppUtil.formatAmount(Double.valueOf(seriesSet.getSeriesAt(i - 1).getY(0))) : "***"));
                                    break;
                                case 8:
                                    DialogUtils.showToast(getActivity(),
                                            RankingFragment.this.rows.get(i - 1).get(cols[1]) + ":" +
                                                    (showAmount ? AppUtil.formatAmount(Double.valueOf(seriesSet.getSeriesAt(i - 1).getY(0))) : "***"));
                                    break;
                                case 9:
                                    DialogUtils.showToast(getActivity(),
                                            RankingFragment.this.rows.get(i - 1).get(cols[2]) + ":" +
                                                    (showAmount ? AppUtil.formatAmount(Double.valueOf(seriesSet.getSeriesAt(i - 1).getY(0))) : "***"));
                                    break;
                            }
                        } else {
                            dataset.getSeriesRendererAt(i - 1).setColor(barColors[i % barColors.length]);
                        }
                    }
                } else {
                    // A tap that misses every bar sets all bars back to their normal colours.
                    // Index i here is 0-based, so i+1 gives the same colour that fillData used.
                    for (int i = 0; i < dataset.getSeriesRendererCount(); i++) {
                        dataset.getSeriesRendererAt(i).setColor(barColors[(i + 1) % barColors.length]);
                    }
                }
                chartView.repaint();
            }
        });
    }

    /**
     * 设置数据及格式
     *
     * @param rows  数据对象
     * @param cols  指标集合
     */
    private void fillData(final List<Map<String, String>> rows, final String[] cols) {
        int index = 1;
        for (Map<String, String> row : rows) {
            XYSeries point = new XYSeries("");

            // Type decides which columns hold the label and the value. Types 6 and 7 read label
            // cols[0] and value cols[1], type 8 reads cols[1] and cols[2], and type 9 reads
            // cols[2] and cols[3].
            switch (type) {
                case 6:
                    String sourceName;
                    // Labels longer than four characters are cut to their first four plus "...". A
                    // six-character name becomes four characters followed by "...".
                    sourceName = row.get(cols[0]).length() > 4 ?
                            row.get(cols[0]).substring(0, 4) + "..." : row.get(cols[0]);
                    maxValue = maxValue.doubleValue() < AppUtil.toBigDecimal(row.get(cols[1])).doubleValue() ? AppUtil.toBigDecimal(row.get(cols[1])) : maxValue;
                    minValue = minValue.doubleValue() > AppUtil.toBigDecimal(row.get(cols[1])).doubleValue() ? AppUtil.toBigDecimal(row.get(cols[1])) : minValue;
                    // The plotted value is rounded HALF_UP to StringUtils.AMOUNT_SCALE, but
                    // maxValue and minValue track the unrounded value.
                    point.add(index, AppUtil.toBigDecimal(row.get(cols[1])).setScale(StringUtils.AMOUNT_SCALE, RoundingMode.HALF_UP).doubleValue());
                    dataset.addXTextLabel(index, sourceName);
                    break;
                case 7:
                    String sourceName1;
                    sourceName1 = row.get(cols[0]).length() > 4 ?
                            row.get(cols[0]).substring(0, 4) + "..." : row.get(cols[0]);
                    maxValue = maxValue.doubleValue() < AppUtil.toBigDecimal(row.get(cols[1])).doubleValue() ? AppUtil.toBigDecimal(row.get(cols[1])) : maxValue;
                    minValue = minValue.doubleValue() > AppUtil.toBigDecimal(row.get(cols[1])).doubleValue() ? AppUtil.toBigDecimal(row.get(cols[1])) : minValue;
                    point.add(index, AppUtil.toBigDecimal(row.get(cols[1])).setScale(StringUtils.AMOUNT_SCALE, RoundingMode.HALF_UP).doubleValue());
                    dataset.addXTextLabel(index, sourceName1);
                    break;
                case 8:
                    String shortName1;
                    shortName1 = row.get(cols[1]).length() > 4 ?
                            row.get(cols[1]).substring(0, 4) + "..." : row.get(cols[1]);
                    maxValue = maxValue.doubleValue() < AppUtil.toBigDecimal(row.get(cols[2])).doubleValue() ? AppUtil.toBigDecimal(row.get(cols[2])) : maxValue;
                    minValue = minValue.doubleValue() > AppUtil.toBigDecimal(row.get(cols[2])).doubleValue() ? AppUtil.toBigDecimal(row.get(cols[2])) : minValue;
                    point.add(index, AppUtil.toBigDecimal(row.get(cols[2])).setScale(StringUtils.AMOUNT_SCALE, RoundingMode.HALF_UP).doubleValue());
                    dataset.addXTextLabel(index, shortName1);
                    break;
                case 9:
                    String shortName2;
                    shortName2 = row.get(cols[2]).length() > 4 ?
                            row.get(cols[2]).substring(0, 4) + "..." : row.get(cols[2]);
                    maxValue = maxValue.doubleValue() < AppUtil.toBigDecimal(row.get(cols[3])).doubleValue() ? AppUtil.toBigDecimal(row.get(cols[3])) : maxValue;
                    minValue = minValue.doubleValue() > AppUtil.toBigDecimal(row.get(cols[3])).doubleValue() ? AppUtil.toBigDecimal(row.get(cols[3])) : minValue;
                    point.add(index, AppUtil.toBigDecimal(row.get(cols[3])).setScale(StringUtils.AMOUNT_SCALE, RoundingMode.HALF_UP).doubleValue());
                    dataset.addXTextLabel(index, shortName2);
                    break;
            }

            XYSeriesRenderer style = new XYSeriesRenderer();
            style.setShowLegendItem(false);

            // Value text is only turned on when amounts may be shown, and even then not on
            // zero-height bars.
            if (showAmount) style.setDisplayChartValues(point.getY(0) != 0.0);
            style.setChartValuesTextSize((getResources().getDisplayMetrics().density * 15));
            style.setChartValuesFormat(format);

            // Colour index is the 1-based bar number. With 5 colours, bar 1 gets colour 1 and bar
            // 5 wraps to colour 0.
            style.setColor(barColors[index % barColors.length]);
            style.setFillPoints(true);
            seriesSet.addSeries(point);
            dataset.addSeriesRenderer(style);
            index++;
        }

        // X runs from 0 to count+1, which leaves half a slot of space beside the first and last
        // bars. With 10 bars the x range is 0 to 11.
        dataset.setRange(new double[]{0, seriesSet.getSeriesCount() + 1, minValue.doubleValue(), maxValue.doubleValue()});
        // Forty percent of the screen width is divided among the bars using integer maths. A 1080
        // px screen with 10 bars gives 1080*4=4320, then /10=432, then /10=43 px per bar.
        int init = getResources().getDisplayMetrics().widthPixels * 4 / 10 / seriesSet.getSeriesCount();
        dataset.setBarWidth((float) init);

        dataset.setLabelsTextSize(15 * getResources().getDisplayMetrics().density);
        dataset.setLegendTextSize(15 * getResources().getDisplayMetrics().density);
        // One label per axis step, so each bar at an integer x gets its text label.
        dataset.setYLabels(1);
        dataset.setXLabels(1);
        dataset.setXLabelsPadding(getResources().getDisplayMetrics().density * 24);
        dataset.setMargins(new int[]{(int) (12 * getResources().getDisplayMetrics().density),
                (int) (8 * getResources().getDisplayMetrics().density),
                (int) (24 * getResources().getDisplayMetrics().density),
                5});
    }

    private void setHeaderImage() {
        ((BaseActivity) getActivity()).setActionIcon(R.drawable.stock_capital_occupy_list);
    }

    /**
     * 加载数据
     */
    private void loadData() {
        //清空图表数据seriesSet，dataset，图表视图
        seriesSet.clear();
        // The extremes must be reset, or values from the last query would widen the new y range.
        maxValue = BigDecimal.ZERO;
        minValue = BigDecimal.ZERO;
        dataset.clearXTextLabels();
        dataset.clearYTextLabels();
        dataset.removeAllRenderers();
        // Removes the chart view that buildChart added at index 1, so repeated loads don't stack
        // charts.
        if (chartLayout.getChildAt(1) != null) {
            chartLayout.removeViewAt(1);
        }
        //回调函数，用于获得请求的数据
        DataCallback callback = new DataCallback() {
            @Override
            public void onRequestError(String message, Exception e) {
                DialogUtils.showToast(getActivity(), message);
            }

            @Override
            public void onDataLoaded(List<Map<String, String>> rows, String[] cols, boolean empty) {
                // The reply can arrive after the fragment has been detached; without this check
                // buildChart would call getActivity() and getResources() on it.
                if (getActivity() == null) return;
                // A true empty means there is nothing to draw, so only a toast is shown.
                if (!empty) buildChart(rows, cols);
                else {
                    DialogUtils.showToast(getActivity(), "没有可绘制数据");
                }
            }
        };
        // Every type sends a query code, topN, date and the login user id. Type 8 also sends
        // selectedIndex before the user id, and its tip text changes with that index. For any
        // other type, nothing is added.
        List<Object> parames = new ArrayList<Object>();
        switch (type) {
            case 6:
                tipsView.setText("当日应收金额排行前十的客户，-查询请选择列表查询方式");
                parames.add(23);
                parames.add(topN);
                parames.add(date);
                parames.add(BaseApplication.getLoginUserId());
                break;
            case 7:
                tipsView.setText("当日应付金额排行前十的供应商，-查询请选择列表查询方式");
                parames.add(26);
                parames.add(topN);
                parames.add(date);
                parames.add(BaseApplication.getLoginUserId());
                break;

            case 8:
                if (selectedIndex < 2)
                    tipsView.setText("当日销售金额排行前十的商品，-查询请选择列表查询方式");
                else if (selectedIndex == 2)
                    tipsView.setText("当日销售金额排行前十的客户，-查询请选择列表查询方式");
                else
                    tipsView.setText("当日销售金额排行前十的业务员，-查询请选择列表查询方式");
                parames.add(29);
                parames.add(topN);
                parames.add(date);
                parames.add(selectedIndex);
                parames.add(BaseApplication.getLoginUserId());
                break;

            case 9:
                tipsView.setText("当日采购金额排行前十的供应商，-查询请选择列表查询方式");
                parames.add(32);
                parames.add(topN);
                parames.add(date);
                parames.add(BaseApplication.getLoginUserId());
                break;
        }
        // Returns right away; the chart is built later in callback.onDataLoaded.
        loader.queryList(callback, parames);
    }

    public List<Map<String, String>> getRows() {
        return rows;
    }

    public void setDate(String date) {
        this.date = date;
        // loader is only set in onCreateView, so a date set before the view exists is just stored
        // and used by the first load.
        if (loader!=null&&isResumed())loadData();
    }

    @Override
    public void onHiddenChanged(boolean flag) {
        super.onHiddenChanged(flag);
        if (!flag) {
            // When the fragment is shown again, it only reloads if there is nothing cached, which
            // keeps the chart already on screen.
            if (StringUtils.isEmpty(rows)) loadData();
        }
        if (!flag)
            setHeaderImage();

    }

    public String getDate() {
        return date;
    }

    public void setType(int type) {
        this.type = type;
    }


    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bargraph, container, false);
        // Colours and views must be ready before loadData, because fillData and buildChart use
        // barColors, chartLayout and tipsView.
        barColors = getContext().getResources().getIntArray(R.array.barcolor);
        chartLayout = (LinearLayout) view.findViewById(R.id.layout);
        rows = new ArrayList<>();
        LinearLayout control = (LinearLayout) view.findViewById(R.id.control);
        tipsView = (TextView) view.findViewById(R.id.tips);

        loader = PriceProviderFactory.createPriceProvider(getActivity(), 0);
        // Only read here, so setControlsVisible must be called before the view is created.
        if (controlsVisible) {
            control.setVisibility(View.VISIBLE);
            for (int i = 0; i < control.getChildCount(); i++) {
                control.setVisibility(View.VISIBLE);
                final LinearLayout finalControl = control;
                control.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clicked child gets the light background and its position becomes
                        // selectedIndex, which loadData sends for type 8. All other children get
                        // the blue background.
                        for (int j = 0; j < finalControl.getChildCount(); j++) {
                            View view = finalControl.getChildAt(j);
                            if (view != v) {
                                view.setBackgroundColor(0xFF62ACFF);
                            } else {
                                view.setBackgroundColor(0xFFf3f3f3);
                                selectedIndex = j;
                            }
                        }
                        // Reloads only when a different control is chosen. Clicking the current
                        // one again only redoes the backgrounds.
                        if (selectedId != v.getId()) {
                            selectedId = v.getId();
                            //清空图表数据seriesSet，dataset，图表视图
                            dataset.clearXTextLabels();
                            dataset.removeAllRenderers();
                            seriesSet.clear();
                            // Clearing rows means onHiddenChanged will reload if this reload fails
                            // to deliver rows.
                            rows.clear();
                            if (chartLayout.getChildAt(1) != null) {
                                chartLayout.removeViewAt(1);
                            }
                            loadData();
                        }
                    }
                });
            }
        }
        // These are created after the click listeners, which is fine because the listeners only
        // run later, but they must exist before loadData below.
        dataset = new XYMultipleSeriesRenderer();
        seriesSet = new XYMultipleSeriesDataset();
        PermissionManager permissionManager = new PermissionManager(getActivity(), "ordergoods");
        permissionManager.setPermissionListener(new PermissionManager.PermissionListener() {

            @Override
            public void onLoaded(Map<String, Boolean> m) {
                // Amounts need the amount permission. For type 9 the cost permission is also
                // required.
                showAmount = m.get("查看金额权限").booleanValue();
                if (type == 9){
                    showAmount &= m.get("查看成本权限");
                }

            }
        });
        // The first load starts as soon as the view is built, using whatever type and date were
        // set before.
        loadData();
        return view;
    }

    public void setControlsVisible(boolean controlsVisible) {
        this.controlsVisible = controlsVisible;
    }
}
