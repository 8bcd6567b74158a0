/*
 * Shows a paged, searchable list of goods rows, and either opens a detail screen for a tapped row
 * or, in select mode, returns that row to the caller. Every list load goes through setupListeners,
 * which packs pageSize, pageIndex, categoryId, filter, the login user id and queryMode into a
 * request on the shared provider. onDataLoaded then appends the rows, advances pageIndex and
 * rebuilds the search suggestions from the shown rows. The adapter's sort flag tells a refresh
 * from a page load: updateRefreshTime sets it, and onDataLoaded reads it and clears it. Search,
 * scan, category pick and offline fallback each reset pageIndex to 1 and clear the adapter before
 * querying.
 */
package com.fensatra.t1fy.activity;

import app.adapter.GoodsListAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import app.order3.AppUtil;
import app.order3.PopupHelper;
import app.order3.DialogUtils;
import app.order3.PriceProviderFactory;
import pricing.DataCallback;

import com.fensatra.resources.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsManage extends SearchListActivity implements View.OnClickListener {

	/**
	 * Holds the loaded goods rows and their display flags, and is bound to contentList in
	 * loadData.
	 */
	protected GoodsListAdapter goodsAdapter;
	/**
	 * Set from the "isgoodselect" extra; when true, a tapped row is returned through setResult(12)
	 * instead of opening the detail screen.
	 */
	private boolean selectMode = false;
	/**
	 * 1-based page number sent with each list query; it grows by one after each non-empty load
	 * that is not a refresh.
	 */
	protected int pageIndex = 1;
	protected int pageSize = 20;
	/**
	 * Search text sent as the filter parameter; it is cleared when a drawer category is picked.
	 */
	protected String filter = "";
	/**
	 * Column key whose values feed the search suggestions and are matched when a suggestion is
	 * chosen.
	 */
	protected String sortField = "商品名称";
	/**
	 * Category sent with each query; it stays 0 until a drawer row is picked.
	 */
	protected int categoryId = 0;
	protected PopupHelper actionBar;
	/**
	 * Sent as the last query parameter; onScanResult swaps it to "010" for a single search and
	 * then restores it.
	 */
	private String queryMode = "111";

	/**
	 * Reacts to the result code whatever the request code: RESULT_OK carries a scanned code under
	 * "result", and 110 carries a "name" that is put in the search box before the list is reloaded
	 * and searched.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
			onScanResult(data.getExtras().getString("result"));// 处理扫描结果（在界面上显示）
		else if (resultCode == 110)
		{
			searchText.setText(data.getExtras().getString("name", ""));
			goodsAdapter.reloadData();
			onSearch();
		}
	}

	/**
	 * Handles the buttons in the title popup, closing the popup for each one.
	 */
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.newgoods:
			actionBar.dismiss();
			goodsAdapter.reloadData();
			break;
		case R.id.qrscan:
			actionBar.dismiss();
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.modeswitch:
			goodsAdapter.togglePicMode();
			actionBar.dismiss();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		drawerEnabled = true;
		titleClickable = true;
		title = "商品列表";

		// Provider type 3 is used at start; onRequestError can replace it with type 2.
		request = PriceProviderFactory.createPriceProvider(this, 3);
		goodsAdapter = new GoodsListAdapter(this);
		// The extra may be absent, giving null; it is shown in the search box first and only then
		// turned into "" below.
		filter = getIntent().getStringExtra("filter");
		searchText.setText(filter);
		selectMode = getIntent().getBooleanExtra("isgoodselect", false);
		pullLoadEnabled = true;
		pullRefreshEnabled = true;

		if (filter == null)
			filter = "";

		// The adapter's select mode is off whatever the extra says, because openGoodsAt handles
		// selection from the activity's own selectMode field.
		goodsAdapter.setSelectMode(false);

		actionIcon = R.drawable.main_new;
		actionVisible = true;

		// Preferences are keyed by BaseApplication.getZtName() joined to the user name, so each
		// pair keeps its own display settings; stock and picture mode default on and "isshowvail"
		// defaults off.
		SharedPreferences shared = getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), MODE_PRIVATE);
		boolean displayStock = shared.getBoolean("showstock", true);
		boolean displayNegative = shared.getBoolean("isshowvail", false);

		boolean displayImage = shared.getBoolean("goodspicmode", true);

		goodsAdapter.setDisplayOptions(displayImage, displayNegative, displayStock);

		LinearLayout SearchBar = (LinearLayout) findViewOrThrow(R.id.SearchLayout);
		SearchBar.setBackgroundColor(Color.WHITE);
		LinearLayout MainBackground = (LinearLayout) findViewOrThrow(R.id.containlayout);
		MainBackground.setBackgroundColor(Color.WHITE);

		goodsAdapter.setSortEnabled(false);

		goodsAdapter.setPriceType(-1);

		actionBar = PopupHelper.create();
		actionBar.setClickListener(this);
		View view = View.inflate(this, R.layout.goodsmangeractionview, null);
		actionBar.setContentView(view);

		setSearchHint("输入商品名称/条码/编码查询");
		initScanner();
	}

	/**
	 * Reloads page 1 with the sort flag set, so onDataLoaded stamps the refresh time instead of
	 * advancing pageIndex. pageIndex can be restored right away because setupListeners copies it
	 * into the parameters when called.
	 */
	protected void updateRefreshTime() {
		super.updateRefreshTime();
		int tmp = pageIndex;
		goodsAdapter.setSortEnabled(true);
		pageIndex = 1;
		setupListeners();
		pageIndex = tmp;
	}

	@Override
	protected void onItemClick(int location) {
		super.onItemClick(location);
		openGoodsAt(location);
	}

	/**
	 * In select mode this returns "商品名称" as goodsname and "s_ID" as goodsno, then closes.
	 * Otherwise it copies every column of the row into extras and adds the adapter item id,
	 * narrowed to int, as "goodsid".
	 */
	public void openGoodsAt(int location) {
		if (selectMode) {
			Map<String, String> goods = goodsAdapter.getGoodsAt(location);
			Intent intent = new Intent();
			intent.putExtra("goodsname", goods.get("商品名称"));
			intent.putExtra("goodsno", goods.get("s_ID"));
			setResult(12, intent);
			finish();
		} else {
			Intent intent = new Intent(this, GoodsDescription.class);
			Map<String, String> item = goodsAdapter.getGoodsAt(location);
			for (Map.Entry<String, String> entry : item.entrySet()) {
				intent.putExtra(entry.getKey(), entry.getValue());
			}
			intent.putExtra("goodsid", (int) goodsAdapter.getItemId(location));
			startActivity(intent);
		}
	}

	/**
	 * Keeps the current pageIndex and clears the sort flag, so the returned rows are appended and
	 * pageIndex advances as on a next-page load.
	 */
	protected void onRefresh() {
		super.onRefresh();
		goodsAdapter.setSortEnabled(false);
		setupListeners();
	}

	/**
	 * Stops both list indicators so a failed request leaves no spinner running.
	 */
	public void showError(String message) {
		super.showError(message);
		contentList.stopRefresh();
		contentList.stopLoadMore();
	}

	/**
	 * The same indicator stop applies when a message is shown instead of data.
	 */
	public void showMessage(String message) {
		super.showMessage(message);
		contentList.stopRefresh();
		contentList.stopLoadMore();
	}

	/**
	 * Requests categories only while the drawer adapter is empty, so it is skipped once rows are
	 * present.
	 */
	protected void onDrawerClosed() {
		super.onDrawerClosed();
		if (adapter.getCount() == 0) {
			DataCallback callback = new DataCallback() {
				@Override
				public void onRequestError(String message, Exception ex) {
					if (ex != null) {
						ex.printStackTrace();
					}
					DialogUtils.showToast(GoodsManage.this, message);
				}

				@Override
				public void onDataLoaded(List<Map<String, String>> list, String[] columns, boolean empty) {
					GoodsManage.this.adapter.setColumnTitles(columns);
					// A "全部" row with id 0 is always put first, even when no rows came back.
					// onMenuItemClick reads that 0 from column 0 as categoryId.
					Map<String, String> item = new HashMap<String, String>();
					item.put(columns[0], Integer.toString(0));
					item.put(columns[1], "全部");
					GoodsManage.this.adapter.add(item);
					if (!empty) {
						GoodsManage.this.adapter.addAll((Collection) list);
					}
				}
			};
			request.query(callback, 76, 20, 0, BaseApplication.getLoginUserId(), 0);
		}
	}

	/**
	 * Switches to the picked category. It clears the list, restarts at page 1 with an empty
	 * filter, and reads the id from the row's first column title.
	 */
	protected void onMenuItemClick(int position) {
		super.onMenuItemClick(position);
		goodsAdapter.clear();
		pageIndex = 1;
		categoryId = AppUtil.toInt(adapter.getItem(position).get(adapter.getColumnTitles()[0]));
		filter = "";
		goodsAdapter.setSortEnabled(false);
		setupListeners();
	}

	/**
	 * Binds goodsAdapter to contentList, sets up the suggestion handler and then requests the
	 * first page.
	 */
	public void loadData() {
		contentList.setPadding(0, 0, 0, 0);
		contentList.setDivider(new ColorDrawable(0x88CCCCCC));
		contentList.setDividerHeight(1);
		contentList.setAdapter(goodsAdapter);
		goodsAdapter.setListView(contentList);
		if (filter != null)
			searchText.setText(filter);
		searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				InputMethodManager methodManager = (InputMethodManager) searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				methodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

				// Choosing a suggestion narrows the shown list to the first row whose sortField
				// value equals the chosen text; no request is sent, and the other rows stay hidden
				// until the next load.
				List<Map<String, String>> goods = goodsAdapter.getShownGoodsList();
				for (int i = 0; i < goods.size(); i++) {
					if (goods.get(i).get(sortField) != null && goods.get(i).get(sortField).equals(parent.getAdapter().getItem(position))) {
						Map<String, String> selected = goods.get(i);
						goodsAdapter.getShownGoodsList().clear();
						goodsAdapter.getShownGoodsList().add(selected);
						goodsAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		});
		setupListeners();
	}

	/**
	 * Each search restarts from page 1 with an empty list, using the current search box text as
	 * the filter.
	 */
	@Override
	protected void onSearch() {
		super.onSearch();
		pageIndex = 1;
		goodsAdapter.clear();
		goodsAdapter.setSortEnabled(false);
		filter = searchText.getText().toString();
		setupListeners();

	}

	protected void showHelp() {
		super.showHelp();

		// The add screen opens with request code 1; if it comes back with result code 110,
		// onActivityResult searches by the returned name.
		request.query(new DataCallback() {
			@Override
			public void onRequestError(String message, Exception ex) {
				DialogUtils.showToast(GoodsManage.this, message);
			}

			@Override
			public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean empty) {
				// The add-goods screen opens only when the first row grants "权限". An empty result
				// shows the forbidden toast.
				if (!empty && AppUtil.isTrue(data.get(0).get("权限"))) {
					final Intent intent = new Intent(GoodsManage.this, GoodsAddActivity.class);
					startActivityForResult(intent, 1);
				} else {
					DialogUtils.showToastRes(GoodsManage.this, R.string.author_forbidden);
				}
			}
		}, 83, BaseApplication.getLoginUserId(), "商品信息", 2);
	}

	/**
	 * Parameters are positional: 12, pageSize, pageIndex, categoryId, filter, user id, queryMode.
	 * This activity is the callback. For example, after two non-empty loads pageIndex is 3, so the
	 * next call asks for page 3 with 20 rows per page.
	 */
	public void setupListeners() {
		List<Object> params = new ArrayList<Object>();
		params.add(12);
		params.add(pageSize);
		params.add(pageIndex);
		params.add(categoryId);
		params.add(filter);
		params.add(BaseApplication.getLoginUserId());
		params.add(queryMode);

		request.queryList(this, params);
	}

	@Override
	protected void onTitleClick() {
		super.onTitleClick();
		actionBar.show(titleView);
	}

	/**
	 * The swap to "010" lasts only through onSearch, which builds the parameters synchronously, so
	 * only this query uses it.
	 */
	@Override
	protected void onScanResult(String result) {
		searchText.setText(result);
		String tmp = queryMode;
		queryMode = "010";
		onSearch();
		queryMode = tmp;
		super.onScanResult(result);
	}

	/**
	 * Offers the offline source only in offline mode, with an empty list and an IOException.
	 * Accepting switches to provider type 2 and reloads page 1.
	 */
	@Override
	public void onRequestError(String message, Exception ex) {
		super.onRequestError(message, ex);
		if (BaseApplication.isOfflineMode() && goodsAdapter.getCount() <= 0 && ex instanceof IOException) {
			DialogUtils.showMessageDialog(this, "当前为离线模式，是否切换为离线数据源", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int btn) {
					request = PriceProviderFactory.createPriceProvider(GoodsManage.this, 2);
					pageIndex = 1;
					goodsAdapter.clear();
					setupListeners();
				}
			});
		}
	}

	@Override
	public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean empty) {
		super.onDataLoaded(data, columns, empty);

		// An empty load neither advances pageIndex nor adds rows, but the flag is still cleared
		// and the suggestions rebuilt.
		if (!empty) {
			// A set flag marks a load started by updateRefreshTime: the refresh time is stamped
			// and pageIndex is left as restored there.
			if (goodsAdapter.isSortEnabled())
				contentList.setRefreshTime(new Date());
			else
				pageIndex++;
			for (Map<String, String> item : data)
				goodsAdapter.addGoods(item);
		}
		// Cleared after every load, so the next load counts as a page load unless
		// updateRefreshTime sets the flag again.
		goodsAdapter.setSortEnabled(false);
		// Builds one suggestion per shown row, duplicates kept, from its sortField value.
		List<String> autoList = new ArrayList<String>();
		for (Map<String, String> map : goodsAdapter.getShownGoodsList()) {
			autoList.add(map.get(sortField));
		}
		ArrayAdapter<String> autoAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, autoList);
		searchText.setAdapter(autoAdapter);
	}

	@Override
	public void onStringsLoaded(String[] strings) {
		super.onStringsLoaded(strings);
		goodsAdapter.setKeywords(strings);
	}
}
