/*
 * Shows a top-ten purchase table for one date, narrowed by a supplier keyword and the header
 * selection, with a totals footer. requestData sends a positional parameter list to
 * request.queryList; the header arrives through onStringsLoaded and rows through onDataLoaded,
 * which adds each row to the running amount and cost. The filter dialog and the header reset both
 * clear the rows and zero the totals before querying again, so the footer only sums rows that are
 * shown.
 */
package com.fensatra.t1fy.activity;

import app.adapter.PurchaseAdapter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.StringUtils;

public class Purchase_Daily extends BaseListActivity {
	private int pageSize = 10;
	// 表头标题
	private String[] headerKeys;
	private String date;
	private PurchaseAdapter tableAdapter;
	private String keyword = "";
	/**
	 * Running sums over every row added since the last clear; each path that clears tableAdapter
	 * must also zero these two.
	 */
	private BigDecimal totalAmount = BigDecimal.ZERO;
	private BigDecimal totalCost = BigDecimal.ZERO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectLayoutEnabled = true;
		filterVisible = true;
		actionVisible = true;
		pullLoadEnabled = false;

		Bundle extras = getIntent().getExtras();
		// When no "date" extra is given, today is used, formatted with StringUtils.DATE_FORMAT.
		date = extras.getString("date", StringUtils.DATE_FORMAT.format(new Date()));
		title = "采购前十";
		tableAdapter = new PurchaseAdapter(this);
		tableAdapter.setRowWeight(3);
		tableAdapter.setTitleOffset(9);
		tableAdapter.setDate(date);
		tableAdapter.setTitleOffset(9);
		helpText = getString(R.string.purchase_daily);
		// The first query is sent from onCreate, after the adapter and date are set, because
		// requestData reads date and the adapter fills in the callbacks.
		requestData();
	}

	@Override
	protected void bindAdapter() {
		tableAdapter.bindListView(listView, true);
		listView.setAdapter(tableAdapter);
	}

	// 表头选择查询
	@Override
	protected void onFilterClick() {
		super.onFilterClick();
		View view = View.inflate(this, R.layout.listfilter, null);
		TextView textview = (TextView) view.findViewById(R.id.textView);
		final EditText input = (EditText) view.findViewById(R.id.accountno);
		textview.setText(StringUtils.concat(new String[] { "供应商名或编码" }));
		input.setHint("输入名称或编码查询");
		LinearLayout linearlayout = (LinearLayout) view.findViewById(R.id.ordername);
		linearlayout.setVisibility(View.GONE);
		AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
		alertdialog.setView(view);
		alertdialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				// Clearing rows and zeroing totals before requestData stops the new results being
				// added onto the old sums.
				tableAdapter.clearItems();
				totalAmount = BigDecimal.ZERO;
				totalCost = BigDecimal.ZERO;
				keyword = input.getText().toString();
				requestData();
			}
		});
		alertdialog.setTitle("选择查询");
		alertdialog.setNegativeButton("取消", null);
		alertdialog.show();
	}

	@Override
	protected void resetHeaderAdapter() {
		super.resetHeaderAdapter();
		tableAdapter.clearItems();
		totalAmount = BigDecimal.ZERO;
		totalCost = BigDecimal.ZERO;
		// A header change drops the typed keyword and passes the new selectedIndex to both the
		// adapter and the next query.
		keyword = "";
		tableAdapter.setQueryType(selectedIndex);
		requestData();
	}

	/**
	 * The server reads the parameters by position: query code, page size, keyword, date, header
	 * selection, then the logged-in user id, so the order must not change.
	 */
	private void requestData() {
		List<Object> list = new ArrayList<Object>();
		list.add(Integer.valueOf(33));// 采单前十
		list.add(Integer.valueOf(pageSize));
		list.add(keyword);
		list.add(date);
		list.add(Integer.valueOf(selectedIndex));
		list.add(Integer.valueOf(BaseApplication.getLoginUserId()));
		request.queryList(this, list);
	}

	@Override
	public void onStringsLoaded(String[] keys) {
		super.onStringsLoaded(keys);
		// headerKeys keeps the column titles and fillRow draws them as the table's header row.
		headerKeys = keys;
		tableAdapter.fillRow(keys);
	}

	@Override
	public void onDataLoaded(List<Map<String, String>> data, String[] keys, boolean empty) {
		super.onDataLoaded(data, keys, empty);

        // An empty result adds no rows and no totals. Only the footer is redrawn from the existing sums.
        if (!empty) {
        	for (Map<String, String> map : data) {
				// Column keys[3] is added to the amount total and keys[4] to the cost total, each
				// after conversion by AppUtil.toBigDecimal.
				totalAmount = totalAmount.add(AppUtil.toBigDecimal(map.get(keys[3])));
				totalCost = totalCost.add(AppUtil.toBigDecimal(map.get(keys[4])));
        	}
        	this.tableAdapter.addAll(data);
       	}

        // Three footer cells: a blank label, the amount at StringUtils.AMOUNT_SCALE, then the cost.
        SparseArray<String> footers = new SparseArray<String>();
		footers.put(0, "");
		footers.put(1, AppUtil.formatAmount(totalAmount, StringUtils.AMOUNT_SCALE));
		footers.put(2, AppUtil.formatAmount(totalCost));
		// The 3 passed with the footers is the number of footer cells, matching the three entries
		// put above.
		this.tableAdapter.updateFooter(footers, 3);
	}

	@Override
	public void showMessage(String msg) {
		super.showMessage(msg);
		DialogUtils.showToast(this, msg);
	}
}
