/*
 * Shows a line chart of values per month, loaded from a price provider, and can flip it into a
 * list of the same rows. onCreateView builds the dataset, series and renderer and calls
 * refreshData, which clears the chart and sends a request shaped by chartType. onDataLoaded stores
 * the schema and rows in keywords and items, then redraws. populateChart passes each row to
 * addPoint, which grows the shared line series and adds a one-point series with its own renderer.
 * switchView animates a horizontal flip and swaps views at its midpoint, and listMode records
 * which view is showing.
 */
package app.order2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseActivity;
import com.fensatra.t1fy.activity.BaseApplication;

import app.adapter.SimpleReportAdapter;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;
import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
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

public class OrderChartFragment extends Fragment {
	private SimpleReportAdapter listAdapter;
	private XYMultipleSeriesDataset dataset;
	private XYMultipleSeriesRenderer renderer;
	private LinearLayout chartContainer;
	private XYSeries series;
	/**
	 * Read by refreshData each time it builds a request, so a type set after onCreateView only
	 * applies on the next refresh. The default 0 sends an empty request.
	 */
	private int chartType = 0;
	/**
	 * True while chartContainer holds the ListView, false while it holds the chart.
	 */
	private boolean listMode = false;
	private List<Map<String, String>> items;
	/**
	 * Set only by the permission listener in onCreateView. Until that fires it stays false, and
	 * tapped points show "***" instead of the amount.
	 */
	private boolean showAmount;
	private BigDecimal maxValue = BigDecimal.ZERO;
	private BigDecimal minValue = BigDecimal.ZERO;
	private DecimalFormat decimalFormat = new DecimalFormat("0.00");
	/**
	 * Today's date, formatted with StringUtils.DATE_FORMAT. Only chart type 1 sends it.
	 */
	private String date = StringUtils.DATE_FORMAT.format(new Date());
	/**
	 * Column names from the last non-empty response. addPoint reads indexes 0 and 2, so the schema
	 * needs at least three columns.
	 */
	private String[] keywords;
	private DataRequest loader;
	/**
	 * Sets the activity's action icon from listMode: one drawable while the list shows and the
	 * other while the chart shows.
	 */
	private void updateIcon(){
		if(listMode){
		((BaseActivity)getActivity()).setActionIcon(R.drawable.stock_capital_occupy_line);
		}else{
		((BaseActivity)getActivity()).setActionIcon(R.drawable.stock_capital_occupy_list);
		}
	}
	/**
	 * Adds the shared line series to the dataset, with its renderer, before addPoint appends the
	 * one-point series. Dataset and renderer indexes therefore stay paired: index 0 is the line
	 * and later indexes are single points. Callers clear both first, or series and renderers would
	 * pile up.
	 */
	private void initChart() {
		XYSeriesRenderer style = new XYSeriesRenderer();
		style.setColor(Color.RED);
		style.setPointStyle(PointStyle.CIRCLE);
		// Sizes are scaled by screen density. With density 2, the point stroke is 16 px and the
		// line is 3 px.
		style.setPointStrokeWidth(8 * getResources().getDisplayMetrics().density);
		style.setLineWidth(1.5f * getResources().getDisplayMetrics().density);
		style.setFillPoints(true);
		style.setShowLegendItem(false);
		style.setFillPoints(true);
		dataset.addSeries(series);
		AppUtil.styleChartBold(this.renderer);
		renderer.addSeriesRenderer(style);
		renderer.setYLabels(1);
		// Touches within 20 dp of a point still select it for the click listener below.
		renderer.setSelectableBuffer((int) (getResources().getDisplayMetrics().density * 20));
	}
	/**
	 * Rebuilds the series from items and puts a new GraphicalView into chartContainer. Every
	 * caller empties the container first, so only one chart is shown.
	 */
	private void populateChart() {
		series.clear();
		maxValue = BigDecimal.ZERO;
		minValue = BigDecimal.ZERO;
		for (Map<String, String> map : items) {
			this.addPoint(map);
		}
		// maxValue and minValue restart at zero for each drawing, so the bounds always include zero.
		// For example, values from 300 to 2500 give -100 and 2600.
		renderer.setRange(new double[] { 0, 13, minValue.doubleValue() -100 , maxValue.doubleValue() + 100 });
		renderer.setLabelsTextSize(getResources().getDisplayMetrics().density * 15);
		renderer.setLegendTextSize(getResources().getDisplayMetrics().density * 15);
		renderer.setMargins(new int[] { (int) (getResources().getDisplayMetrics().density * 12),
				(int) (getResources().getDisplayMetrics().density * 12), 5, 5 });
		renderer.setPointSize(getResources().getDisplayMetrics().density * 6 );
		final GraphicalView chart = ChartFactory.getLineChartView(getActivity(), dataset, renderer);
		chartContainer.addView(chart);
		chart.repaint();
		// Every series renderer is reset to red before the touched series, if any, turns black, so
		// only the latest selection stays highlighted.
		chart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SeriesSelection point = chart.getCurrentSeriesAndPoint();
				for (int i = 1; i <= renderer.getSeriesRendererCount(); i++) {
					renderer.getSeriesRendererAt(i - 1).setColor(Color.RED);
				}
				if (point != null) {
					renderer.getSeriesRendererAt(point.getSeriesIndex()).setColor(Color.BLACK);
					// The toast shows the x value as an integer followed by 月, then the formatted
					// value or "***" when showAmount is false.
					DialogUtils.showToast(
							getActivity(),
							(int) point.getXValue() + "月："
									+ (showAmount ? AppUtil.formatAmount(point.getValue()) : "***"));
				}
				chart.repaint();

			}
		});
	}

	/**
	 * Redraws at once from the current items, which may be empty or from a previous load, and then
	 * requests fresh rows. The callback repeats the same reset when data arrives.
	 */
	private void refreshData() {
		dataset.clear();
		renderer.clearXTextLabels();
		renderer.clearYTextLabels();
		renderer.removeAllRenderers();
		chartContainer.removeAllViews();
		initChart();
		populateChart();
		listMode = false;
		DataCallback callback = new DataCallback() {

			@Override
			public void onRequestError(String error, Exception e) {
				DialogUtils.showToast(getActivity(), error);
			}

			@Override
			public void onDataLoaded(List<Map<String, String>> data, String[] schema, boolean empty) {
				// Skips the update if the fragment is no longer attached, since the chart needs
				// the activity and its resources.
				if(getActivity()==null)return;
				if (!empty) {
					keywords = schema;
					items = data;
					dataset.clear();
					renderer.clearXTextLabels();
					renderer.clearYTextLabels();
					renderer.removeAllRenderers();
					chartContainer.removeAllViews();
					initChart();
					populateChart();
					listMode = false;
				} else {
					DialogUtils.showToast(getActivity(), "没有获取到有效的数据");
				}
			}
		};
		List<Object> request = new ArrayList<Object>();
		// Type 1 sends 53, the date (today unless setDate chose another) and the user id. Type 2
		// sends 51 and the user id. Any other type sends an empty request.
		switch (chartType) {
		case 1:
			request.add(53);
			request.add(date);
			request.add(BaseApplication.getLoginUserId());
			break;
		case 2:
			request.add(51);
			request.add(BaseApplication.getLoginUserId());
			break;
		}
		// Results come back through the callback above.
		loader.queryList(callback,request);
	}

	public void switchView() {
		// With one REVERSE repeat, the container's scaleX goes 1 to 0 and back to 1 over 600 ms.
		// onAnimationRepeat fires once, at the moment the container has zero width.
		final ObjectAnimator animator = ObjectAnimator.ofFloat(chartContainer, "scaleX", 1.0f, 0.0f);
		animator.setDuration(300);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.setRepeatCount(1);
		animator.setRepeatMode(ValueAnimator.REVERSE);
		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {

			}

			// halfway through the flip, swap between the chart and the list
			@Override
			public void onAnimationRepeat(Animator arg0) {
				if (!listMode) {
					// Renderers and dataset are cleared only when a chart is actually showing. The
					// list then shows keywords as headers and items as rows.
					if (chartContainer.getChildCount() > 0 && chartContainer.getChildAt(0) instanceof GraphicalView) {
						renderer.removeAllRenderers();
						dataset.clear();
					}
					chartContainer.removeAllViews();
					ListView listView = new ListView(getActivity());
					chartContainer.addView(listView);
					listAdapter.bindListView(listView, false);
					listAdapter.fillRow(keywords);
					listAdapter.setItems(items);
					listView.setAdapter(listAdapter);
					listMode = true;
				} else {
					chartContainer.removeAllViews();
					initChart();
					populateChart();
					listMode = false;
				}
				updateIcon();
			}

			@Override
			public void onAnimationEnd(Animator arg0) {

			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}
		});
		animator.start();
	}
	/**
	 * Stores the date and reloads at once. Only chart type 1 puts the date in the request.
	 */
	public void setDate(String date){
		this.date = date;
		refreshData();
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When the fragment is shown again, it reloads only if StringUtils.isEmpty reports items
		// as empty. Otherwise it keeps what it already has.
		if(!hidden){
			if(StringUtils.isEmpty( items)){
				refreshData();
			}
		}
		if(!hidden){
			updateIcon();
		}
	}
	/**
	 * Returns this so the type can be set in the same expression that creates the fragment.
	 */
	public Fragment setChartType(int type) {
		chartType = type;
		return this;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.linegraph, container, false);
		// items must be a list before refreshData runs, because populateChart iterates it before
		// any data arrives. Likewise, loader is created before refreshData uses it.
		items = new ArrayList<Map<String, String>>();
		chartContainer = (LinearLayout) view.findViewById(R.id.layout);
		listAdapter = new SimpleReportAdapter(getActivity());
		dataset = new XYMultipleSeriesDataset();
		series = new XYSeries("");
		renderer = new XYMultipleSeriesRenderer();
		initChart();
		new PermissionManager(getActivity(), "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {

			@Override
			public void onLoaded(Map<String, Boolean> permissions) {
				showAmount = permissions.get("查看金额权限");
			}
		});
        loader = PriceProviderFactory.createPriceProvider(getActivity(), 1);
		updateIcon();
		refreshData();
		return view;
	}
	public String getDate(){
		return date;
	}
	/**
	 * Example: a row with month "4" and value "1500" adds (4, 1500.0) to the line, adds a
	 * one-point series at (4, 1500.0), raises maxValue to 1500 if it was lower, and places the
	 * label "4" at x 4.0. intValue truncates a fractional month, so "4.7" is plotted at 4 while
	 * its label sits at 4.7.
	 */
	public void addPoint(Map<String, String> map) {
		// Column 0 is the month (x) and column 2 the value; column 1 is not read. Values are
		// rounded HALF_UP to StringUtils.AMOUNT_SCALE; with a scale of 2, 12.345 becomes 12.35.
		BigDecimal month = AppUtil.toBigDecimal(map.get(keywords[0]));

		// The bounds compare unrounded values, while the plotted values are rounded.
		maxValue = AppUtil.toBigDecimal(map.get(keywords[2])).compareTo(maxValue) > 0 ? AppUtil
				.toBigDecimal(map.get(keywords[2])) : maxValue;
		minValue = AppUtil.toBigDecimal(map.get(keywords[2])).compareTo(minValue) < 0 ? AppUtil
				.toBigDecimal(map.get(keywords[2])) : minValue;
		series.add(month.intValue(), AppUtil.toBigDecimal(map.get(keywords[2])).setScale(StringUtils.AMOUNT_SCALE, RoundingMode.HALF_UP)
				.doubleValue());
		XYSeries pointdata = new XYSeries("");
		pointdata.add(month.intValue(), AppUtil.toBigDecimal(map.get(keywords[2])).setScale(StringUtils.AMOUNT_SCALE, RoundingMode.HALF_UP)
				.doubleValue());
		dataset.addSeries(pointdata);
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.setColor(Color.RED);
		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setShowLegendItem(false);
		seriesRenderer.setDisplayChartValues(false);
		seriesRenderer.setChartValuesTextSize(14 * getResources().getDisplayMetrics().density);
		seriesRenderer.setChartValuesSpacing(5 * getResources().getDisplayMetrics().density);
		seriesRenderer.setPointStrokeWidth(800 * getResources().getDisplayMetrics().density);
		seriesRenderer.setLineWidth(4 * getResources().getDisplayMetrics().density);
		seriesRenderer.setChartValuesFormat(decimalFormat);
		seriesRenderer.setFillPoints(true);
		renderer.addSeriesRenderer(seriesRenderer);
		renderer.addXTextLabel(month.setScale(StringUtils.AMOUNT_SCALE, RoundingMode.HALF_UP).doubleValue(), map
				.get(keywords[0]));
	}
}
