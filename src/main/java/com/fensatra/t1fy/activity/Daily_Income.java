/*
 * Shows the daily receivables report page by page, with running totals in a footer. requestReport
 * sends the keyword, report date and paging values to request, with this activity as the callback.
 * onDataLoaded appends the rows, advances pageIndex, adds each row's columns 1 to 3 to three
 * BigDecimal totals and rewrites the footer. The filter dialog resets page, totals and rows before
 * querying, so after a new search the totals cover only the newly loaded rows.
 */
package com.fensatra.t1fy.activity;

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
import java.util.List;
import java.util.Map;

import app.adapter.DailyPayAdapter;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.StringUtils;

public class Daily_Income extends BaseListActivity {
	private DailyPayAdapter adapter;
	private String keyword = "";
	private int pageIndex = 1;
	private int pageSize = 20;
	/**
	 * Running sums over every row loaded since the last reset; BigDecimal keeps the amounts exact.
	 */
	private BigDecimal totalReceivable = BigDecimal.ZERO;
	private BigDecimal totalReceived = BigDecimal.ZERO;
	private BigDecimal totalBalance = BigDecimal.ZERO;
	private String reportDate;

	/**
	 * Positional arguments are query number, page size, page, keyword, date and user id. The reply
	 * comes back through onStringsLoaded and onDataLoaded.
	 */
	private void requestReport() {
		List<Object> args = new ArrayList<Object>();
		args.add(24);
		args.add(pageSize);
		args.add(pageIndex);
		args.add(keyword);
		args.add(reportDate);
		args.add(BaseApplication.getLoginUserId());
		request.queryList(this, args);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectLayoutEnabled = false;
		title = "应收日报统计";
		pullLoadEnabled = true;
		// With no "date" extra the report uses today, formatted with StringUtils.DATE_FORMAT.
		reportDate = dateExtra();
		adapter = new DailyPayAdapter(this);
		adapter.setDate(reportDate);
		adapter.setTitleOffset(6);
		totalReceivable = BigDecimal.ZERO;
		totalReceived = BigDecimal.ZERO;
		totalBalance= BigDecimal.ZERO;
		helpText = getString(R.string.daily_incom);
		// The first page is requested during creation, before any keyword is set.
		requestReport();
	}

	@Override
	protected void bindAdapter() {
		adapter.bindListView(listView, true);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onFilterClick() {
		super.onFilterClick();
		View top = View.inflate(this, R.layout.listfilter, null);
		TextView textView = (TextView) top.findViewById(R.id.textView);
		final EditText editText = (EditText) top.findViewById(R.id.accountno);
		textView.setText(StringUtils.concat("名称或编码"));
		editText.setHint("输入编码或名称查询");
		((LinearLayout) top.findViewById(R.id.ordername)).setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(top);
		builder.setTitle("选择查询");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Page, totals and rows are reset together; otherwise the new results would be
				// added to the old sums.
				pageIndex = 1;
				totalReceivable = BigDecimal.ZERO;
				totalReceived = BigDecimal.ZERO;
				totalBalance= BigDecimal.ZERO;
				adapter.clearItems();
				keyword = editText.getText().toString();
				requestReport();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	@Override
	public void showMessage(String msg) {
		super.showMessage(msg);
		if (adapter.getCount() <= 0) {
			DialogUtils.showToast(this, msg);
		}
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// Asks for the page at pageIndex, which is the next unread one after a load, so both the
		// rows and the totals grow.
		requestReport();
	}

	@Override
	public void onDataLoaded(List<Map<String, String>> data, String[] columns,
			boolean empty) {
		super.onDataLoaded(data, columns, empty);
		// An empty reply leaves the page and the totals unchanged but still redraws the footer.
		if (!empty) {
			pageIndex++;
			for(Map<String, String> item: data){
				// For example, a page with receivable values 100 and 50 in columns[1] raises
				// totalReceivable by 150.
				totalReceivable = totalReceivable.add(AppUtil.toBigDecimal(item.get(columns[1])));
				totalReceived = totalReceived.add(AppUtil.toBigDecimal(item.get(columns[2])));
				totalBalance = totalBalance.add(AppUtil.toBigDecimal(item.get(columns[3])));
				adapter.add(item);
			}
		}
		// Footer slots 0 to 2 hold the receivable, received and balance totals, formatted by
		// AppUtil.formatAmount.
		SparseArray<String> footer = new SparseArray<String>();
		footer.put(0, AppUtil.formatAmount(totalReceivable));
		footer.put(1, AppUtil.formatAmount(totalReceived));
		footer.put(2, AppUtil.formatAmount(totalBalance));
		adapter.updateFooter(footer, 3);
	}

	@Override
	public void onStringsLoaded(String[] columns) {
		super.onStringsLoaded(columns);
		// The column titles fill the adapter's header row.
		adapter.fillRow(columns);
	}
}
