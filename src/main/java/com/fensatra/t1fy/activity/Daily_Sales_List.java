/*
 * Lists the top sales for one day, opened with date, type and GetType extras. loadList sends query
 * code 30 with the page size, keyword, date, selectedIndex, GetType and user id through
 * ReportRequester. Results return through onStringsLoaded, which fills the header row, and
 * onDataLoaded, which appends rows and adds them to running cost and amount totals shown in the
 * footer. The filter and reset paths clear rows and totals before reloading, so the footer matches
 * the rows on screen.
 */
package com.fensatra.t1fy.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.adapter.ListItemAdapter;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 每日销售前十列表
 */

public class Daily_Sales_List extends BaseListActivity {

	private ListItemAdapter salesAdapter;
	private String date;
	private String[] headers;
	/**
	 * With pull loading off, each query asks for this one page of ten rows.
	 */
	private int pageSize = 10;
	private String keyword = "";
	/**
	 * Read from the GetType extra; it selects the help text and is sent as a query parameter.
	 */
	private int getType = 0; // 查看类型
	/**
	 * Running sums of the amount and cost columns, set back to zero whenever the rows are cleared.
	 */
	private BigDecimal totalAmount = BigDecimal.ZERO;
	private BigDecimal totalCost = BigDecimal.ZERO;

	private void loadList() {
		salesAdapter.setQueryType(selectedIndex);
		// Parameters are positional: query code, page size, keyword, date, selected index,
		// GetType, user id.
		List<Object> params = new ArrayList<Object>();
		params.add(30); // 每日销售前十
		params.add(pageSize);
		params.add(keyword);
		params.add(date);
		params.add(selectedIndex);
		params.add(getType);
		params.add(BaseApplication.getLoginUserId());
		ReportRequester.queryList(this, params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "销售前十";
		pullLoadEnabled = false;
		salesAdapter = new ListItemAdapter(this);
		date = dateExtra();
		// The caller's type extra (8 from the daily report) becomes the adapter's title offset.
		salesAdapter.setTitleOffset(getIntent().getIntExtra("type", 0));
		salesAdapter.setDate(date);
		getType = getIntent().getIntExtra("GetType", 0);
		salesAdapter.setRowWeight(3);
		salesAdapter.setSourceType(getType);
		// GetType 0 and 1 share the product help text, 2 uses the customer text and 3 the sales
		// text; other values leave helpText unchanged.
		switch (getType) {
		case 0:
			helpText = getString(R.string.product_detal);
			break;
		case 1:
			helpText = getString(R.string.product_detal);
			break;
		case 2:
			helpText = getString(R.string.customer_daily);
			break;
		case 3:
			helpText = getString(R.string.sales_dayly);
			break;

		default:
			break;
		}
		loadList();
	}

	@Override
	protected void bindAdapter() {
		salesAdapter.bindListView(listView, true);
		listView.setAdapter(salesAdapter);
	}
	@Override
	protected void onFilterClick() {
		super.onFilterClick();
		View view = View.inflate(this, R.layout.listfilter, null);
		TextView tv = (TextView) view.findViewById(R.id.textView);
		TextView tv1 = (TextView) view.findViewById(R.id.textView1);
		tv.setText(StringUtils.join("名称或编码"));
		final EditText input = (EditText) view.findViewById(R.id.accountno);
		((EditText) view.findViewById(R.id.accountname)).setVisibility(View.GONE);
		tv1.setVisibility(View.GONE);
		input.setHint("输入名称或编码查询");
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setView(view);
		builder.setTitle("选择查询");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears rows and totals before the query so new results are not summed
						// onto the previous ones.
						salesAdapter.clearItems();
						keyword = input.getText().toString();
						totalAmount = BigDecimal.ZERO;
						totalCost = BigDecimal.ZERO;
						loadList();
					}
				});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	@Override
	public void showMessage(String message) {
		// Only when no rows are shown: the message appears as a toast and the footer is redrawn
		// from the current totals.
		if (salesAdapter.getCount() <= 0) {
			DialogUtils.showToast(this,message);
			SparseArray<String> map = new SparseArray<String>();
			// Footer slot 0 is blank, slot 1 holds the cost total at AMOUNT_SCALE and slot 2 the
			// amount total, across three columns.
			map.put(0, "");
			map.put(1, AppUtil.formatAmount(totalCost, StringUtils.AMOUNT_SCALE));
			map.put(2, AppUtil.formatAmount(totalAmount));
			salesAdapter.updateFooter(map, 3);
		}
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// Reloads with the same keyword and date without clearing rows or totals.
		loadList();
	}

	@Override
	protected void resetHeaderAdapter() {
		super.resetHeaderAdapter();
		// Unlike the filter dialog, this also clears the keyword.
		keyword = "";
		totalAmount = BigDecimal.ZERO;
		totalCost = BigDecimal.ZERO;
		salesAdapter.clearItems();
		loadList();
	}
	
	@Override
	public void onDataLoaded(List<Map<String, String>> list, String[] programCodes, boolean empty) {
		super.onDataLoaded(list, programCodes, empty);
		if(!empty){
			// Empty loads add no rows or totals here. Only a non-empty load is summed.
			for (Map<String, String> row : list) {
				// Column 2 of programCodes is summed as the amount and column 5 as the cost; rows
				// with amounts 100 and 50 give a footer amount of 150.
				totalAmount = totalAmount.add(AppUtil.toBigDecimal((Object) row.get(programCodes[2])));
				totalCost = totalCost.add(AppUtil.toBigDecimal((Object) row.get(programCodes[5])));
				salesAdapter.add(row);
			}
		}
		SparseArray<String> map = new SparseArray<String>();
		map.put(0, "");
		map.put(1, AppUtil.formatAmount(totalCost, StringUtils.AMOUNT_SCALE));
		map.put(2, AppUtil.formatAmount(totalAmount));
		salesAdapter.updateFooter(map, 3);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onStringsLoaded(String[] programCodes) {
		super.onStringsLoaded(programCodes);
		// These header codes fix the column order that onDataLoaded indexes into.
		headers = programCodes;
		salesAdapter.fillRow(programCodes);
	}

}
