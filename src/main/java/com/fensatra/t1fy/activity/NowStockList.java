/*
 * Shows a paged, searchable stock list loaded through ReportRequester, which the user can narrow
 * by keyword, scanned code, a drawer menu entry, a unit choice in the title popup and saved
 * checkbox filters. Each of these clears the adapter, resets pageIndex to 1 and calls
 * setupListeners, which packs the current state into a positional parameter list and sends the
 * query. Results arrive in onDataLoaded, which either appends a page and advances pageIndex or,
 * during a pull refresh, prepends unique rows. It then rewrites the totals line from the first
 * row. Column titles arrive through onStringsLoaded and decide which map keys bindView reads for
 * each row.
 */
package com.fensatra.t1fy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.adapter.SortableListAdapter;
import app.order.DataResult;
import app.order3.AppUtil;
import app.order3.PopupHelper;
import app.order3.DialogUtils;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;

import com.fensatra.resources.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pricing.DataCallback;
import pricing.DataRequest;

/**
 * 实时库存列表
 */

public class NowStockList extends SearchListActivity {

	private String stockName;
	private int stockId;
	/**
	 * Parallel arrays: filterChecked[i] is the on/off state of the filter labelled filterNames[i].
	 * Both are sized from the filters string array in onCreate.
	 */
	private String[] filterNames;
	private boolean[] filterChecked;

	private int pageSize = 20;
	/**
	 * Next page to request. It is reset to 1 whenever the list is rebuilt and incremented only
	 * after a non-empty page has been appended.
	 */
	private int pageIndex = 1;
	/**
	 * s_fullid of the selected drawer row. The synthetic 全部 row sets it back to an empty string.
	 */
	private String fullId = "";

	private SortableListAdapter<Map<String,String>> listAdapter;

	private TextView totalText;
	/**
	 * Both flags are read from the per-account preferences. When a flag is false, its quantity
	 * shows as *** in the rows and in the totals.
	 */
	private boolean showStock;
	private boolean showAvailable;

	private PopupHelper popupHelper =PopupHelper.create();
	/**
	 * Index of the title-popup choice (0, 1 or 2). It is sent with every query and passed to the
	 * detail screen as dwType.
	 */
	private int dateType = 0;

	private BigDecimal sumStock=BigDecimal.ZERO;
	private BigDecimal sumAvailable=BigDecimal.ZERO;

	/**
	 * Restores filterChecked from a JSON object stored under this class name in the per-account
	 * preferences. The catch sets every filter to true when nothing is stored, the text is not
	 * JSON, or any name is missing, and that includes entries already read before the failure.
	 */
	private void loadFilters(){
		SharedPreferences sp = getSharedPreferences(BaseApplication.getZtName()+BaseApplication.getUserName(), MODE_PRIVATE);
		String filterList = sp.getString(getClass().getName(), "");
		try {
			JSONObject json = new JSONObject(filterList);
			for(int i=0;i<filterChecked.length;i++)
				filterChecked[i]= json.getBoolean(filterNames[i]);
		}catch (JSONException e){
			for(int i=0;i<filterChecked.length;i++)
				filterChecked[i]=true;
		}
	}

	/**
	 * Sends the list query despite the name. The nine values are positional, so reordering them
	 * changes the request. Filters are encoded as one digit each: three filters checked,
	 * unchecked, checked give "101".
	 */
	private void setupListeners() {

		List<Object> params=new ArrayList<>();
		params.add(91);
		params.add(searchText.getText().toString());
		params.add(stockName);
		params.add(BaseApplication.getLoginUserId());
		params.add(pageSize);
		params.add(pageIndex);
		StringBuilder sb=new StringBuilder();
		for (boolean aFilterChecked : filterChecked) sb.append(aFilterChecked ? 1 : 0);
		params.add(sb.toString());
		params.add(fullId);
		params.add(dateType);
		// While the loading indicator is shown, the call is dropped, not queued.
		if(!isLoadingShown())
			ReportRequester.queryList(this, params);        //报表请求
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Each unit option closes the popup and reloads from page 1. The three cases differ only
		// in dateType.
		switch (v.getId()){
			case R.id.today:
				popupHelper.dismiss();
				listAdapter.clearItems();
				pageIndex=1;
				dateType=0;
				setupListeners();
				break;
			case R.id.week:
				popupHelper.dismiss();
				listAdapter.clearItems();
				pageIndex=1;
				dateType=1;
				setupListeners();
				break;
			case R.id.month:
				popupHelper.dismiss();
				listAdapter.clearItems();
				pageIndex=1;
				dateType=2;
				setupListeners();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getIntent().getStringExtra("title");
		searchLayoutEnabled = true;
		actionIcon = R.drawable.ic_settings_white_48dp;
		actionVisible = true;
		pullRefreshEnabled = true;
		pullLoadEnabled = true;
		titleClickable = true;
		drawerEnabled = true;

		setSearchHint("输入查询关键字");

		// Extras come from NowStockSearch. Without them, stockName stays null and stockId stays 0.
		Bundle extras=getIntent().getExtras();
		if(extras!=null){
			searchText.setText(extras.getString("goodsname"));
			stockName=extras.getString("stockname");
			stockId=extras.getInt("stockid",0);
		}

		totalText= (TextView) findViewOrThrow(R.id.totalcount);
		totalText.setVisibility(View.VISIBLE);
		SharedPreferences sp=getSharedPreferences(BaseApplication.getZtName()+BaseApplication.getUserName(),MODE_PRIVATE);
		showStock=sp.getBoolean("showstock",true);
		showAvailable=sp.getBoolean("isshowvail",false);

		filterNames=getResources().getStringArray(R.array.filters);
		// filterChecked must be allocated before loadFilters and the first query, because both
		// index it.
		filterChecked=new boolean[filterNames.length];
		loadFilters();

		setupListeners();

		// The popdate layout is reused with its three entries relabelled as units. Their clicks
		// reach onClick through popupHelper.
		View dateView=getLayoutInflater().inflate(R.layout.popdate,null);
		((TextView)dateView.findViewById(R.id.today)).setText("基本单位");
		((TextView)dateView.findViewById(R.id.week)).setText("辅助单位1");
		((TextView)dateView.findViewById(R.id.month)).setText("辅助单位2");

		popupHelper.setClickListener(this);
		popupHelper.setContentView(dateView);
	}

	@Override
	protected void updateRefreshTime() {
		super.updateRefreshTime();
		int temp=pageIndex;
		listAdapter.setUnique(true);
		pageIndex=1;
		setupListeners();
		pageIndex=temp;
	}

	@Override
	protected void onItemClick(int position)
	{
		super.onItemClick(position);
		// The row's 商品ID and the current unit choice go to the detail screen.
		Map<String,String> item = listAdapter.getItem(position);
		Intent intent = new Intent(this, StockListDetal.class);
		intent.putExtra("goodsid", item.get("商品ID"));
		intent.putExtra("dwType", dateType);
		startActivity(intent);
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		setupListeners();
	}

	@Override
	public void showError(String message) {
		super.showError(message);
		// Unique mode is also cleared on an error or a message, so a failed refresh does not cause
		// the next result to be prepended.
		listAdapter.setUnique(false);
	}

	@Override
	public void showMessage(String message) {
		super.showMessage(message);
		listAdapter.setUnique(false);
	}

	@Override
	protected void onDrawerClosed() {
		super.onDrawerClosed();
		if(adapter.getCount()==0){
			DataRequest<DataResult> provider=PriceProviderFactory.createPriceProvider(this, 3);
			DataCallback callback=new DataCallback(){
				@Override
				public void onRequestError(String msg, Exception e) {
					DialogUtils.showToast(NowStockList.this, msg);
				}

				@Override
				public void onDataLoaded(List<Map<String, String>> data, String[] titles,boolean empty) {
					adapter.setColumnTitles(titles);
					// A synthetic first row (titles[0] = 0, titles[4] = 全部, empty s_fullid) lets
					// the user drop the menu filter. It is added even for an empty result, and it
					// needs at least five titles.
					Map<String,String> item=new HashMap<>();
					item.put(titles[0],Integer.toString(0));
					item.put(titles[4],"全部");
					item.put("s_fullid","");
					adapter.add(item);
					if (!empty)
						adapter.addAll(data);
				}
			};
			adapter.setColumnCount(60);
			List<Object> params=new ArrayList<>();
			params.add(60);
			params.add("");
			params.add(0);
			params.add(stockId);
			params.add(0);
			params.add(0);
			params.add(2);
			params.add(0);
			params.add(1);
			params.add(1);
			params.add(BaseApplication.getLoginUserId());
			params.add(pageSize);
			params.add(0);
			params.add(1);
			params.add(0);
			provider.queryList(callback, params);
		}
	}

	@Override
	protected void onMenuItemClick(int position) {
		super.onMenuItemClick(position);
		Map<String,String> item= adapter.getItem(position);
		fullId= item.get("s_fullid");
		pageIndex=1;
		listAdapter.clearItems();
		setupListeners();
	}

	@Override
	protected void loadData() {
		listAdapter = new SortableListAdapter<Map<String,String>>(this) {
			@Override
			public int getLayoutResId() {
				return R.layout.nowstocklistitem;
			}
			@Override
			public void bindView(ViewHolder holder,int position) {
				TextView goodsNameView= (TextView) holder.findView(R.id.goodsname);
				TextView goodsNoView= (TextView) holder.findView(R.id.goodsno);
				TextView modelView= (TextView) holder.findView(R.id.model);
				TextView specView= (TextView) holder.findView(R.id.spec);
				TextView availableView= (TextView) holder.findView(R.id.available);
				TextView stockNumView= (TextView) holder.findView(R.id.stocknum);
				goodsNameView.setText(getItem(position).get(getColumnTitles()[2]));
				modelView.setText(StringUtils.join(getColumnTitles()[3], ":", getItem(position).get(getColumnTitles()[3])));
				specView.setText(StringUtils.join(getColumnTitles()[4], ":", getItem(position).get(getColumnTitles()[4])));
				goodsNoView.setText(StringUtils.join(getColumnTitles()[1], ":", getItem(position).get(getColumnTitles()[1])));
				if(!showAvailable){
					availableView.setText(StringUtils.join(getColumnTitles()[5], ":***"));
				}else{
					availableView.setText(StringUtils.join(getColumnTitles()[5], ":\n",
							AppUtil.formatAmount(getItem(position).get(getColumnTitles()[5]), StringUtils.QTY_SCALE),
							getItem(position).get(getColumnTitles()[7])));
				}
				if(showStock){
					stockNumView.setText(StringUtils.join(getColumnTitles()[6], ":\n",
							AppUtil.formatAmount(getItem(position).get(getColumnTitles()[6]), StringUtils.QTY_SCALE),
							getItem(position).get(getColumnTitles()[8])));
				}else{
					stockNumView.setText(StringUtils.join(getColumnTitles()[6], ":***"));
				}

			}
		};
		// prependUnique decides duplicates by 商品ID.
		listAdapter.setUniqueKey("商品ID");
		contentList.setAdapter(listAdapter);
	}

    @Override
	protected void onSearch() {
		super.onSearch();
		listAdapter.clearItems();
		pageIndex=1;
		totalText.setText("可用量合计:\r现存量合计:");
		setupListeners();
	}

	@Override
	protected void showHelp() {
		super.showHelp();
		final AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("过滤选项");
		builder.setMultiChoiceItems(filterNames, filterChecked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				filterChecked[which]=isChecked;
			}
		});
		builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean checked=false;
				// OR across all entries, so checked becomes true if any filter is set.
				for (boolean filterChecked1 : filterChecked) checked |= filterChecked1;
				if(!checked){
					DialogUtils.showToast(NowStockList.this,"至少选择过滤一项");
					loadFilters();
					builder.show();
				}else{
					SharedPreferences sp=getSharedPreferences(BaseApplication.getZtName()+BaseApplication.getUserName(),MODE_PRIVATE);
					SharedPreferences.Editor editor=sp.edit();
					Map<String,Boolean> dataMap=new LinkedHashMap<>();
					for(int i=0;i<filterChecked.length;i++)
						dataMap.put(filterNames[i],filterChecked[i]);
					editor.putString(NowStockList.this.getClass().getName(), new JSONObject(dataMap).toString());
					editor.apply();
					listAdapter.clearItems();
					pageIndex=1;
					setupListeners();
				}
			}
		});
		builder.setNegativeButton(getString(R.string.cancle),
				new DialogInterface.OnClickListener() {
										  @Override
										  public void onClick(DialogInterface dialog, int which) {
											  loadFilters();
										  }
									  }
		);
		builder.show();
	}

	@Override
	protected void onTitleClick() {
		super.onTitleClick();
		popupHelper.show(titleView);
	}

	@Override
	protected void onScanResult(String code) {
		super.onScanResult(code);
		searchText.setText(code);
		listAdapter.clearItems();
		pageIndex=1;
		setupListeners();
	}

	@Override
	public void onDataLoaded(List<Map<String, String>> data, String[] titles,boolean empty) {
		super.onDataLoaded(data, titles,empty);
		if(!empty){
			if(!listAdapter.isUnique()){
				pageIndex++;
				listAdapter.addAll(data);
			}else{
				listAdapter.prependUnique(data);
			}
		}
		contentList.stopRefresh();
		contentList.stopLoadMore();
		listAdapter.setUnique(false);
		// Totals come from 现存量合计 and 可用量合计 of the first row. With no rows, both read 0.00.
		Map<String,String> item= listAdapter.getItem(0);
		if(item!=null){
			totalText.setText(String.format("现存量合计:%s\n可用量合计:%s",
					showStock?AppUtil.formatAmount(AppUtil.toBigDecimal(item.get("现存量合计")), StringUtils.QTY_SCALE):"***",
					showAvailable?AppUtil.formatAmount(AppUtil.toBigDecimal(item.get("可用量合计")), StringUtils.QTY_SCALE):"***"));
		}else{
			totalText.setText("现存量合计:0.00\n可用量合计:0.00");
		}
	}

	@Override
	public void onStringsLoaded(String[] titles) {
		super.onStringsLoaded(titles);
		listAdapter.setColumnTitles(titles);
	}
}
