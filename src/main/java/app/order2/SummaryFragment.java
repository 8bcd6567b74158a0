/*
 * Shows a daily business summary for one date: a pie of three balance shares with percentage
 * labels, seven amounts as text, and two bar charts (receipts against payments, sales against
 * purchases), plus buttons that open detail lists. onCreateView creates the data provider and asks
 * for permissions, and only the permission result calls reload, so the masking flags are set
 * before the first draw. reload clears the previous chart state and views, then queries the
 * provider. Its callback stores the label array and passes each returned row to showSummary, which
 * reads every amount by label position. The renderers, datasets, labels and the percentage total
 * ppt are shared fields, so a redraw relies on reload having reset them first.
 */
package app.order2;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;
import com.fensatra.t1fy.activity.Cash_List;
import com.fensatra.t1fy.activity.Stock_List;
import com.fensatra.t1fy.activity.Today_Income;
import com.fensatra.t1fy.activity.Today_Sale_Pur;

import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;

import pricing.DataCallback;
import pricing.DataRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import views.Circle;

public class SummaryFragment extends Fragment implements View.OnClickListener {
    /**
     * Renderers for the three charts, despite the name: index 0 styles the pie and indices 1 and 2
     * style the two bar charts. showSummary rebuilds them and reload clears them.
     */
    private org.achartengine.renderer.XYMultipleSeriesRenderer[] pieSeries = new org.achartengine.renderer.XYMultipleSeriesRenderer[3];// 统计表对象
    private View rootView;
    /**
     * Bar colours from resources, indexed by bar position; the bar click handlers restore them
     * after a bar was highlighted black.
     */
    private int[] barColors;
    private int[] pieColors;
    /**
     * Sum of the absolute values of the first three amounts, used as the divisor for the
     * percentage labels. It is reset only in reload, so each showSummary call adds to whatever is
     * already there.
     */
    private BigDecimal ppt = BigDecimal.ZERO;
    /**
     * Keys returned with the data. showSummary needs at least seven in fixed order: 0 to 2 are the
     * pie shares, 3 and 4 the receipt/payment bars, 5 and 6 the sale/purchase bars. The field
     * stays null until the first response arrives.
     */
    private String[] labels;
    /**
     * Largest bar value of the chart being built; together with minCol it sets the y range, and
     * both start at zero so the range always includes zero.
     */
    private BigDecimal col = BigDecimal.ZERO;
    private BigDecimal minCol = BigDecimal.ZERO;
    /**
     * Bar datasets; showSummary fills indices 1 and 2 and reload clears any that exist.
     */
    private org.achartengine.model.XYMultipleSeriesDataset[] serviceseries = new org.achartengine.model.XYMultipleSeriesDataset[3];// 柱状图数据集
    private DecimalFormat format = new DecimalFormat("0.00");
    private DataRequest loader;
    /**
     * Query date, today by default, formatted with StringUtils.DATE_FORMAT; it is also passed to
     * every detail screen except the stock list.
     */
    private String date = StringUtils.DATE_FORMAT.format(new Date());
    /**
     * Both permission flags stay false until the permission listener fires, so any draw before
     * that shows masked amounts.
     */
    private boolean showCost;
    private boolean showAmount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only the two colour arrays, the provider and the button listeners are set up here; the
        // charts come later from the data callback.
        rootView = inflater.inflate(R.layout.graph_layout, container, false);
        pieColors = getResources().getIntArray(R.array.pieColor);
        barColors = getResources().getIntArray(R.array.barcolor);
        ImageButton cash_btn = (ImageButton) rootView.findViewById(R.id.cash_btn);
        ImageButton bank_btn = (ImageButton) rootView.findViewById(R.id.bank_btn);
        ImageButton stock_btn = (ImageButton) rootView.findViewById(R.id.stock_btn);
        ImageButton today_in_btn = (ImageButton) rootView.findViewById(R.id.today_in_btn);
        ImageButton today_pay_btn = (ImageButton) rootView.findViewById(R.id.today_pay_btn);
        ImageButton today_sale_btn = (ImageButton) rootView.findViewById(R.id.today_sale_btn);
        ImageButton today_purchase_btn = (ImageButton) rootView.findViewById(R.id.today_purchase_btn);
        // The provider must exist before the permission result arrives, because reload calls
        // loader.query.
        loader = PriceProviderFactory.createPriceProvider(getActivity(), 1);
        stock_btn.setOnClickListener(this);
        cash_btn.setOnClickListener(this);
        bank_btn.setOnClickListener(this);
        today_in_btn.setOnClickListener(this);
        today_pay_btn.setOnClickListener(this);
        today_sale_btn.setOnClickListener(this);
        today_purchase_btn.setOnClickListener(this);
        // The permission load is asynchronous; reload runs only when the result is delivered,
        // after both flags are assigned.
        new PermissionManager(getActivity(), "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> r) {
                showAmount = r.get("查看金额权限");
                showCost = r.get("查看成本权限");
                reload();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // rootView is removed from its parent when still attached, so the same view can later be
        // placed in another container.
        if (rootView.getParent() != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible this reloads only while StringUtils.isEmpty reports labels empty,
        // for example before any response arrived; a fragment that already has labels keeps its
        // charts.
        if (!hidden && StringUtils.isEmpty(labels)) reload();
    }

    private void reload() {
        // Clearing the datasets and renderers stops old series, labels and slice renderers from
        // piling up on the next draw.
        for (org.achartengine.model.XYMultipleSeriesDataset seri : serviceseries) {
            if (seri != null) seri.clear();
        }
        for (org.achartengine.renderer.XYMultipleSeriesRenderer p : pieSeries) {
            if (p != null) {
                p.clearXTextLabels();
                p.clearYTextLabels();
                p.removeAllRenderers();
            }
        }
        // ppt must start from zero before the next response, or the percentages would be divided
        // by the sum of old and new amounts.
        ppt = BigDecimal.ZERO;
        ViewGroup graphLayout = (ViewGroup) rootView.findViewById(R.id.graph_layout);
        // showSummary adds a new chart view to each of these three containers on every draw, so
        // the old views are removed here first.
        graphLayout.removeAllViews();
        ViewGroup today_bar = (ViewGroup) rootView.findViewById(R.id.today_bar);
        today_bar.removeAllViews();
        ViewGroup today_total = (ViewGroup) rootView.findViewById(R.id.today_total);
        today_total.removeAllViews();

        DataCallback callback = new DataCallback() {
            @Override
            public void onRequestError(String msg, Exception e) {
                // A failed request only shows the message as a toast; the charts stay cleared.
                DialogUtils.showToast(getActivity(), msg);
            }
            @Override
            public void onDataLoaded(List<Map<String, String>> list, String[] labels, boolean empty) {
                // labels is stored even when the result is empty or nothing is drawn, and onHiddenChanged
                // only reloads while labels is empty.
                SummaryFragment.this.labels = labels;
                // A response can arrive after the fragment lost its activity, and drawing needs
                // the activity for chart views and resources.
                if (getActivity() != null && !empty) {
                    for(final Map<String, String> map : list) {
                        showSummary(map);
                    }
                }
            }
        };
        // The request passes 15, the current date and the logged-in user id; the same callback
        // serves every reload.
        loader.query(callback, 15, date, BaseApplication.getLoginUserId());
    }
    public void setDate(String date) {
        this.date = date;
        // When no view was created yet or the fragment is not resumed, the new date is only stored
        // and is used by the next reload.
        if (loader != null && isResumed()) reload();
    }

    public String getDate() {
        return date;
    }
    public void showSummary(Map<String, String> result) {
        // Any exception, such as a labels array shorter than seven, is printed and the rest of the
        // drawing is skipped, so the screen may be left partly filled.
        try {
            TextView cashView = (TextView) this.rootView.findViewById(R.id.cash_number);
            TextView creditView = (TextView) this.rootView.findViewById(R.id.stock_number);
            TextView receiveView = (TextView) this.rootView.findViewById(R.id.bank_number);

            TextView today_inView = (TextView) this.rootView.findViewById(R.id.today_in);
            TextView today_payView = (TextView) this.rootView.findViewById(R.id.today_pay);
            TextView today_saleView = (TextView) this.rootView.findViewById(R.id.today_sales);
            TextView today_purchaseView = (TextView) this.rootView
                    .findViewById(R.id.today_purchase);

            TextView cashPPT = (TextView) this.rootView.findViewById(R.id.cash_ppt);
            TextView creditPPT = (TextView) this.rootView.findViewById(R.id.stock_ppt);
            TextView comPPT = (TextView) this.rootView.findViewById(R.id.comp);

            // ppt sums absolute values so that negative amounts still count toward the total:
            // amounts 300, -100 and 600 give ppt 1000.
            for (int i = 0; i < 3; i++) {
                ppt = ppt.add(AppUtil.toBigDecimal(result.get(labels[i])).abs());
            }
            // With a zero total there is nothing to divide by, so each label shows 0.00% instead.
            if (ppt.doubleValue() != 0) {
                // Each share keeps its sign in the numerator: with ppt 1000, 300 becomes
                // 300*100/1000 = 30.00% and -100 becomes -10.00%, rounded half up to two places.
                cashPPT.setText(StringUtils.concat(new String[] {
                        labels[0],
                        " ",
                        AppUtil.formatAmount(AppUtil.toBigDecimal(result.get(labels[0]))//
                                .multiply(StringUtils.HUNDRED)//
                                .divide(ppt, 2, BigDecimal.ROUND_HALF_UP),2),
                        "%"}));
                comPPT.setText(StringUtils.concat(new String[] {
                        labels[1],
                        " ",
                        AppUtil.formatAmount(AppUtil.toBigDecimal(result.get(labels[1]))//
                                .multiply(StringUtils.HUNDRED)//
                                .divide(ppt, 2, BigDecimal.ROUND_HALF_UP),2),
                        "%"}));
                creditPPT.setText(StringUtils.concat(new String[] {
                        labels[2],
                        " ",
                        AppUtil.formatAmount(AppUtil.toBigDecimal(result.get(labels[2]))//
                                .multiply(StringUtils.HUNDRED)//
                                .divide(ppt, 2, BigDecimal.ROUND_HALF_UP),2),
                        "%"}));

            } else {
                // Unlike the branch above, the label and the text are joined with no space between
                // them.
                cashPPT.setText(StringUtils.concat(new String[] {labels[0], "0.00%"}));
                creditPPT.setText(StringUtils.concat(new String[] {labels[2], "0.00%"}));
                comPPT.setText(StringUtils.concat(new String[] {labels[1], "0.00%"}));
            }
            // 显示各项金额，无权限时隐藏
            cashView.setText(showAmount?AppUtil.formatAmount(result.get(labels[0])):"***元");
            // The stock amount (labels[2]) and the purchase amount (labels[6]) need both the
            // amount and the cost permission; the other amounts need only the amount permission.
            creditView.setText(showAmount&&showCost?AppUtil.formatAmount(result.get(labels[2])):"***元");
            receiveView.setText(showAmount?AppUtil.formatAmount(result.get(labels[1])):"***元");
            today_inView.setText(showAmount?AppUtil.formatAmount(result.get(labels[3])):"***元");
            today_payView.setText(showAmount?AppUtil.formatAmount(result.get(labels[4])):"***元");
            today_saleView.setText(showAmount?AppUtil.formatAmount(result.get(labels[5])):"***元");
            today_purchaseView.setText(showAmount&&showCost?AppUtil.formatAmount(result.get(labels[6])):"***元");

//---- 结构比率 begin ----------------------------------------------------------------------------------
            Circle[] rectColors = {
                    (Circle) rootView.findViewById(R.id.cashicon),
                    (Circle) rootView.findViewById(R.id.bankicon),
                    (Circle) rootView.findViewById(R.id.stock_pic)
            };
            // The pie renderer is created anew on every draw, with a transparent background and
            // margins.
            pieSeries[0] = new org.achartengine.renderer.XYMultipleSeriesRenderer();// 统计表对象
            org.achartengine.model.CategorySeries pieDonutSeries = new org.achartengine.model.CategorySeries("");//数据集
            AppUtil.styleChartPlain(pieSeries[0]);
            pieSeries[0].setBackgroundColor(0);
            pieSeries[0].setMarginsColor(0);
            org.achartengine.renderer.SimpleSeriesRenderer pieSlice;
            for(int i = 0; i < 3; i++) {
                // Slices use absolute values because the pie cannot draw negative shares; the same
                // colour is set on the matching Circle icon so the legend icons match the slices.
                pieDonutSeries.add(labels[i], AppUtil.toBigDecimal(result.get(labels[i])).abs().doubleValue());
                pieSlice = new org.achartengine.renderer.SimpleSeriesRenderer();
                pieSlice.setStroke(org.achartengine.renderer.BasicStroke.SOLID);
                pieSlice.setColor(pieColors[i]);
                rectColors[i].setColor(pieColors[i]);
                pieSlice.setShowLegendItem(false);
                pieSeries[0].addSeriesRenderer(pieSlice);
            }
            RelativeLayout graphLayout = (RelativeLayout) rootView.findViewById(R.id.graph_layout);
            // The pie view is added to graph_layout, which reload emptied beforehand.
            org.achartengine.GraphicalView pie = org.achartengine.ChartFactory.getPieChartView(getActivity(), pieDonutSeries, pieSeries[0]);
            graphLayout.addView(pie);
            pie.repaint();
//---- 结构比率 end ------------------------------------------------------------------------------------

//---- 今日统计-收付款 begin ---------------------------------------------------------------------------
            LinearLayout today_bar = (LinearLayout) rootView.findViewById(R.id.today_bar);
            serviceseries[1] = new org.achartengine.model.XYMultipleSeriesDataset();// 柱状图数据集
            pieSeries[1] = new org.achartengine.renderer.XYMultipleSeriesRenderer();
            org.achartengine.model.XYSeries point;
            // Both bounds restart at zero for this chart, so a chart with only positive values
            // still has its y range starting below zero.
            minCol = BigDecimal.ZERO;
            col = BigDecimal.ZERO;
            for (int i = 0; i < 2; i++) {
                // col keeps the larger of itself and each receipt/payment value: for 500 and 1200,
                // col ends at 1200 and minCol stays 0.
                col = col
                        .compareTo(AppUtil.toBigDecimal(result.get(labels[i+3]))) < 0 ?
                                AppUtil.toBigDecimal(result
                                        .get(labels[i+3])) : col;
                minCol = minCol
                        .compareTo(AppUtil.toBigDecimal(result
                                .get(labels[i+3]))) > 0 ?
                                AppUtil.toBigDecimal(result
                                        .get(labels[i+3])) : minCol;

                point = new org.achartengine.model.XYSeries("");
                // Each value is rounded to StringUtils.AMOUNT_SCALE half up before being turned
                // into a double for the chart.
                point.add(i+1, AppUtil.toBigDecimal(result.get(labels[i+3])).setScale(
                        StringUtils.AMOUNT_SCALE, RoundingMode.HALF_UP).doubleValue());
                // Each bar is its own series with one point at x = i + 1, so each has its own
                // renderer and colour, and the click handler can find the bar by its x value.
                serviceseries[1].addSeries(point);

                org.achartengine.renderer.XYSeriesRenderer barStyle = new org.achartengine.renderer.XYSeriesRenderer();// 定义柱形显示风格
                barStyle.setShowLegendItem(false);
                barStyle.setColor(barColors[i]);
                // Values over the bars are drawn only when amounts may be shown.
                if (showAmount) {
                    barStyle.setDisplayChartValues(true);
                }
                barStyle.setChartValuesTextSize(getResources().getDisplayMetrics().density * 12);
                barStyle.setFillPoints(true);
                barStyle.setChartValuesFormat(format);
                pieSeries[1].addSeriesRenderer(barStyle); // 统计表对象添加柱形风格对象
                pieSeries[1].addXTextLabel(i+1, labels[i+3]);
            }

            DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
            // The bar area is a fifth of the screen width, split evenly between the series: 1080
            // pixels gives 216, and with two series each bar is 108 pixels wide.
            int width = dm.widthPixels * 4 / 20;
            int barWidth = width / serviceseries[1].getSeriesCount();

            AppUtil.styleChartCentered(pieSeries[1]);
            pieSeries[1].setBackgroundColor(0);
            pieSeries[1].setBarWidth((float) barWidth);
            pieSeries[1].setShowCustomTextGrid(true);
            pieSeries[1].setBarSpacing(1.0);
            pieSeries[1].setYLabels(1);
            // X runs from 0 to 3 so bars at 1 and 2 have room on both sides; y gets 200 of margin:
            // minCol 0 and col 1200 give a range of -200 to 1400.
            pieSeries[1].setRange(new double[] { 0, 3, minCol.doubleValue() - 200,
                    col.doubleValue() + 200 });

            pieSeries[1].setXLabelsPadding(getResources().getDisplayMetrics().density * 8);
            // The sizes and margins scale with display density and are set only while the fragment
            // is attached.
            if (getActivity() != null) {
                pieSeries[1]
                        .setLabelsTextSize(getResources().getDisplayMetrics().density * 15);
                pieSeries[1]
                        .setLegendTextSize(getResources().getDisplayMetrics().density * 15);
                pieSeries[1]
                        .setMargins(
                                new int[] {
                                        (int) (getResources().getDisplayMetrics().density * 12),
                                        (int) (getResources().getDisplayMetrics().density * 10),
                                        5, 5 });
            }
            final org.achartengine.GraphicalView bar = org.achartengine.ChartFactory.getBarChartView(getActivity(), serviceseries[1], pieSeries[1],
                    org.achartengine.chart.BarChart.Type.STACKED);
            today_bar.addView(bar);
            bar.repaint();
            // A tap either highlights the bar under the touch or, when no bar is hit, restores
            // every bar's colour.
            bar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    org.achartengine.model.SeriesSelection positionXY = bar.getCurrentSeriesAndPoint();
                    if (positionXY != null) {
                        // Renderer positions are zero-based while x values start at 1, so the
                        // matching bar is renderer i - 1; it turns black and its label and value
                        // are toasted, or "***" without the amount permission.
                        for (int i = 1; i <= pieSeries[1].getSeriesRendererCount(); i++) {
                            if (((int) positionXY.getXValue()) == i) {
                                pieSeries[1].getSeriesRendererAt(i - 1).setColor(Color.BLACK);
                                DialogUtils.showToast(
                                        getActivity(),
                                        pieSeries[1].getXTextLabel(Double.valueOf(i)) + ":"
                                                + (showAmount?AppUtil.formatAmount(Double.valueOf(serviceseries[1]
                                                        .getSeriesAt(i - 1).getY(0))):"***"));
                            } else {
                                // Bars that were not tapped get their resource colour back,
                                // wrapping over barColors by position.
                                int j = (i - 1) % barColors.length;
                                pieSeries[1].getSeriesRendererAt(i - 1).setColor(barColors[j]);
                            }
                        }
                        bar.repaint();
                    } else {
                        // A tap outside every bar undoes any earlier highlight.
                        for (int i = 0; i < pieSeries[1].getSeriesRendererCount(); i++) {
                            int j = i % barColors.length;
                            pieSeries[1].getSeriesRendererAt(i).setColor(barColors[j]);
                        }
                        bar.repaint();
                    }
                }
            });
//---- 今日统计-收付款 end ----------------------------------------------------------------------------

//---- 今日统计-销售采购 begin -------------------------------------------------------------------------

            LinearLayout today_total = (LinearLayout) rootView.findViewById(R.id.today_total);
            serviceseries[2] = new org.achartengine.model.XYMultipleSeriesDataset();// 柱状图数据集
            pieSeries[2] = new org.achartengine.renderer.XYMultipleSeriesRenderer();

            // The bounds restart for the sale/purchase chart so the previous chart's extremes do
            // not affect its range.
            minCol = BigDecimal.ZERO;
            col = BigDecimal.ZERO;
            // The same min/max scan and one-series-per-bar layout as the receipts chart, using
            // labels 5 and 6.
            for (int i = 0; i < 2; i++) {
                col = col
                        .compareTo(AppUtil.toBigDecimal(result.get(labels[i+5]))) < 0 ?
                                AppUtil.toBigDecimal(result
                                        .get(labels[i+5]))
                                : col;
                minCol = minCol
                        .compareTo(AppUtil.toBigDecimal(result
                                .get(labels[i+5]))) > 0 ?
                                AppUtil.toBigDecimal(result
                                        .get(labels[i+5]))
                                : minCol;

                point = new org.achartengine.model.XYSeries("");
                point.add(i+1, AppUtil.toBigDecimal(result.get(labels[i+5])).setScale(StringUtils.AMOUNT_SCALE,
                        RoundingMode.HALF_UP).doubleValue());
                serviceseries[2].addSeries(point);

                org.achartengine.renderer.XYSeriesRenderer barStyle = new org.achartengine.renderer.XYSeriesRenderer();// 定义柱形显示风格
                barStyle.setShowLegendItem(false);
                barStyle.setColor(barColors[i]);
                barStyle.setFillPoints(true);
                // The purchase bar (i == 1) shows its value only with both permissions, matching
                // the masked purchase text; the sale bar needs only the amount permission.
                if (i==1) {
                    if (showAmount && showCost)
                        barStyle.setDisplayChartValues(true);
                } else {
                    if (showAmount)
                        barStyle.setDisplayChartValues(true);
                }

                barStyle.setChartValuesTextSize(getResources().getDisplayMetrics().density * 12);
                barStyle.setChartValuesFormat(format);
                pieSeries[2].addSeriesRenderer(barStyle); // 统计表对象添加柱形风格对象
                pieSeries[2].addXTextLabel(i + 1, labels[i+5]);
            }

            AppUtil.styleChartCentered(pieSeries[2]);
            pieSeries[2].setYLabels(1);
            pieSeries[2].setBackgroundColor(0);
            // Reuses the width computed for the first chart so both bar charts have equally wide
            // bars.
            pieSeries[2].setBarWidth((float) barWidth);
            pieSeries[2].setBarSpacing(2.0);
            // This chart uses 150 of y margin instead of 200: sales 800 and purchases -300 give a
            // range of -450 to 950.
            pieSeries[2].setRange(new double[] { 0, 3, minCol.doubleValue() - 150,
                    col.doubleValue() + 150 });
            pieSeries[2].setXLabelsPadding(getResources().getDisplayMetrics().density * 8);

            if (getActivity() != null) {
                pieSeries[2]
                        .setLabelsTextSize(getResources().getDisplayMetrics().density * 15);
                pieSeries[2]
                        .setLegendTextSize(getResources().getDisplayMetrics().density * 15);
                pieSeries[2]
                        .setMargins(new int[] { (int) (getResources()
                                .getDisplayMetrics().density * 12), (int) (getResources()
                                .getDisplayMetrics().density * 10), 5, 5 });
            }
            final org.achartengine.GraphicalView today_total_view = org.achartengine.ChartFactory.getBarChartView(getActivity(), serviceseries[2], pieSeries[2],
                    org.achartengine.chart.BarChart.Type.STACKED);
            today_total.addView(today_total_view);
            today_total_view.repaint();

            today_total_view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    org.achartengine.model.SeriesSelection positionXY = today_total_view
                            .getCurrentSeriesAndPoint();
                    if (positionXY != null) {
                        for (int i = 1; i <= pieSeries[2].getSeriesRendererCount(); i++) {
                            if (((int) positionXY.getXValue()) == i) {
                                pieSeries[2].getSeriesRendererAt(i - 1).setColor(Color.BLACK);
                                // The second bar is the purchase amount, so its toast needs the
                                // cost permission as well.
                                if (i==2) {
                                    DialogUtils.showToast(
                                            getActivity(),
                                            pieSeries[2].getXTextLabel(Double.valueOf(i))
                                            + ":"
                                            + (showAmount && showCost?AppUtil.formatAmount(Double.valueOf(serviceseries[2]
                                            .getSeriesAt(i - 1).getY(0))):"***"));
                                } else {
                                    DialogUtils.showToast(
                                            getActivity(),
                                            pieSeries[2].getXTextLabel(Double.valueOf(i))
                                            + ":"
                                            + (showAmount?AppUtil.formatAmount(Double.valueOf(serviceseries[2]
                                            .getSeriesAt(i - 1).getY(0))):"***"));
                                }

                            } else {
                                int j = i - 1 % barColors.length;
                                pieSeries[2].getSeriesRendererAt(i - 1).setColor(
                                        barColors[j]);
                            }
                        }
                        today_total_view.repaint();
                    } else {
                        // As in the first chart, a tap that hits no bar puts every bar back to its
                        // resource colour.
                        for (int i = 0; i < pieSeries[2].getSeriesRendererCount(); i++) {
                            int j = i % barColors.length;
                            pieSeries[2].getSeriesRendererAt(i).setColor(barColors[j]);
                        }
                        today_total_view.repaint();
                    }

                }
            });
//---- 今日统计-销售采购 end --------------------------------------------------------------------------

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each button opens a detail screen; apart from the stock list, each passes the current
        // date, a screen title and its own Callno value.
        switch (v.getId()) {
            // The stock list is started without extras, so it does not receive the selected date.
            case R.id.stock_btn:
                intent = new Intent(getActivity(), Stock_List.class);
                startActivity(intent);
                break;
            // The cash and bank buttons open the same screen with the same title; only the Callno
            // value tells them apart.
            case R.id.cash_btn:
                intent = new Intent(getActivity(), Cash_List.class);
                intent.putExtra("Callno", 16);
                intent.putExtra("date", date);
                intent.putExtra("title", "现金银行统计");
                startActivity(intent);
                break;
            case R.id.bank_btn:
                intent = new Intent(getActivity(), Cash_List.class);
                intent.putExtra("Callno", 17);
                intent.putExtra("date", date);
                intent.putExtra("title", "现金银行统计");
                startActivity(intent);
                break;
            // Receipts and payments share Today_Income, and sales and purchases below share
            // Today_Sale_Pur; Callno and title select the list shown.
            case R.id.today_in_btn:
                intent = new Intent(getActivity(), Today_Income.class);
                intent.putExtra("title", "今日收款");
                intent.putExtra("date", date);
                intent.putExtra("Callno", 19);
                startActivity(intent);
                break;
            case R.id.today_pay_btn:
                intent = new Intent(getActivity(), Today_Income.class);
                intent.putExtra("Callno", 20);
                intent.putExtra("date", date);
                intent.putExtra("title", "今日付款");
                startActivity(intent);
                break;
            case R.id.today_sale_btn:
                intent = new Intent(getActivity(), Today_Sale_Pur.class);
                intent.putExtra("Callno", 21);
                intent.putExtra("date", date);
                intent.putExtra("title", "今日销售列表");
                startActivity(intent);
                break;
            case R.id.today_purchase_btn:
                intent = new Intent(getActivity(), Today_Sale_Pur.class);
                intent.putExtra("Callno", 22);
                intent.putExtra("date", date);
                intent.putExtra("title", "今日采购列表");
                startActivity(intent);
                break;

            default:
                break;
        }
    }
}
