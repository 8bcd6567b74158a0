/*
 * Lets the user pick one account, or tick several, from a list fetched by a report query, and
 * returns the choice to the caller with result code 75. onCreate reads the filters from the
 * intent, builds the row adapter and starts the query in setupListeners. The data callback fills
 * both accountList and the adapter, onSearch filters accountList into the adapter, and onItemClick
 * or showHelp hand the chosen rows back. A permission lookup decides whether amounts are shown or
 * masked.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.adapter.SortableListAdapter;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.ParcelableList;
import app.order3.PermissionManager;
import app.order3.StringUtils;
import pricing.DataCallback;

public class AccountChoose extends SearchListActivity {

	/**
	 * Rows are maps keyed by column titles; the titles at indexes 1, 2 and 3 supply the code, name
	 * and amount shown in each row.
	 */
	private SortableListAdapter<Map<String, String>> accountAdapter;
	private int orderTypeId = 1;// 单据类型
	private int payOrIn = 0;
	private int partnerId = 0;// 合作单位ID
	private boolean multiSelect;
	private boolean canViewAmount = false;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "账户选择";
		searchLayoutEnabled = true;
		setSearchHint("录入账户名称或编码");
		titleClickable = false;
		pullLoadEnabled = false;
		pullRefreshEnabled = false;
		// The extra defaults to 0 when absent, replacing the field's initial 1.
		orderTypeId = getIntent().getIntExtra("ordertypeid", 0);
		partnerId = getIntent().getIntExtra("partnerid", 0);
		payOrIn = getIntent().getIntExtra("payorin", 0);
		multiSelect = getIntent().getBooleanExtra("multi", false);
		actionVisible = multiSelect;
		if (multiSelect)
			actionIcon = R.drawable.editok;

		accountAdapter = new SortableListAdapter<Map<String, String>>(this) {
			@Override
			public int getLayoutResId() {
				return R.layout.accountitem;
			}

			@Override
			public void bindView(final ViewHolder holder, final int position) {
				CheckBox chkItem = (CheckBox) holder.findView(R.id.checked);
				TextView txtAccountCode = (TextView) holder
						.findView(R.id.accountno);
				TextView txtAccountName = (TextView) holder
						.findView(R.id.accountname);
				TextView txtAccountMoney = (TextView) holder
						.findView(R.id.accountmoney);
				if (multiSelect) {
					chkItem.setVisibility(View.VISIBLE);
					chkItem.setChecked(AppUtil.isTrue(getItem(position).get(
							"clk")));
					// The tick is kept in the row map under clk as the text true or false, so it
					// survives row recycling and is read back by showHelp.
					chkItem.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							getItem(position).put(
									"clk",
									String.valueOf(!AppUtil.isTrue(getItem(position)
											.get("clk"))));
						}
					});
				}
				// Each column title serves both as the label and as the key into the row map,
				// giving text such as title:value.
				txtAccountCode.setText(StringUtils.join(getColumnTitles()[1],
						":", getItem(position).get(getColumnTitles()[1])));
				txtAccountName.setText(StringUtils.join(getColumnTitles()[2],
						":", getItem(position).get(getColumnTitles()[2])));
				txtAccountMoney.setText(StringUtils.join(
						getColumnTitles()[3],
						":",
						canViewAmount ? getItem(position).get(
								getColumnTitles()[3]) : "***"));

			}
		};
		PermissionManager permissionManager = new PermissionManager(this,
				"ordergoods");
		permissionManager
				.setPermissionListener(new PermissionManager.PermissionListener() {
					@Override
					public void onLoaded(Map<String, Boolean> map) {
						// Until this callback runs, canViewAmount is false and amounts show as
						// ***; notifyDataSetChanged rebinds visible rows with the loaded
						// permission.
						canViewAmount = map.get("查看金额权限");
						accountAdapter.notifyDataSetChanged();
					}
				});
		setupListeners();
	}

	@Override
	protected void onItemClick(int position) {
		super.onItemClick(position);
		if (!multiSelect) {
			// 单选时结束本窗口
			Bundle retBundle = new Bundle();
			Intent mIntent = new Intent();
			Map<String, String> mItem = accountAdapter.getItem(position);
			// Every column becomes a string extra under its title, so the caller reads fields by
			// the same titles the query returned.
			for (String strKey : accountAdapter.getColumnTitles()) {
				retBundle.putString(strKey, mItem.get(strKey));
			}
			mIntent.putExtras(retBundle);
			setResult(75, mIntent);
			finish();
		}

	}

	@Override
	public void loadData() {
		contentList.setAdapter(accountAdapter);
	}

	@Override
	protected void onSearch() {
		super.onSearch();
		String searchStr = searchText.getText().toString().trim();
		// An empty query restores the full list; otherwise a row stays if its name or code
		// contains the text, so 01 matches code 1001.
		if (searchStr.length() == 0) {
			accountAdapter.setItems(accountList);
		} else {
			List<Map<String, String>> filteredMenus = new ArrayList<Map<String, String>>(
					accountList.size());
			for (Map<String, String> map : accountList) {// 这里是简单匹配
				if (map.get("账户名称").contains(searchStr)
						|| map.get("账户编码").contains(searchStr)) {
					filteredMenus.add(map);
				}
			}
			accountAdapter.setItems(filteredMenus);
			if (filteredMenus.size() == 0) {
				DialogUtils.showToast(this, "未能查询到相关信息！");
			}
		}
	};

	private void setupListeners() {
		DataCallback dataCallback = new DataCallback() {
			@Override
			public void onRequestError(String strError, Exception e) {
				if (e != null) {
					e.printStackTrace();
				}
				DialogUtils.showToast(AccountChoose.this, strError);
			}

			@Override
			public void onDataLoaded(List<Map<String, String>> list,
					String[] columnTitles, boolean empty) {
				// An empty response is reported as no results and loads nothing. Other pages
				// replace accountList but are appended to the adapter.
				if (empty) {
					showMessage("没有找到符合的内容");
				} else {
					accountList = list;
					accountAdapter.setColumnTitles(columnTitles);
					accountAdapter.addAll(list);
				}
			}
		};
		// Parameters are positional, so their order must stay: 75, then order type, pay-or-in
		// flag, partner ID and login user ID.
		List<Object> params = new ArrayList<>();
		params.add(75);
		params.add(orderTypeId);
		params.add(payOrIn);
		params.add(partnerId);
		params.add(BaseApplication.getLoginUserId());
		ReportRequester.queryList(dataCallback, params);
	}

	private List<Map<String, String>> accountList = new ArrayList<>();

	@Override
	protected void showHelp() {
		super.showHelp();
		Intent mIntent = new Intent();
		Bundle retBundle = new Bundle();
		List<Map<String, String>> filteredMaps = new ArrayList<Map<String, String>>();

		// Only rows whose clk is true are returned, wrapped in a ParcelableList under accounts;
		// with none ticked the list is empty.
		for (Map<String, String> item : accountAdapter.getItems()) {
			if (AppUtil.isTrue(AppUtil.isTrue(item.get("clk")))) {
				filteredMaps.add(item);
			}
		}

		ParcelableList parcelableList = new ParcelableList();
		parcelableList.setItems(filteredMaps);
		retBundle.putParcelable("accounts", parcelableList);
		mIntent.putExtras(retBundle);
		setResult(75, mIntent);
		finish();
	};

}
