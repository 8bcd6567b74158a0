/*
 * Shows a daily cost summary list that loads page by page and keeps a running total of one amount
 * column in the footer. loadData3 sends a positional query with the current page index, and
 * onDataLoaded appends each returned page, advances the page and grows the total. onStringsLoaded
 * supplies the column titles that both the header row and the filter dialog rely on.
 * resetHeaderAdapter clears all paging state and starts again from page one, while onRefresh only
 * asks for the next page. The filter dialog narrows the adapter to rows matching typed values,
 * always working from a saved copy of every loaded row.
 */
package com.fensatra.t1fy.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.adapter.SummaryAdapter;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.StringUtils;

import com.fensatra.resources.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Cost_Daily_List extends BaseListActivity {

	/**
	 * Column titles from onStringsLoaded; onFilterClick reads entries 1 and 2, so it needs these
	 * titles to have arrived first.
	 */
	private String[] headers;	
	private int pageSize = 20;
	/**
	 * Page to request next; starts at 1 and only moves forward when a non-empty page arrives.
	 */
	private int pageIndex = 1;
	
	/**
	 * Running sum of the titles[3] column across all loaded pages, shown in footer column 1.
	 */
	private BigDecimal totalAmount = BigDecimal.ZERO;
	
	private SummaryAdapter adapter;
	
	private void loadData3() {
		// The request reads these values by position, so their order must stay as it is.
		List<Object> params = new ArrayList<Object>();
		
		//组装查询参数
		params.add(36);
		params.add(pageSize);
		params.add(pageIndex);
		params.add(0);
		params.add(queryDate);
		params.add(selectedIndex);
		params.add(BaseApplication.getLoginUserId());
		request.queryList(this, params);
	}
	
	private String queryDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectLayoutEnabled = true;
		pullLoadEnabled = true;
		title = "费用日报统计";
		filterVisible = false;
		
		// Without a "date" extra, today's date formatted by StringUtils.DATE_FORMAT is used.
		queryDate = dateExtra();
		
		//定义adapter
		adapter = new SummaryAdapter(this);		
		adapter.setTitleOffset(5);
		adapter.setRowWeight(3);		
		helpText = getString(R.string.cost_daily);
		//开始加载数据
		loadData3();
	}

	@Override
	protected void bindAdapter() {
		adapter.bindListView(listView, true);
		listView.setAdapter(adapter);	
	}

	private List<Map<String, String>> allRows;
	/**
	 * Two slots filled from the dialog inputs; an empty slot adds no condition to the filter.
	 */
	private String[] filterValues;
	
	@Override
	protected void onFilterClick() {
		super.onFilterClick();		
		View layout = View.inflate(this, R.layout.listfilter, null);
		TextView textView1 = (TextView) layout.findViewById(R.id.textView);
		TextView textView2 = (TextView) layout.findViewById(R.id.textView2);
		final EditText accountNoInput = (EditText) layout.findViewById(R.id.accountno);
		// Captured on the first opening and kept current as pages load, so every later filter runs
		// against the full loaded list and not the subset a previous filter left in the adapter.
		if (allRows == null)
			allRows = new ArrayList<Map<String, String>>(adapter.getItems());
		String[] items1 = new String[allRows.size() + 1];
		items1[0] = "全部";
		for(int i = 1; i < items1.length; i++)
			items1[i] = allRows.get(i - 1).get(headers[1]);
		filterValues = new String[2];
		final EditText accountNameInput = (EditText) layout.findViewById(R.id.accountname);
		textView1.setText(headers[1]);
		textView2.setText(headers[2]);
		String[] items2 = new String[allRows.size() + 1];
		items2[0] = "全部";
		for(int i = 1; i < items2.length; i++)
			items2[i] = allRows.get(i - 1).get(headers[2]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle("选择查询"); 
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {                        
            @Override 
            public void onClick(DialogInterface dialog, int whichButton) {
            	filterValues[0] = accountNoInput.getText().toString();
            	filterValues[1] = accountNameInput.getText().toString();
            	// A row is kept only if each non-empty input exactly equals a value in some column
            	// of that row; when both inputs are empty, every saved row comes back.
            	List<Map<String, String>> newItems = new ArrayList<Map<String,String>>();         	
            	for(Map<String, String> item : allRows) {
            		
            		boolean match = true;
            		for(String filter : filterValues) {
            			if (TextUtils.isEmpty(filter))
            				continue;
            			match &= item.containsValue(filter);
            		}
            		if(match)
            			newItems.add(item);            	
            	}
            	adapter.setItems(newItems);                	
    			adapter.notifyDataSetChanged();                    	            	
            } 
        }); 
        builder.setNegativeButton("取消", null);                                                

  		builder.show();
	}

	@Override
	public void showMessage(String message) {
		super.showMessage(message);
		// The toast is shown only while the list is empty, so a message does not cover rows that
		// are already on screen.
		if (adapter.getCount() <= 0) {
			DialogUtils.showToast(this, message);
		}
	}
	 
	@Override
	protected void onRefresh() {
		super.onRefresh();
		// Fetches the page at the current pageIndex, which adds rows to the list instead of
		// replacing them.
		loadData3();
	}
	
	@Override
	protected void resetHeaderAdapter() {
		super.resetHeaderAdapter();
		// Paging, total and the filter snapshot must all be cleared together, or the new load
		// would mix its total and pages with the old ones.
		totalAmount = BigDecimal.ZERO;		
		pageIndex = 1;
		allRows = null;
		adapter.clearItems();
		loadData3();
	}
	
	@Override
	public void onDataLoaded(List<Map<String, String>> data, String[] titles, boolean empty) {
		super.onDataLoaded(data, titles, empty);
		// Only non-empty results append rows, advance the page and add to the total. An
		// empty result just redraws the footer with the current total. For example, pages with
		// titles[3] sums of 100.50 and 20 show 120.50 in footer column 1.
		if (!empty) {
			pageIndex++;
			for (Map<String, String> values : data) {
				totalAmount = totalAmount.add(AppUtil.toBigDecimal((Object) values.get(titles[3])));
				if (allRows != null)
					allRows.add(values);
				adapter.add(values);
			}
		}
		SparseArray<String> footer = new SparseArray<String>();
		footer.put(1, AppUtil.formatAmount(totalAmount));
		adapter.updateFooter(footer, 2);
	}
	
    @Override
    public void onStringsLoaded(String[] titles) {
    	super.onStringsLoaded(titles);
    	headers = titles;
    	adapter.fillRow(titles);
    }

}
