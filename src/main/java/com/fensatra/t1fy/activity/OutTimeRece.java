/*
 * Shows a paged list from report query type 4, twenty rows per page, that the base class's request
 * object fetches. onCreate asks for page 1. onDataLoaded appends batches and moves pageNo forward.
 * updateRefreshTime asks for page 1 again in unique mode, so new rows are merged at the top.
 * bindView shows columns 0, 5, 6 and 10 of the titles from onStringsLoaded. Column 10 is masked
 * unless the "查看金额权限" flag is granted. onItemClick passes the tapped row to OutTimeWarnDetail.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.adapter.SortableListAdapter;
import app.order3.AppUtil;
import app.order3.PermissionManager;
import app.order3.StringUtils;

import com.fensatra.resources.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OutTimeRece extends SearchListActivity{
	private int pageSize = 20;
	/**
	 * This is the next page to request. It starts at 1 and only the append path in onDataLoaded
	 * raises it.
	 */
	private int pageNo = 1;
	private SortableListAdapter<Map<String, String>> adapter12;
	
	private void setupListeners(){
		// The values are positional. 4 selects this report and the empty string leaves the time
		// filter blank. The date is the device clock (new Date()), and the staff is the logged-in
		// user.
		List<Object> params = new ArrayList<>();
		/**
		 * `_reportCount`,`QueryType`,`PageSize`,`PageNo`,`TimeFilter`,`CurrentDate`,`StaffID`
		 */
		params.add(4);
		params.add(pageSize);
		params.add(pageNo);
		params.add("");
		params.add(new Date());
		params.add(BaseApplication.getLoginUserId());
		request.queryList(this, params);
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		title = getIntent().getStringExtra("title");
		searchLayoutEnabled = false;
		titleClickable = false;
		setupListeners();
	}

	@Override
	protected void updateRefreshTime() {
		super.updateRefreshTime();
		// Refresh asks for page 1 in unique mode so new rows are merged at the top. The values go
		// into the list when setupListeners runs, so restoring pageNo afterwards lets "load more" carry
		// on from where it was.
		int oldpageNo = pageNo;
		pageNo = 1;
		adapter12.setUnique(true);
		setupListeners();
		pageNo = oldpageNo;
	}

	@Override
	protected void onItemClick(int position) {
		super.onItemClick(position);
		Intent intent = new Intent(this, OutTimeWarnDetail.class);
		// Every column title is copied as a bundle key with the row's value. "type" keeps the
		// title order for the detail screen.
		Map<String, String> map = adapter12.getItem(position);
		Bundle b = new Bundle();
		for(String key : adapter12.getColumnTitles())
			b.putString(key, map.get(key));
		b.putStringArray("type", adapter12.getColumnTitles());
		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// This asks for the current pageNo. After appends, that is the next unfetched page.
		setupListeners();
	}

	@Override
	public void showMessage(String message) {
		// This only delegates to the base class.
		super.showMessage(message);
	}

	@Override
	protected void loadData() {
		adapter12 = new SortableListAdapter<Map<String,String>>(this) {
			
			@Override
			public int getLayoutResId() {
				return R.layout.product_detail;
			}
			
			@Override
			public void bindView(ViewHolder holder, int position) {
				TextView product_name = (TextView) holder.findView(R.id.product_name),
						unit = (TextView) holder.findView(R.id.unit),// 单位
						spec = (TextView) holder.findView(R.id.spec),// 规格
						type = (TextView) holder.findView(R.id.type),// 型号
						stockNum = (TextView) holder.findView(R.id.number),// 数量
						price = (TextView) holder.findView(R.id.price),// 价格
						summation = (TextView) holder.findView(R.id.total_money);// 总金额
				
				// The fixed indexes 0, 5, 6 and 10 need a titles array of at least 11 entries.
				product_name.setText(getItem(position).get(getColumnTitles()[0]));
				type.setText(getItem(position).get(getColumnTitles()[5]));
				unit.setText(getItem(position).get(getColumnTitles()[6]));
				if(isShowAll())
					stockNum.setText(StringUtils.join(getColumnTitles()[10], ":", AppUtil.formatAmount(getItem(position).get(getColumnTitles()[10]))));
				else
					stockNum.setText(StringUtils.join(getColumnTitles()[10], ":***"));
				// The layout is shared with other lists, so the price, total and spec views are
				// hidden here.
				price.setVisibility(View.GONE);
				summation.setVisibility(View.GONE);
				spec.setVisibility(View.GONE);
			}
		};
		
		contentList.setAdapter(adapter12);
		
		// Permission flags load asynchronously, so rows bound earlier use the adapter's default
		// show-all setting.
		new PermissionManager(this, "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
			
			@Override
			public void onLoaded(Map<String, Boolean> gongnengbiao) {
				boolean quanxian = gongnengbiao.get("查看金额权限");
				adapter12.setShowAll(quanxian);
			}
		});
	}

	@Override
	public void onDataLoaded(List<Map<String, String>> data, String[] titles,
			boolean empty) {
		// An empty batch is not added. Only the append path raises pageNo, and the unique flag is
		// cleared after each load.
		super.onDataLoaded(data, titles, empty);
		// When empty is true this batch is not added. Only the append path advances pageNo. The
		// unique flag is cleared after every load.
		if(!empty)
			if(!adapter12.isUnique()){
				pageNo++;
				adapter12.addAll(data);
			}
			else
				adapter12.prependUnique(data);
		adapter12.setUnique(false);
	}

	@Override
	public void onStringsLoaded(String[] titles) {
		// These titles are the keys that bindView and onItemClick use to read each row map.
		adapter12.setColumnTitles(titles);
	}
}
