/*
 * Lists documents of one audit type, taken from the "type" extra, pages them through query 74, and
 * opens AuditDetail for a tapped row once the "查看" permission is granted. setupListeners builds
 * every request. Searching, refreshing and returning with RESULT_OK from the detail screen all
 * reset the state and call it again. onStringsLoaded stores the column titles, which serve as the
 * adapter's sort and display keys and as the keys copied into the detail Bundle. onDataLoaded
 * either appends a page or, after updateRefreshTime has set unique mode, calls prependUnique.
 * dataChanged records a successful detail result so that the back press passes RESULT_OK on to
 * this screen's caller.
 */
package com.fensatra.t1fy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.adapter.SortableListAdapter;
import app.order3.AppUtil;
import app.order3.PopupHelper;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 单据审核列表
 * 
 */
public class CommonAuditList extends SearchListActivity {
	/**
	 * Created in loadData; bindView picks the row layout from auditType and the column titles.
	 */
	private SortableListAdapter<Map<String, String>> adapter3;
	private int auditType = 0;
	/**
	 * Column titles from onStringsLoaded; each one is also a key into every row map.
	 */
	private String[] keywords;
	private PopupHelper dialogHelper;
	private String keyword = "";

	private int pageSize = 20, pageNo = 1;
	/**
	 * Set when a detail screen returns RESULT_OK and never cleared, so the back press reports
	 * RESULT_OK from then on.
	 */
	private boolean dataChanged = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A confirmed result means the list may have changed, so it reloads from page 1 with the
		// keyword cleared.
		if (resultCode == Activity.RESULT_OK) {
			dataChanged = true;
			this.adapter3.clearItems();
			pageNo = 1;
			keyword = "";
			this.setupListeners();
		}
	}
	
	@Override
	public void onBackPressed() {
		if (dataChanged) {
			setResult(Activity.RESULT_OK);
		}
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.date:
			// Titles are null until onStringsLoaded runs. Title 5 and title 7 are the fields the
			// default row shows as date and name.
			if (adapter3.getColumnTitles() != null) {
				adapter3.setSortKey(adapter3.getColumnTitles()[5]);
				adapter3.toggleSort();
				dialogHelper.dismiss();
			}
			break;
		case R.id.name:
			if (adapter3.getColumnTitles() != null) {
				adapter3.setSortKey(adapter3.getColumnTitles()[7]);
				adapter3.toggleSort();
				dialogHelper.dismiss();
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.auditType = this.getIntent().getIntExtra("type", 0);
		this.title = this.getIntent().getStringExtra("title");
		this.titleClickable = true;
		pullRefreshEnabled = pullLoadEnabled = true;
		this.actionVisible = false;
		dialogHelper = PopupHelper.create();
		// The checks run in order, so a title containing 进货 or 销售 sets the hint and popup title
		// whatever the audit type. Types 7, 102, 105 and 8 get a null popup title.
		if (this.title.contains("进货")) {
			setSearchHint("输入供应商或制单人的编码/名称/助记码查询");
			dialogHelper.setTitle("按供应商");
		} else if (this.title.contains("销售")) {
			setSearchHint("输入客户或制单人的编码/名称/助记码查询");
			dialogHelper.setTitle("按客户");
		} else if (auditType == 7 || auditType == 102 || this.auditType == 105 || auditType == 8) {
			setSearchHint("输入制单人的编码/名称/助记码查询");
			dialogHelper.setTitle((String) null);
		} else {
			dialogHelper.setTitle("按往来单位");
			setSearchHint("输入往来单位或制单人的编码/名称/助记码查询");
		}
		setupListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The popup content is inflated and wired to this activity on every resume, so its
		// R.id.date and R.id.name views reach onClick.
		dialogHelper.inflateContent(this, R.layout.purchase_pop);
		dialogHelper.setClickListener(this);
	}

	@Override
	protected void updateRefreshTime() {
		super.updateRefreshTime();
		// 重置参数
		int lastPageNo = pageNo;
		pageNo = 1;
		adapter3.setUnique(true);
		setupListeners();
		// 还原状态
		pageNo = lastPageNo;
	}

	@Override
	public void onItemClick(final int position) {
		super.onItemClick(position);
		// 验证是否有查看权限
		PermissionManager manager = new PermissionManager(this, "order_type_conf");
		manager.setRequester(PriceProviderFactory.createPriceProvider(this, 3));
		manager.setOrderTypeId(auditType);
		manager.setPermissionListener(new PermissionManager.PermissionListener() {
			@Override
			public void onLoaded(Map<String, Boolean> map) {
				if (map.get("查看")) {
					Intent intent = new Intent(CommonAuditList.this, AuditDetail.class);
					Bundle bundle = new Bundle();
					Map<String, String> item = adapter3.getItem(position);
					// The whole title array and each column's value go along, so AuditDetail gets
					// the full row keyed by the same titles.
					bundle.putStringArray("keyword", keywords);
					for (String key : keywords) {
						bundle.putString(key, item.get(key));
					}

					bundle.putInt("type", auditType);
					bundle.putBoolean("iswaring", false);
					intent.putExtras(bundle);
					// Request code 0; a RESULT_OK reply triggers the reload in onActivityResult.
					startActivityForResult(intent, 0);
				} else {
					DialogUtils.showToast(CommonAuditList.this, "您尚未被授权执行该功能！");
				}
			}
		});
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		this.setupListeners();
	}
	
	@Override
	public void loadData() {
		// bindView picks the row layout by auditType, and each special branch returns early. When
		// isShowAll is false, amounts are replaced by "***" and the labels are kept.
		adapter3 = new SortableListAdapter<Map<String, String>>(this) {
			@Override
			public int getLayoutResId() {
				return R.layout.business_item;
			}

			@Override
			public void bindView(SortableListAdapter<Map<String, String>>.ViewHolder h, int position) {
				TextView date = (TextView) h.findView(R.id.date);
				TextView purName = (TextView) h.findView(R.id.purch_name);
				TextView money = (TextView) h.findView(R.id.money);
				TextView out_money = (TextView) h.findView(R.id.out_money);
				TextView no = (TextView) h.findView(R.id.no);
				((TextView) h.findView(R.id.auditStatus)).setText(getItem(position).get("审核状态"));
				// 调整共用报表显示
				if ((auditType == 61
						|| auditType == 14)) {
					purName.setText(getItem(position).get(getColumnTitles()[7]));
					date.setText(getItem(position).get(getColumnTitles()[5]));
					no.setText(getItem(position).get(getColumnTitles()[6]));
					if (isShowAll()) {
						out_money.setText(StringUtils.concat(getColumnTitles()[15], ":",
								AppUtil.formatAmount(getItem(position).get(getColumnTitles()[15]))));
						money.setText(StringUtils.concat(getColumnTitles()[16], ":",
								AppUtil.formatAmount(getItem(position).get(getColumnTitles()[16]))));
					} else {
						out_money.setText(StringUtils.concat(getColumnTitles()[15], ":***"));
						money.setText(StringUtils.concat(getColumnTitles()[16], ":***"));
					}
					return;
				}

				// Types 7 and 8 show column 10 as the "入库仓库" text in the money view and column 11
				// as the "出库仓库" text in the date view, and they remove the name view's compound
				// drawables.
				if (auditType == 7
						|| auditType == 8) {
					purName.setText(getItem(position).get(getColumnTitles()[6]));
					money.setText(StringUtils.concat("入库仓库:", getItem(position).get(getColumnTitles()[10])));
					date.setText(StringUtils.concat("出库仓库:", getItem(position).get(getColumnTitles()[11])));
					no.setText(getItem(position).get(getColumnTitles()[5]));
					if (isShowAll()) {
						out_money.setText(StringUtils.concat("调拨金额:",
								AppUtil.formatAmount(getItem(position).get(getColumnTitles()[12]))));
					} else {
						out_money.setText("调拨金额:***");
					}
					purName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					return;
				}

				// Type 102 hides the date and number views and shows the document date, from
				// column 5, inside the name view.
				if (auditType == 102) {
					if (isShowAll()) {
						out_money.setText(StringUtils.concat("费用金额:", AppUtil.formatAmount(getItem(position).get(getColumnTitles()[12]))));
					} else {
						out_money.setText("费用金额:***");
					}
					purName.setText(StringUtils.concat("单据日期:", getItem(position).get(getColumnTitles()[5])));
					money.setText(getItem(position).get(getColumnTitles()[6]));
					date.setVisibility(View.GONE);
					no.setVisibility(View.GONE);
					purName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					return;
				}

				// Type 105 puts the transfer amount in the name view and moves column 6 to
				// out_money.
				if (auditType == 105) {
					if (isShowAll()) {
						purName.setText(StringUtils.concat("转款金额:", AppUtil.formatAmount(getItem(position).get(getColumnTitles()[12]))));
					} else {
						purName.setText("转款金额:***");
					}
					money.setText(StringUtils.concat("单据日期:", getItem(position).get(getColumnTitles()[5])));
					out_money.setText(getItem(position).get(getColumnTitles()[6]));
					date.setVisibility(View.GONE);
					no.setVisibility(View.GONE);
					return;
				}
				
				// Type 103 keeps the number view but hides the date view, and shows the date in
				// the money view instead.
				if (auditType == 103) {
					purName.setText(getItem(position).get(getColumnTitles()[7]));
					if (isShowAll()) {
						out_money.setText(StringUtils.concat("费用金额:", AppUtil.formatAmount(getItem(position).get(getColumnTitles()[12]))));
					} else {
						out_money.setText("费用金额:***");
					}
					money.setText(StringUtils.concat("单据日期:", getItem(position).get(getColumnTitles()[5])));
					no.setText(getItem(position).get(getColumnTitles()[6]));
					date.setVisibility(View.GONE);
					return;
				}

				// Default layout for every type not handled above; it hides the money view and
				// shows one amount from column 12.
				purName.setText(getItem(position).get(getColumnTitles()[7]));
				date.setText(getItem(position).get(getColumnTitles()[5]));
				no.setText(getItem(position).get(getColumnTitles()[6]));
				if (isShowAll()) {
					out_money.setText(StringUtils.concat("金额:", AppUtil.formatAmount(getItem(position).get(getColumnTitles()[12]))));
				} else {
					out_money.setText("金额:***");
				}
				money.setVisibility(View.GONE);
			}
		};
		
		// Rows are identified by their 单据ID value when the adapter works in unique mode.
		adapter3.setUniqueKey("单据ID");
		
		new PermissionManager(this, "ordergoods")
			.setPermissionListener(new PermissionManager.PermissionListener() {
				@Override
				public void onLoaded(Map<String, Boolean> map) {
					// 查看金额, 查看成本价
					boolean showMoney = map.get("查看金额权限");
					boolean showPrice = false;
					// For types 0, 3, 5 and 61, amounts are shown only when both 查看金额权限 and 查看成本权限
					// are granted. For example, type 3 with amount permission but no cost
					// permission gets "***". All other types need only the amount permission.
					if (auditType == 0 || auditType == 3
							|| auditType == 5 || auditType == 61) {
						showPrice = showMoney && map.get("查看成本权限");
					} else {
						showPrice = showMoney;
					}
					adapter3.setShowAll(showPrice);
				}
			});
		this.contentList.setAdapter(adapter3);
	}

	@Override
	public void onSearch() {
		super.onSearch();
		adapter3.clearItems();
		this.keyword = searchText.getText().toString();
		this.pageNo = 1;
		this.setupListeners();
	}

	/**
	 * Arguments are positional: query 74, auditType, 4, keyword, user id, 0, pageNo, pageSize.
	 * pageNo is read now, at call time.
	 */
	public void setupListeners() {
		List<Object> list = new ArrayList<Object>();
		list.add(74);
		list.add(auditType);
		list.add(4);
		list.add(keyword);
		list.add(BaseApplication.getLoginUserId());
		list.add(0);
		list.add(pageNo);
		list.add(pageSize);
		request.queryList(this, list);
	}

	@Override
	public void onTitleClick() {
		super.onTitleClick();
		dialogHelper.bindContent(this.titleView);
	}

	@Override
	public void onDataLoaded(List<Map<String, String>> items, String[] array, boolean empty) {
		super.onDataLoaded(items, array, empty);
		if (!empty) {
			// In unique mode, page 1 was fetched only to merge new rows at the top, so pageNo is
			// not advanced.
			if (!adapter3.isUnique()) {
				pageNo++;
				adapter3.addAll(items);
			} else {
				adapter3.prependUnique(items);
			}
		}
		// Cleared after every response, empty ones included, so later loads append again.
		adapter3.setUnique(false);
	}

	@Override
	public void onStringsLoaded(String[] array) {
		adapter3.setColumnTitles(array);
		this.keywords = array;
	}
}
