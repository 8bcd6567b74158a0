/*
 * Shows a paged list of cash records and keeps five running totals that appear in the adapter
 * footer. loadData2 sends the query, and onDataLoaded receives each response. onCreate, onRefresh,
 * resetHeaderAdapter and the filter dialog all call loadData2. Each response appends its rows,
 * advances pageNo and adds that page's values into the totals. The filter dialog and
 * resetHeaderAdapter clear the rows, set pageNo back to 1 and zero the totals before they reload,
 * so the footer sums match the rows on screen.
 */
package com.fensatra.t1fy.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.adapter.SalesOrderAdapter;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 现金记录列表
 * 
 */
public class Cash_List extends BaseListActivity {
	/**
	 * Running sums over every page loaded since the last restart; they are never reset per page,
	 * only by the filter dialog and resetHeaderAdapter.
	 */
	private BigDecimal totalAmount = BigDecimal.ZERO;
	private BigDecimal totalFee = BigDecimal.ZERO;
	private BigDecimal totalDiscount = BigDecimal.ZERO;
	private BigDecimal totalTax = BigDecimal.ZERO;
	private BigDecimal totalBalance = BigDecimal.ZERO;
	
	private SalesOrderAdapter adapter;
	/**
	 * Holds the column titles last received in onStringsLoaded.
	 */
	private String[] lastFilter;
	private String date;

	/**
	 * pageNo is the next page to request: it starts at 1, onDataLoaded advances it and restarts
	 * reset it. callNo is replaced in onCreate by the "Callno" extra, which defaults to 16.
	 */
	private int pageSize = 20, pageNo = 1, callNo = 16;

	/**
	 * Values are added in a fixed order, and queryList receives them in that order. emptyHint
	 * carries the filter text typed in the filter dialog, or "" after a header reset.
	 */
	private void loadData2() {
		List<Object> args = new ArrayList<Object>();
		args.add(callNo);
		args.add(pageSize);
		args.add(pageNo);
		args.add(emptyHint);
		args.add(date);
		args.add(selectedIndex);
		args.add(BaseApplication.getLoginUserId());
		request.queryList(this, args);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before loadData2 runs at the end of onCreate, so the first request already uses the
		// extra's value.
		this.callNo = this.getIntent().getIntExtra("Callno", 16);
		pullLoadEnabled = true;
		// The query date defaults to today, formatted with StringUtils.DATE_FORMAT, when no "date"
		// extra is given.
		this.date = dateExtra();
		this.title = this.getString(R.string.cash_list_title);
		this.adapter = new SalesOrderAdapter(this);
		this.helpText = this.getString(R.string.cashhelp);
		// The first page is requested only after date, title and adapter exist, because loadData2
		// and the later callbacks use them.
		this.loadData2();
	}
	
	@Override
	protected void bindAdapter() {
		this.adapter.bindListView(this.listView, true);
		this.listView.setAdapter(this.adapter);
	}
	
	
	@Override
	protected void onFilterClick() {
		super.onFilterClick();
		final View view = View.inflate(this, R.layout.listfilter, null);
		final TextView tip1 = (TextView) view.findViewById(R.id.textView);
		final EditText input = (EditText) view.findViewById(R.id.accountno);
		tip1.setText("账户名或编码");
		input.setHint("输入编码或名称查询");
		((LinearLayout) view.findViewById(R.id.ordername)).setVisibility(View.GONE);
		
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setView(view);
		builder.setTitle("选择查询");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing rows, page and totals first makes the filtered list start at page 1
				// with fresh sums.
				adapter.clearItems();
				pageNo = 1;
				totalAmount = totalFee = totalDiscount = totalTax = totalBalance = BigDecimal.ZERO;
				// An empty input sends "" and so drops any previous filter.
				emptyHint = input.getText().toString();
				loadData2();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * 显示信息
	 */
	@Override
	public void showMessage(String msg) {
		super.showMessage(msg);
		// The toast appears only when no rows are loaded, so a failed later page does not raise
		// one over a list that already has data.
		if (adapter.getCount() <= 0) {
			DialogUtils.showToast(this, msg);
		}
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// No reset happens here, so the request uses the current pageNo and its rows are added to
		// the existing list and totals.
		this.loadData2();
	}

	@Override
	protected void resetHeaderAdapter() {
		super.resetHeaderAdapter();
		adapter.clearItems();
		emptyHint = "";
		pageNo = 1;
		// Zeroed together with clearing the rows, so rows loaded after the reset are not added on
		// top of old sums.
		totalAmount = totalFee = totalDiscount = totalTax = BigDecimal.ZERO;
		totalBalance = BigDecimal.ZERO;
		this.loadData2();
	}

	@Override
	public void onDataLoaded(List<Map<String, String>> items, String[] array, boolean empty) {
		super.onDataLoaded(items, array, empty);
		// Empty responses carry no rows, so only non-empty responses advance the page and feed the
		// totals.
		if (!empty) {
			pageNo++;
			for (Map<String, String> item : items) {
				// array holds the column names, and its entries 2 to 6 select which row fields
				// feed which total. For example, pages with amount values 10.5 and 4.5 leave
				// totalAmount at 15.0.
				totalAmount = totalAmount.add(AppUtil.toBigDecimal((Object) item.get(array[2])));
				totalFee = totalFee.add(AppUtil.toBigDecimal((Object) item.get(array[3])));
				totalDiscount = totalDiscount.add(AppUtil.toBigDecimal((Object) item.get(array[4])));
				totalTax = totalTax.add(AppUtil.toBigDecimal((Object) item.get(array[5])));
				totalBalance = totalBalance.add(AppUtil.toBigDecimal((Object) item.get(array[6])));
				adapter.add(item);
			}
		}
		// The footer is rebuilt on every response, empty ones included, using footer slots 0 to 4 for
		// the five totals.
		SparseArray<String> footer = new SparseArray<String>();
		// Footer slots 0 to 4 take the formatted totals in field order: amount, fee, discount,
		// tax, balance.
		footer.put(0, AppUtil.formatAmount(totalAmount));
		footer.put(1, AppUtil.formatAmount(totalFee));
		footer.put(2, AppUtil.formatAmount(totalDiscount));
		footer.put(3, AppUtil.formatAmount(totalTax));
		footer.put(4, AppUtil.formatAmount(totalBalance));
		// The count 5 matches the number of slots filled above.
		adapter.updateFooter(footer, 5);
	}
	
	@Override
	public void onStringsLoaded(String[] array) {
		super.onStringsLoaded(array);
		lastFilter = array;
		// The titles also go to the adapter's fillRow.
		adapter.fillRow(array);
	}
}
