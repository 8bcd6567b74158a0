/*
 * Shows the full ranking for one date key and type name, keeping only the rows whose columns match
 * them and summing amount and cost into a footer. callNo (42 by default) picks the query and which
 * columns are matched and summed: for 44 the match uses keys[4] and keys[5] and sums keys[3] and
 * keys[2]; otherwise it uses keys[0] and keys[1], summing keys[3] and keys[4] for 43 and keys[5]
 * and keys[4] for any other value. The footer has four cells for 42, two when typeName contains 回款
 * or 欠款, and three otherwise.
 */
package com.fensatra.t1fy.activity;

import app.adapter.RankingAdapter;

import android.os.Bundle;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.StringUtils;

public class RankingMore extends BaseListActivity {
	private int callNo;
	private String dateStart;
	private String typeName;
	// 表头标题
	private String[] keys;
	private RankingAdapter adapter;
	private BigDecimal totalAmount = BigDecimal.ZERO;
	private BigDecimal totalCost = BigDecimal.ZERO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectLayoutEnabled = false;
		actionVisible = false;
		filterVisible = false;
		title = getIntent().getStringExtra("title");
		callNo = getIntent().getIntExtra("callno", 42);
		typeName = getIntent().getStringExtra("typename");
		dateStart = getIntent().getStringExtra("datelimit");

		adapter = new RankingAdapter(this);
		adapter.setRowWeight(4);
		// callNo is also passed to the adapter as its title offset.
		adapter.setTitleOffset(callNo);
		adapter.setFilter(typeName);
		requestData();
	}

	@Override
	protected void bindAdapter() {
		adapter.bindListView(listView, true);
		listView.setAdapter(adapter);
	}

	private void requestData() {
		// Sends the query number, the fixed value 5, the current date and the logged-in user id.
		request.query(this, Integer.valueOf(callNo), Integer.valueOf(5), new Date(),
				Integer.valueOf(BaseApplication.getLoginUserId()));
	}

	@Override
	public void showMessage(String msg) {
		super.showMessage(msg);
		DialogUtils.showToast(this, msg);
	}

	@Override
	public void onDataLoaded(List<Map<String, String>> data, String[] keys, boolean empty) {
		super.onDataLoaded(data, keys, empty);
        if (!empty) {
        	for (Map<String, String> map : data) {
        		// For callNo 44 a row is kept only if keys[4] equals dateStart and keys[5] equals
        		// typeName; its keys[3] goes to the amount and keys[2] to the cost.
        		if (callNo == 44) {
        			if (map.get(keys[4]).equals(dateStart) && map.get(keys[5]).equals(typeName)) {
        				totalAmount = totalAmount.add(AppUtil.toBigDecimal(map.get(keys[3])));
        				totalCost = totalCost.add(AppUtil.toBigDecimal(map.get(keys[2])));
            			adapter.add(map);
        			}
        			continue;
        		} 

        		// For every other callNo the match columns are keys[0] and keys[1]; query 43 sums
        		// keys[3] and keys[4], any other query sums keys[5] as the amount and keys[4] as
        		// the cost.
        		if (map.get(keys[0]).equals(dateStart) && map.get(keys[1]).equals(typeName)) {
    				if (callNo == 43) {
        				totalAmount = totalAmount.add(AppUtil.toBigDecimal(map.get(keys[3])));
        				totalCost = totalCost.add(AppUtil.toBigDecimal(map.get(keys[4])));
        			} else {
        				totalAmount = totalAmount.add(AppUtil.toBigDecimal(map.get(keys[5])));
        				totalCost = totalCost.add(AppUtil.toBigDecimal(map.get(keys[4])));
        			}

        			adapter.add(map);
	          	}
        	}
       	}

        SparseArray<String> footers = new SparseArray<String>();
        // The footer is rebuilt even for an empty result, from the totals already summed.
        if (callNo == 42)  {
        	// 计算合计汇总
    		footers.put(0, "");
    		footers.put(1, "");
    		footers.put(2, AppUtil.formatAmount(totalCost, StringUtils.AMOUNT_SCALE));
    		footers.put(3, AppUtil.formatAmount(totalAmount));
			adapter.updateFooter(footers, 4);
        } else if (typeName.contains("回款")) {
        	// 回款排行
        	// 计算合计汇总
    		footers.put(0, "");
    		footers.put(1, AppUtil.formatAmount(totalAmount));
			adapter.updateFooter(footers, 2);
        } else if (typeName.contains("欠款")) {
        	// 欠款排行
        	// 计算合计汇总
    		footers.put(0, "");
    		footers.put(1, AppUtil.formatAmount(totalAmount));
			adapter.updateFooter(footers, 2);
        } else {
        	// 计算合计汇总
    		footers.put(0, "");
    		footers.put(1, AppUtil.formatAmount(totalCost, StringUtils.AMOUNT_SCALE));
    		footers.put(2, AppUtil.formatAmount(totalAmount));
			adapter.updateFooter(footers, 3);
        }
	}

	@Override
	public void onStringsLoaded(String[] keys) {
		super.onStringsLoaded(keys);
		this.keys = keys;
		// The header titles are kept in keys and drawn by the adapter as its header row.
		adapter.fillRow(keys);
	}
}
