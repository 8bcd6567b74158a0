/*
 * Lists the prices of one goods unit and returns the tapped price to the caller with result code
 * 66. The goods id "s_ID" and unit id "DWID" come from the intent. Once the "ordergoods"
 * permissions load, setupListeners sends the query, and the callback builds one line per column
 * from index 2 on. Columns the user may not see show "***" and store "0" in priceBundle, which
 * onItemClick reads at the tapped position plus 2.
 */
package com.fensatra.t1fy.activity;

import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.StringUtils;
import pricing.DataCallback;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoodsPriceChoose extends SearchListActivity {
	/**
	 * Column titles of the last result; list position p maps to columnNames[p + 2], since the
	 * first two columns are not listed.
	 */
	private String []columnNames;
	private ArrayAdapter<String> priceAdapter;
	private int goodsId;
	private int unitId;
	private Map<String, Boolean> permissionMap;
	/**
	 * Raw price per column title, "0" where hidden; this value, not the shown text, is what gets
	 * returned.
	 */
	private Bundle priceBundle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchLayoutEnabled = false;
		actionVisible = false;
		filterVisible = false;
		pullLoadEnabled = false;
		pullRefreshEnabled = false;
		title = "商品单价选择";
		Bundle bundle = getIntent().getExtras();
		
		// Bundle.getInt yields 0 when a key is absent.
		goodsId = bundle.getInt("s_ID");
		unitId = bundle.getInt("DWID");

		// Permissions arrive asynchronously; the price query starts once they are loaded.
		new PermissionManager(this, "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
			public void onLoaded(Map<String, Boolean> result) {
				permissionMap = result;
				setupListeners();
			}
		});
	}
	/**
	 * Tapping the first line, for example, returns the priceBundle value stored under
	 * columnNames[2].
	 */
	@Override
	protected void onItemClick(int position){
		super.onItemClick(position);
		final Intent intent = new Intent();
		intent.putExtra("price", priceBundle.getString(columnNames[position + 2]));
		setResult(66, intent);
		finish();
	}
	protected void loadData() {
		priceAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,android.R.id.text1);
		contentList.setDividerHeight(1);
		contentList.setAdapter(priceAdapter);
	}
	private void setupListeners() {
		DataCallback callback = new DataCallback() {
			@Override
			public void onRequestError(String message, Exception ex) {
				if (ex != null) {
					ex.printStackTrace();
				}
				DialogUtils.showToast(GoodsPriceChoose.this, message);
			}
			@Override
			public void onDataLoaded(List<Map<String, String>> list, String[] columns, boolean empty) {
				// Only the first row is used, and nothing is listed when the result is empty or
				// the permission map is null or empty.
				if (!empty) {
					if (permissionMap != null && permissionMap.size() > 0) {
						columnNames = columns;
						Map<String, String> rowData = list.get(0);
						priceBundle = new Bundle();
						for (int i = 2; i < columnNames.length; i++) {
							String priceString;
							// Columns 2 to 11 check "商品预设售价" plus i-1, so column 2 checks
							// "商品预设售价1". Column 13 needs both "商品最近进价" and "查看成本权限", and every
							// other column, 12 included, checks "商品" plus its title.
							if (i < 12) {
								if (AppUtil.isTrue(permissionMap.get(StringUtils.concat("商品预设售价", i - 1)))) {
									priceString = StringUtils.concat(columnNames[i], "：", AppUtil.formatAmount(rowData.get(columnNames[i]), StringUtils.PRICE_SCALE));
									priceBundle.putString(columnNames[i], rowData.get(columnNames[i]));
								} else {
									priceString = StringUtils.concat(columnNames[i], "：***");
									priceBundle.putString(columnNames[i], "0");

								}
							} else if (i == 13) {
								if (AppUtil.isTrue(permissionMap.get("商品最近进价")) && AppUtil.isTrue(permissionMap.get("查看成本权限"))) {
									priceString = StringUtils.concat(columnNames[i], "：", AppUtil.formatAmount(rowData.get(columnNames[i]), StringUtils.PRICE_SCALE));
									priceBundle.putString(columnNames[i], rowData.get(columnNames[i]));
								} else {
									priceString = StringUtils.concat(columnNames[i], "：***");
									priceBundle.putString(columnNames[i], "0");

								}
							} else {
								if (AppUtil.isTrue(permissionMap.get(StringUtils.concat("商品", columnNames[i])))) {
									priceString = StringUtils.concat(columnNames[i], "：", AppUtil.formatAmount(rowData.get(columnNames[i]), StringUtils.PRICE_SCALE));
									priceBundle.putString(columnNames[i], rowData.get(columnNames[i]));
								} else {
									priceString = StringUtils.concat(columnNames[i], "：***");
									priceBundle.putString(columnNames[i], "0");
								}
							}
							if (priceString.equals("")) {
								priceString = StringUtils.concat(columnNames[i], "：***");
								priceBundle.putString(columnNames[i], "0");

							}
							priceAdapter.add(priceString);
						}
					}
				}
			}
		};
		// Positional parameters: 66, goods id, unit id, user id, the "storeid" extra (default 0)
		// and the "ordertypeid" extra (default 1).
		List<Object> params = new ArrayList<Object>();
		params.add(66);
		params.add(goodsId);
		params.add(unitId);
		params.add(BaseApplication.getLoginUserId());
		params.add(getIntent().getIntExtra("storeid", 0));
		params.add(getIntent().getIntExtra("ordertypeid", 1));
		request.queryList(callback, params);

	}
}
