/*
 * Draws a pie chart of one query's amounts per category with a coloured legend, and can flip the
 * chart into a table. setType picks the query before the view exists: 3 and 5 send the date, and 4
 * sends only the user and reads its label and value from other columns. onCreateView builds the
 * renderer, dataset and request provider, asks for permissions and calls loadData. The loadData
 * callback adds one slice, one slice renderer and one legend item per row, and creates the chart
 * view only when the summed absolute values are positive. setDate and onHiddenChanged reload,
 * animateFlip swaps chart and list halfway through a scale animation, and updateIcon keeps the
 * action icon on the mode not shown.
 */
package app.order2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseActivity;
import com.fensatra.t1fy.activity.BaseApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.adapter.SummaryAdapter;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;
import pricing.DataCallback;
import pricing.DataRequest;
import views.Circle;

/**
 * 饼图显示碎片
 */
public class PieChartFragment extends android.support.v4.app.Fragment {
    /**
     * One SimpleSeriesRenderer per slice is added in row order, so renderer index i, slice i and
     * data row i describe the same entry.
     */
    private org.achartengine.renderer.XYMultipleSeriesRenderer renderer;
    /**
     * Category labels with absolute values; each loadData clears and refills it.
     */
    private org.achartengine.model.CategorySeries dataset;
    /**
     * Null until the first load with a positive total; animateFlip builds a new one when returning
     * from the list.
     */
    private org.achartengine.GraphicalView chartView;
    /**
     * Created in onCreateView only when type is 4, with four columns.
     */
    private SummaryAdapter listAdapter;
    /**
     * chartContainer holds the chart or the list; tipsLayout holds the legend items shown inside
     * scrollView.
     */
    private LinearLayout chartContainer, tipsLayout;
    /**
     * Column names from the last non-empty result, used for the list header and by the click
     * listener that animateFlip builds.
     */
    private String[] headers;
    /**
     * Static, so all instances share one array; each onCreateView reloads it from
     * R.array.pieColor.
     */
    private static int[] pieColors;
    private boolean listMode = false;
    private DataRequest dataRequest;
    private ScrollView scrollView;
    private TextView titleText;
    /**
     * Selects query and columns (3, 4 or 5); setType sets it before the view is created.
     */
    private int type = 0;
    /**
     * Starts as today in StringUtils.DATE_FORMAT until setDate changes it; only types 3 and 5 send
     * it.
     */
    private String date = StringUtils.DATE_FORMAT.format(new Date());
    /**
     * Next palette entry; reset on every load so the colours repeat in the same order.
     */
    private int colorIndex = 0;
    /**
     * Rows of the last non-empty result; row i matches slice i.
     */
    private List<Map<String, String>> data;
    private boolean showAmount, showCost;
    /**
     * Sum of the absolute slice values; a chart is drawn only when it is above zero.
     */
    private BigDecimal total = BigDecimal.ZERO;
    private Random random = new Random();

    /**
     * The icon names the mode to switch to: the pie icon in list mode, the list icon otherwise.
     * The cast requires the host activity to be a BaseActivity.
     */
    private void updateIcon() {
        if (listMode)
            ((BaseActivity) getActivity()).setActionIcon(R.drawable.stock_capital_occupy_pie);
        else
            ((BaseActivity) getActivity()).setActionIcon(R.drawable.stock_capital_occupy_list);
    }

    private void loadData() {
        // Without these clears a reload would append slices and renderers to the previous ones and
        // shift the index match with data.
        dataset.clear();
        renderer.clearXTextLabels();
        renderer.clearYTextLabels();
        renderer.removeAllRenderers();
        // chartView is null before the first successful load. The container is cleared while the
        // old chart is still attached or while the list is shown, and list mode is then left.
        if (listMode || (chartView != null && chartView.getParent() != null)) {
            chartContainer.removeAllViews();
        }
        // A reload always ends in chart mode with the legend visible.
        if (listMode) {
            listMode = false;
            scrollView.setVisibility(View.VISIBLE);
            updateIcon();
        }
        total = BigDecimal.ZERO;
        // Resetting here restarts the palette at its first colour for the new rows.
        colorIndex = 0;
        tipsLayout.removeAllViews();
        final DataCallback callback = new DataCallback() {
            @Override
            public void onRequestError(String msg, Exception e) {
                DialogUtils.showToast(getActivity(), msg);
            }

            @Override
            public void onDataLoaded(List<Map<String, String>> rows, final String[] keys, boolean empty) {
                // An empty result leaves data and headers unchanged, so onHiddenChanged tries
                // again while data is still empty.
                if (empty) {
                    DialogUtils.showToast(getActivity(), "没有获取到有效的数据");
                } else {
                    data = rows;
                    headers = keys;
                    int pie = -1;
                    String title;
                    for (Map<String, String> row : rows) {
                        // Rows past the palette get a random opaque colour with channels 0 to 249.
                        // With a 6-colour palette, rows 7 and later are random.
                        pie = colorIndex < pieColors.length ?
                                pieColors[colorIndex ++] : Color.argb(255, random.nextInt(250),
                                random.nextInt(250), random.nextInt(250));
                        org.achartengine.renderer.SimpleSeriesRenderer slice = new org.achartengine.renderer.SimpleSeriesRenderer();
                        slice.setStroke(org.achartengine.renderer.BasicStroke.SOLID);
                        slice.setColor(pie);
                        slice.setShowLegendItem(true);
                        renderer.addSeriesRenderer(slice);
                        // Type 4 takes the label from keys[1] and the value from keys[2] and shows
                        // the value only with both permissions. Other types use keys[2] and
                        // keys[3] and need showAmount alone. Values are made absolute, so -50 and
                        // 50 give equal slices.
                        if (type == 4) {
                            total = total.add(AppUtil.toBigDecimal((Object) row.get(keys[2])).abs());
                            dataset.add(row.get(keys[1]), AppUtil.toBigDecimal((Object) row.get(keys[2])).abs().doubleValue());
                            title = row.get(keys[1]) + ":" + (showAmount && showCost ?
                                    AppUtil.formatAmount((Object) row.get(keys[2])) : "***");
                        } else {
                            total = total.add(AppUtil.toBigDecimal((Object) row.get(keys[3])).abs());
                            dataset.add(row.get(keys[2]), AppUtil.toBigDecimal((Object) row.get(keys[3])).abs().doubleValue());
                            title = row.get(keys[2]) + ":" + (showAmount ?
                                    AppUtil.formatAmount((Object) row.get(keys[3])) : "***");
                        }
                        SpannableStringBuilder style = new SpannableStringBuilder(title);
                        // The span starts at the first colon, so for "A:***" the text ":***" takes
                        // the slice colour.
                        style.setSpan(new ForegroundColorSpan(pie), title.indexOf(":"), title.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        View icon = View.inflate(getActivity(), R.layout.tipslayout, null);
                        ((Circle) icon.findViewById(R.id.view)).setColor(pie);
                        ((TextView) icon.findViewById(R.id.textView)).setText(style);
                        tipsLayout.addView(icon);
                    }
                    // When every value is zero only the legend is filled, and chartView keeps its
                    // previous value.
                    if (total.doubleValue() > 0) {
                        chartView = org.achartengine.ChartFactory.getPieChartView(getActivity(), dataset, renderer);
                        chartContainer.addView(chartView);
                        chartView.repaint();
                        // A tap highlights only the touched slice and toasts its label with the
                        // amount from data at the same index, hidden as "***" under the same
                        // permission rules as the legend. A tap with a null selection changes
                        // nothing.
                        chartView.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        org.achartengine.model.SeriesSelection seriesPoint = chartView.getCurrentSeriesAndPoint();
                                        if (seriesPoint != null) {
                                            for (int i = 0; i < dataset.getItemCount(); i++) {
                                                renderer.getSeriesRendererAt(i).setHighlighted(i == seriesPoint.getPointIndex());
                                            }
                                            chartView.repaint();
                                            if (type == 4) {
                                                DialogUtils.showToast(getActivity(), dataset.getCategory(seriesPoint.getPointIndex()) + ":" + (showAmount && showCost ? AppUtil.formatAmount((Object) data.get(seriesPoint.getPointIndex()).get(keys[2])) : "***")
                                                );
                                            } else {
                                                DialogUtils.showToast(getActivity(), dataset.getCategory(seriesPoint.getPointIndex()) + ":" + (showAmount ? AppUtil.formatAmount((Object) data.get(seriesPoint.getPointIndex()).get(keys[3])) : "***")
                                                );
                                            }
                                        }
                                    }
                                }
                        );
                    }
                }
            }
        };
        List<Object> argumentValues = new ArrayList<>();
        // Type 4 sets no title text because its title view is hidden in onCreateView.
        switch (type) {
            case 3:
                titleText.setText("当前收入的占比分析");
                argumentValues.add(38);
                argumentValues.add(date);
                argumentValues.add(BaseApplication.getLoginUserId());
                break;
            case 4:
                argumentValues.add(52);
                argumentValues.add(BaseApplication.getLoginUserId());
                break;
            case 5:
                titleText.setText("当前费用的占比分析");
                argumentValues.add(35);
                argumentValues.add(date);
                argumentValues.add(BaseApplication.getLoginUserId());
                break;
        }
        // Legend titles use showAmount and showCost as they stand when the rows arrive.
        dataRequest.queryList(callback, argumentValues);
    }

    public List<Map<String, String>> getData() {
        // Returns the field itself, the same list the table is filled from.
        return data;
    }

    public void setDate(String date) {
        this.date = date;
        // Reloads only once dataRequest exists, which happens during view creation, and only while
        // isResumed() holds.
        if (dataRequest != null && isResumed()) {
            loadData();
        }
    }

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        // The framework passes true when the fragment is being hidden, so this branch runs when it
        // becomes visible again. It refreshes the action icon and reloads only when no rows are
        // held yet.
        if (!isVisibleToUser) {
            updateIcon();
            if (StringUtils.isEmpty(data)) {
                loadData();
            }
        }
    }

    public android.support.v4.app.Fragment setType(int type) {
        this.type = type;
        // Returns this so the call can be chained where the fragment is created.
        return this;
    }

    /**
     * 执行翻转动画，在饼图和列表之间切换
     */
    public void animateFlip() {
        // Scales the chart container's parent from 1 to 0 in 300 ms and back in another 300 ms
        // through one REVERSE repeat. The swap in onAnimationRepeat therefore happens while the
        // view has zero width.
        ObjectAnimator scaleBack = ObjectAnimator.ofFloat((ViewGroup) chartContainer.getParent(), "scaleX",
                1.0f, 0.0f);
        scaleBack.setDuration(300);
        scaleBack.setInterpolator(new DecelerateInterpolator());
        scaleBack.setRepeatCount(1);
        scaleBack.setRepeatMode(ObjectAnimator.REVERSE);
        scaleBack.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // With no children no chart has been drawn yet, so the flip only animates.
                if (chartContainer.getChildCount() > 0) {
                    if (!listMode) {
                        scrollView.setVisibility(View.GONE);
                        // 切换到列表
                        chartContainer.removeViewAt(0);
                        ListView listView = new ListView(getActivity());
                        chartContainer.addView(listView);
                        listAdapter.bindListView(listView, false);
                        // 初始化数据
                        listAdapter.fillRow(headers);
                        listAdapter.setItems(data);
                        listView.setAdapter(listAdapter);
                        listMode = true;
                    } else {
                        scrollView.setVisibility(View.VISIBLE);
                        // 切换到饼图
                        chartContainer.removeViewAt(1);
                        chartContainer.removeViewAt(0);
                        // The chart is rebuilt from the kept dataset and renderer, so no new query
                        // is made.
                        chartView = org.achartengine.ChartFactory.getPieChartView(getActivity(), dataset, renderer);
                        chartContainer.addView(chartView);
                        chartView.repaint();
                        listMode = false;
                        chartView.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Same behaviour as the listener set in loadData, but it
                                        // reads headers instead of that callback's keys.
                                        org.achartengine.model.SeriesSelection seriesPoint = chartView.getCurrentSeriesAndPoint();
                                        if (seriesPoint != null) {
                                            for (int i = 0; i < dataset.getItemCount(); i++) {
                                                renderer.getSeriesRendererAt(i).setHighlighted(i == seriesPoint.getPointIndex());
                                            }
                                            chartView.repaint();
                                            if (type == 4) {
                                                DialogUtils.showToast(getActivity(), dataset.getCategory(seriesPoint.getPointIndex()) + ":" + (showAmount && showCost ? AppUtil.formatAmount((Object) data.get(seriesPoint.getPointIndex()).get(headers[2])) : "***")
                                                );
                                            } else {
                                                DialogUtils.showToast(getActivity(), dataset.getCategory(seriesPoint.getPointIndex()) + ":" + (showAmount ? AppUtil.formatAmount((Object) data.get(seriesPoint.getPointIndex()).get(headers[3])) : "***")
                                                );
                                            }
                                        }
                                    }
                                }
                        );
                    }
                    // Runs after either swap so the icon matches the new mode.
                    updateIcon();
                }
            }
        });
        scaleBack.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.piegraph, container, false);
        // Loading the shared palette here makes it ready before loadData's callback reads it.
        pieColors = getResources().getIntArray(R.array.pieColor);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        // Starts empty so onHiddenChanged treats the fragment as not loaded until rows arrive.
        data = new ArrayList<>();
        titleText = (TextView) view.findViewById(R.id.tipsinfo);
        if (type == 4) {
            // 创建列表适配器
            listAdapter = new SummaryAdapter(getActivity());
            listAdapter.setColumnCount(4);
            titleText.setVisibility(View.GONE);
        }
        chartContainer = (LinearLayout) view.findViewById(R.id.layout);
        tipsLayout = (LinearLayout) view.findViewById(R.id.tips);
        // 创建渲染器
        renderer = new org.achartengine.renderer.XYMultipleSeriesRenderer();
        // 创建数据集
        dataset = new org.achartengine.model.CategorySeries("");
        AppUtil.styleChartPlain(renderer);
        renderer.setShowLabels(true);
        renderer.setLabelsColor(Color.BLACK);
        dataRequest = PriceProviderFactory.createPriceProvider(getActivity(), 1);
        if (getActivity() != null) {
            // Converts 16 dp to pixels: at a density of 2.0 the labels are 32 px.
            renderer.setLabelsTextSize(16 * getResources().getDisplayMetrics().density);
        }
        new PermissionManager(getActivity(), "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> permissions) {
                // 是否显示金额
                showAmount = permissions.get("查看金额权限");
                showCost = permissions.get("查看成本权限");
                // For any type other than 3 and 5, showAmount takes the value of showCost, so
                // amounts there need both permissions.
                if (showAmount && type != 3 && type != 5) {
                    showAmount = showCost;
                }
            }
        });
        updateIcon();
        // loadData starts right after the listener is registered and does not wait for onLoaded.
        loadData();
        return view;
    }

    public String getDate() {
        return date;
    }
}
