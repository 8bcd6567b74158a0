/*
 * Paged, searchable, sortable list of documents fetched with query number callNo (5 by default),
 * where the title popup sorts by name or date. setupListeners sends the query from the current
 * page, keyword and user id; onStringsLoaded stores the column titles, and onDataLoaded either
 * appends a page and advances pageIndex or merges rows by the "单据ID" key. Permission callbacks
 * decide whether amounts are shown and whether a clicked row may open AuditDetail, to which every
 * column value of that row is passed as extras.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.adapter.SortableListAdapter;
import app.order3.AppUtil;
import app.order3.PopupHelper;
import app.order3.DialogUtils;
import app.order3.StringUtils;
import app.order3.PermissionManager;

public class Purchase_List extends SearchListActivity implements View.OnClickListener {
	private int type;
	private int pageSize = 20;
	/**
	 * One-based page number sent with each query; onDataLoaded increments it after appending, and
	 * onSearch resets it to 1.
	 */
	private int pageIndex = 1;
	private SortableListAdapter<Map<String, String>> listAdapter;
	private PopupHelper popupHelper;
	private String keyword = "";
	private String[] keys;
	/**
	 * Both the query number sent to the server and the switch for the popup title: 5 gives "按供应商",
	 * any other value "按客户".
	 */
	private int callNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.searchLayoutEnabled = true;
		this.actionVisible = false;
		this.titleClickable = true;
		this.filterVisible = false;
		this.pullRefreshEnabled = false;
		this.pullLoadEnabled = true;
		setSearchHint("输入往来单位/制单人查询");

		title = getIntent().getStringExtra("title");
		this.type = getIntent().getIntExtra("type", 0);
		this.callNo = getIntent().getIntExtra("callno", 5);
		this.popupHelper = PopupHelper.create();
		this.popupHelper.setTitle(callNo == 5 ? "按供应商" : "按客户");
		setupListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The popup content is inflated and its click listener set again on every resume.
		this.popupHelper.inflateContent(this, R.layout.purchase_pop);
		this.popupHelper.setClickListener(this);
	}

	@Override
	protected void onTitleClick() {
		super.onTitleClick();
		popupHelper.bindContent(titleView);
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// A refresh resends the query with the current page index and keyword without clearing the
		// rows already shown.
		setupListeners();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.name:
			// Column titles exist only after onStringsLoaded, so the sort buttons do nothing until
			// the first header arrives; "name" sorts by column 0 and "date" by column 5.
			if (listAdapter.getColumnTitles() != null) {
				listAdapter.setSortKey(listAdapter.getColumnTitles()[0]);
				listAdapter.toggleSort();
				this.popupHelper.dismiss();
			}
			break;

		case R.id.date:
			if (listAdapter.getColumnTitles() != null) {
				listAdapter.setSortKey(listAdapter.getColumnTitles()[5]);
				listAdapter.toggleSort();
				this.popupHelper.dismiss();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void loadData() {
		// Each row shows column 0 as the name, column 1 as a formatted amount or "***", and
		// columns 5 and 6 in two more fields, hiding the spec and both money views.
		this.listAdapter = new SortableListAdapter<Map<String, String>>(this) {
			@Override
			public int getLayoutResId() {
				return R.layout.product_detail;
			}

			@Override
			public void bindView(ViewHolder viewholder, int position) {
				TextView product = (TextView) viewholder.findView(R.id.product_name);
				TextView number = (TextView) viewholder.findView(R.id.unit);
				TextView spec = (TextView) viewholder.findView(R.id.spec);
				TextView price = (TextView) viewholder.findView(R.id.type);
				TextView quantity = (TextView) viewholder.findView(R.id.number);
				TextView money = (TextView) viewholder.findView(R.id.price);
				TextView totalMoney = (TextView) viewholder.findView(R.id.total_money);
				product.setText(getItem(position).get(getColumnTitles()[0]));
				if (isShowAll()) {
					quantity.setText(StringUtils.concat(new String[] { getColumnTitles()[1], ":",
							AppUtil.formatAmount(getItem(position).get(getColumnTitles()[1])) }));
				} else {
					quantity.setText(StringUtils.concat(new String[] { getColumnTitles()[1], ":***" }));
				}

				number.setText(getItem(position).get(getColumnTitles()[5]));
				price.setText(getItem(position).get(getColumnTitles()[6]));
				money.setVisibility(View.GONE);
				spec.setVisibility(View.GONE);
				totalMoney.setVisibility(View.GONE);
			}
		};
		new PermissionManager(this, "ordergoods")
				.setPermissionListener(new PermissionManager.PermissionListener() {
					@Override
					public void onLoaded(Map<String, Boolean> permissions) {
						// 是否可以访问查看金额权限
						boolean showAmount = permissions.get("查看金额权限");

						if (type == 5 && showAmount) {
							// 是否可以访问查看成本权限
							showAmount = permissions.get("查看成本权限");
						}

						listAdapter.setShowAll(showAmount);
					}
		});


		// Rows are matched by the "单据ID" column when the adapter is in unique mode.
		this.listAdapter.setUniqueKey("单据ID");
		contentList.setAdapter(this.listAdapter);
	}

	@Override
	public void onItemClick(final int position) {
		super.onItemClick(position);
		PermissionManager manager = new PermissionManager(this, "order_type_conf");
		manager.setOrderTypeId(type);
		manager.setPermissionListener(new PermissionManager.PermissionListener() {
			@Override
			public void onLoaded(Map<String, Boolean> permissions) {
				// The row opens only if the "查看" permission is granted for this order type id;
				// otherwise a toast shows the forbidden message.
				if (permissions.get("查看")) {
					Intent intent = new Intent(Purchase_List.this, AuditDetail.class);
					Bundle bundle = new Bundle();
					Map<String, String> map = listAdapter.getItem(position);
					// AuditDetail gets the column titles under "keyword" and each row value under
					// its own title, plus type and an "iswaring" flag of true.
					bundle.putStringArray("keyword", keys);
					for (String key : keys) {
						bundle.putString(key, map.get(key));
					}

					bundle.putInt("type", type);
					bundle.putBoolean("iswaring", true);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					DialogUtils.showToastRes(Purchase_List.this, R.string.author_forbidden);
				}
			}
		});
	}

	@Override
	public void onSearch() {
		super.onSearch();
		// A new search clears the rows and starts again from page 1 with the text typed in the
		// search box.
		listAdapter.clearItems();
		pageIndex = 1;
		keyword = this.searchText.getText().toString();
		setupListeners();
	}

	public void setupListeners() {
		// Parameters go by position: query number, page size, page index, current date, keyword,
		// then the logged-in user id.
		List<Object> list = new ArrayList<Object>();
		list.add(Integer.valueOf(callNo));
		list.add(Integer.valueOf(pageSize));
		list.add(Integer.valueOf(pageIndex));
		list.add(new Date());
		list.add(keyword);
		list.add(Integer.valueOf(BaseApplication.getLoginUserId()));
		request.queryList(this, list);
	}

	@Override
	public void onDataLoaded(List<Map<String, String>> data, String[] keys, boolean empty) {
		super.onDataLoaded(data, keys, empty);
		if (!empty) {
			// Outside unique mode a page is appended and pageIndex advances so the next pull-load
			// fetches the following page; in unique mode rows go through prependUnique and the
			// page does not advance.
			if (!this.listAdapter.isUnique()) {
				pageIndex++;
				this.listAdapter.addAll(data);
			} else {
				this.listAdapter.prependUnique(data);
			}
		}
	}

	@Override
	public void onStringsLoaded(String[] keys) {
		this.listAdapter.setColumnTitles(keys);
		this.keys = keys;
	}
}
