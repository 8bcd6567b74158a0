/*
 * Pages through one day's payables list. loadList sends query code 27 with page size 20, the
 * current page number, the keyword, the date and the user id. Rows return through onDataLoaded,
 * which appends them, advances the page and adds three columns into running totals shown in the
 * footer. Pull loading is on, and the supplier filter restarts from page 1 with empty rows and
 * totals.
 */
package com.fensatra.t1fy.activity;

import app.adapter.DailyPayAdapter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.order3.AppUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Daily_pay_List extends BaseListActivity {

	private DailyPayAdapter payAdapter;
	private String date;
	private int pageSize = 20;
	private String keyword = "";
	/**
	 * Next page to request; starts at 1 and goes up by one after each non-empty load.
	 */
	private int pageIndex = 1;
	/**
	 * Running sums over every page loaded since the last reset, for columns 1, 2 and 3.
	 */
	private BigDecimal totalAmount = BigDecimal.ZERO;
	private BigDecimal totalPaid = BigDecimal.ZERO;
	private BigDecimal totalBalance = BigDecimal.ZERO;

	private void loadList() {
		List<Object> params = new ArrayList<Object>();
		// Parameters are positional: query code, page size, page index, keyword, date, user id.
		params.add(27);
		params.add(pageSize);
		params.add(pageIndex);
		params.add(keyword);
		params.add(date);
        params.add(BaseApplication.getLoginUserId());
		ReportRequester.queryList(this, params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "应付日报列表";
		selectLayoutEnabled = false;
		pullLoadEnabled = true;
		payAdapter = new DailyPayAdapter(this);
		date = dateExtra();
		payAdapter.setTitleOffset(7);
		payAdapter.setDate(date);
		helpText = getString(R.string.daily_pay);
		totalAmount = BigDecimal.ZERO;
		totalPaid = BigDecimal.ZERO;
		totalBalance = BigDecimal.ZERO;
		loadList();
	}

	@Override
	protected void bindAdapter() {
		payAdapter.bindListView(listView, true);
		listView.setAdapter(payAdapter);
	}

	@Override
	protected void onFilterClick() {
		super.onFilterClick();
		View view = View.inflate(this, R.layout.listfilter, null);
		TextView tv = (TextView) view.findViewById(R.id.textView);
		final EditText input = (EditText) view.findViewById(R.id.accountno);
		tv.setText("供应商名或编码");
		input.setHint("输入编码或名称查询");
		// 隐藏不需要的布局
		((LinearLayout) view.findViewById(R.id.ordername)).setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setView(view);
		builder.setTitle("选择查询");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Resetting the page to 1 and clearing rows and totals starts a fresh
						// list; after pages 1 and 2 were loaded, the filtered query asks for page
						// 1 again.
						keyword = input.getText().toString();
						pageIndex = 1;
						totalAmount = BigDecimal.ZERO;
						totalPaid = BigDecimal.ZERO;
						totalBalance = BigDecimal.ZERO;
						payAdapter.clearItems();
						loadList();
					}
				});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// Uses the current pageIndex, so after pages 1 and 2 have loaded it requests page 3 and
		// appends its rows.
		loadList();
	}

	@Override
	public void onDataLoaded(List<Map<String, String>> list, String[] programCodes, boolean empty) {
		super.onDataLoaded(list, programCodes, empty);
		if(!empty){
			// The page counter moves on only for non-empty loads, which are also the only ones
			// summed into the totals.
			pageIndex++;
			for (Map<String, String> row : list) {
				// Column 1 feeds the amount total, column 2 the paid total and column 3 the
				// balance; footer slots 0, 1 and 2 show them in that order.
				totalAmount = totalAmount.add(AppUtil.toBigDecimal((Object) row.get(programCodes[1])));
				totalPaid = totalPaid.add(AppUtil.toBigDecimal((Object) row.get(programCodes[2])));
				totalBalance = totalBalance.add(AppUtil.toBigDecimal((Object) row.get(programCodes[3])));
				payAdapter.add(row);
			}
		}
		SparseArray<String> map = new SparseArray<String>();
		map.put(0, AppUtil.formatAmount(totalAmount));
		map.put(1, AppUtil.formatAmount(totalPaid));
		map.put(2, AppUtil.formatAmount(totalBalance));
		payAdapter.updateFooter(map, 3);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onStringsLoaded(String[] programCodes) {
		super.onStringsLoaded(programCodes);
		payAdapter.fillRow(programCodes);
	}
}
