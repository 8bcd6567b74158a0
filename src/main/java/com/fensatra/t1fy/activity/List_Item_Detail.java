/*
 * Shows a paged list of stock-ledger detail rows for list type 8, 9 or 12, chosen by the "type"
 * extra, and keeps running amount and fee totals in the list footer. onCreate reads the intent
 * extras and sends the first request through requestList. Each non-empty onDataLoaded call adds
 * the rows, adds to the totals and advances pageIndex, so the next requestList call fetches the
 * following page. The filter dialog writes filterTypeId, queryValue and accountNo, then clears the
 * rows and totals and resets pageIndex before it requests again. onDataLoaded reads totals by
 * column index into columnKeys, which onStringsLoaded fills.
 */
package com.fensatra.t1fy.activity;

import app.adapter.OrderItemAdapter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.order3.AppUtil;
import app.order3.StringUtils;

public class List_Item_Detail extends BaseListActivity {

	/**
	 * Holds the loaded rows and the footer. Its title offset is set from listType.
	 */
	private OrderItemAdapter adapter;
	private int listType;
	/**
	 * Page number counted from 1 and sent with every request. It only advances when a load returns
	 * rows, and the filter dialog's OK button resets it to 1.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;
	/**
	 * Free-text filter from the dialog. It stays empty until the user confirms a filter.
	 */
	private String queryValue = "";

	//选择器
	private int filterTypeId = -1;

	//搜索关键字
	private String searchKeyword;
	/**
	 * Date string sent with every request for types 8, 9 and 12.
	 */
	private String orderDate;
	//getType 传给对方服务器的整型中gettype
	private int getType ;
	/**
	 * Copied unchanged from the "queryType" extra (default 0) into every request.
	 */
	private int queryType;
	/**
	 * For types 9 and 12 this is read from the "goodsid" extra. For type 8 it is parsed from the
	 * keyword extra.
	 */
	private int goodsId;
	//账户编码
	private String accountNo = "";

	/**
	 * Column names from onStringsLoaded. onDataLoaded reads indexes 8 and 15 for types 8 and 12,
	 * and 7 and 12 for type 9, so the array needs at least 16 or 13 entries.
	 */
	private String[] columnKeys;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectLayoutEnabled = false;
		pullLoadEnabled = true;
		title = getIntent().getStringExtra("title");
		// A missing "type" extra gives 0, which matches no case in requestList, so an empty
		// argument list is sent.
		listType = getIntent().getIntExtra("type", 0);
		searchKeyword = getIntent().getStringExtra("keyword");
		// If "date" is absent, today's date formatted with StringUtils.DATE_FORMAT is used.
		orderDate = dateExtra();
		queryType = getIntent().getIntExtra("queryType", 0);
		adapter = new OrderItemAdapter(List_Item_Detail.this);
		// The offset is set before the first request is issued.
		adapter.setTitleOffset(listType);
		// The first page loads at once with pageIndex 1, filterTypeId -1, and empty queryValue and
		// accountNo.
		requestList();
	}
	@Override
	protected void bindAdapter() {
		adapter.bindListView(listView, true);
		listView.setAdapter(adapter);
	}
	/**
	 * Builds the positional argument list for ReportRequester, so the order and count of entries
	 * matter. Types 12 and 8 send 12 values starting with 31. Type 9 sends 10 values starting with
	 * 34, in a different order. Any other listType sends an empty list.
	 */
	private void requestList() {

		// Re-read from the "Gettype" extra (default 0) on every request. onFilterClick compares it
		// with 2, and it already holds the extra's value because onCreate has made the first
		// request.
		getType  = getIntent().getIntExtra("Gettype",0);
		List<Object> list = new ArrayList<Object>();
		switch (listType) {
		case 12://取自系统进销存明细账 当天数据。查询条件为上级操作选择的单据。
			helpText = "取自系统进销存明细账 当天数据。查询条件为上级操作选择的单据";
			goodsId =  getIntent().getIntExtra("goodsid", 0);
			list.add(31); 
			list.add(pageSize); 
			list.add(pageIndex); 
			list.add(goodsId); 
			list.add(accountNo); 
			list.add(orderDate); 
			list.add(getType);
			list.add(queryType); 
			//单据类型
			list.add(filterTypeId);
			list.add(queryValue); 
			// Types 12 and 8 end with the login user ID followed by an empty string.
			list.add(BaseApplication.getLoginUserId());
			list.add("");
			break;
		case 9:
			helpText = "取自系统进销存明细账 当天数据。查询条件为上级操作选择的单据。";
			goodsId =  getIntent().getIntExtra("goodsid", 0);
			// Type 9 puts queryValue and filterTypeId before orderDate, and it sends neither
			// getType nor a trailing empty string.
			list.add(34);
			list.add(pageSize); 
			list.add(pageIndex); 
			list.add(goodsId); 
			list.add(accountNo);
			list.add(queryValue); 
			list.add(filterTypeId);
			list.add(orderDate); 
			list.add(queryType); 
			list.add(BaseApplication.getLoginUserId());
			break;
		case 8:
			helpText = "取自系统进销存明细账 当天数据。查询条件为上级操作选择的单据。";
			list.add(31); 
			list.add(pageSize); 
			list.add(pageIndex); 
			// Type 8 takes the goods ID from the keyword extra, not from "goodsid".
			goodsId = AppUtil.toInt(searchKeyword);
			list.add(goodsId); 
			list.add(accountNo);
			list.add(orderDate); 
			list.add(getType);
			list.add(queryType); 
			//单据类型
			list.add(filterTypeId);
			list.add(queryValue); 
			list.add(BaseApplication.getLoginUserId());
			list.add("");
			break;
		}
		// The request goes out even when no case matched and the list is empty.
		ReportRequester.queryList(this, list);
	}

	@Override
	protected void onFilterClick() {
		super.onFilterClick();
		
		// Reset to 0 when the dialog opens. The spinner listeners below overwrite it when an entry
		// is selected.
		filterTypeId = 0;
		// 筛选对话框界面
		final View loginPanel = View.inflate(this, R.layout.listfilter, null);
		// Four label views. Only indexes 0, 1 and 3 are relabelled here.
		final TextView[] textViews = {(TextView)loginPanel.findViewById(R.id.textView),
				(TextView)loginPanel.findViewById(R.id.textView1),
				(TextView)loginPanel.findViewById(R.id.textView2),
				(TextView)loginPanel.findViewById(R.id.textView3)};
		final EditText accountNoEditText = (EditText) loginPanel
				.findViewById(R.id.accountno);
		final EditText accountNameEditText = (EditText) loginPanel
				.findViewById(R.id.accountname);
		// This row holds the name field. It is hidden for type 12, and for type 8 when getType is
		// below 2.
		LinearLayout layout = (LinearLayout)loginPanel.findViewById(R.id.ordername);
		LinearLayout layoutType = (LinearLayout)loginPanel.findViewById(R.id.ordertype);
		Spinner spinner = (Spinner)loginPanel.findViewById(R.id.spinner);
		ArrayAdapter<String> arr_adapter = null;
		//定义一个ArrayAdapter适配器，并将它和spinner关联起来
		switch (listType) {
			case 8:
				layoutType.setVisibility(View.VISIBLE);
				// Super users get five spinner entries. Everyone else gets two more order types
				// appended.
				if(BaseApplication.isSuperUser()){
					String strs[] = {"全部", "销售单", "销售退货单", "销售换货单", "零售单"};
					arr_adapter = new ArrayAdapter<String>(this,R.layout.filterlistitem,R.id.textView, strs);
				}else{
					String strs[] = {"全部", "销售单", "销售退货单", "销售换货单", "零售单","零售退货单","委托结算单"};
					arr_adapter = new ArrayAdapter<String>(this,R.layout.filterlistitem,R.id.textView, strs);
				}
				// With getType 0 or 1 only the number field is shown, and OK copies it into
				// queryValue. With 2 or more the name row stays, and OK uses both fields.
				if(getType < 2){
					textViews[0].setText("单据编号");
					textViews[3].setText("单据类型");
					layout.setVisibility(View.GONE);
				}else{
					textViews[0].setText("商品名称");
					textViews[1].setText("单据编号");
					textViews[3].setText("单据类型");
				}
				spinner.setAdapter(arr_adapter);
				// arr_adapter is reassigned above, so the anonymous listener needs a final copy to
				// capture.
				final ArrayAdapter<String> finalAdapter = arr_adapter;
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		            public void onItemSelected(AdapterView<?> parent, View view,
		                    int position, long id) {
		            	// The "全部" entry clears the type filter to -1. Any other label is looked
		            	// up in StringUtils.getOrderTypeMap, and a label missing from the map
		            	// leaves filterTypeId as it was (0 right after opening).
		            	if ("全部".equals(finalAdapter.getItem(position))) {
							filterTypeId = -1;
						} else {
							Map<String, Integer> filterTypeMap =StringUtils.getOrderTypeMap();
							if (filterTypeMap.containsKey(finalAdapter.getItem(position))) {
								filterTypeId = filterTypeMap.get(finalAdapter.getItem(position));
							}
						}
		            }
		            public void onNothingSelected(AdapterView<?> parent) {
		            }
				});
				break;
				
			case 12:
				textViews[0].setText("单据编号");
				layout.setVisibility(View.GONE);
				layoutType.setVisibility(View.VISIBLE);
				if(BaseApplication.isSuperUser()){
					String strs[] = {"全部", "销售单", "销售退货单", "销售换货单", "零售单"};
					arr_adapter = new ArrayAdapter<String>(this,R.layout.filterlistitem,R.id.textView, strs);
				}else{
					String strs[] = {"全部", "销售单", "销售退货单", "销售换货单", "零售单","零售退货单","委托结算单"};
					arr_adapter = new ArrayAdapter<String>(this,R.layout.filterlistitem,R.id.textView, strs);
				}		
				spinner.setAdapter(arr_adapter);
				final ArrayAdapter<String> finalAdapter1 = arr_adapter;
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		            public void onItemSelected(AdapterView<?> parent, View view,
		                    int position, long id) {
		            	// Same mapping as in type 8.
		            	if (((String)finalAdapter1.getItem(position)).equals("全部")) {
							filterTypeId = -1;
						} else {
							Map<String, Integer> filterTypeMap =StringUtils.getOrderTypeMap();
							if (filterTypeMap.containsKey(finalAdapter1.getItem(position))) {
								filterTypeId = filterTypeMap.get(finalAdapter1.getItem(position));
							}
						}
		            }
		            public void onNothingSelected(AdapterView<?> parent) {
		            }
				});
				break;
				
			case 9:
				// Type 9 offers its own list of order types. Here the listener is attached before
				// setAdapter is called.
				layoutType.setVisibility(View.VISIBLE);
				if(BaseApplication.isSuperUser()){
					String strs[] = {"全部", "进货单", "进货退货单", "进货换货单"};
					arr_adapter = new ArrayAdapter<String>(this,R.layout.filterlistitem,R.id.textView, strs);
				}else{
					String strs[] = {"全部", "进货单", "进货退货单", "进货换货单","受托结算单"};
					arr_adapter = new ArrayAdapter<String>(this,R.layout.filterlistitem,R.id.textView, strs);
				}
				textViews[0].setText("商品名称");
				textViews[1].setText("单据编号");
				textViews[3].setText("单据类型");
				final ArrayAdapter<String> finalAdapter2 = arr_adapter;
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		            public void onItemSelected(AdapterView<?> parent, View view,
		                    int position, long id) {
		            	if ("全部".equals(finalAdapter2.getItem(position))) {
							filterTypeId = -1;
						} else {
							Map<String, Integer> filterTypeMap =StringUtils.getOrderTypeMap();
							if (filterTypeMap.containsKey(finalAdapter2.getItem(position))) {
								filterTypeId = filterTypeMap.get(finalAdapter2.getItem(position));
							}
						}
		            }
		            public void onNothingSelected(AdapterView<?> parent) {
		            }
				});
				spinner.setAdapter(arr_adapter);
				break;
			
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(List_Item_Detail.this);
		//将筛选视图添加到对话框中
		builder.setView(loginPanel);
		builder.setTitle("选择查询");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK starts a fresh query. Without clearing the rows and totals and setting
				// pageIndex back to 1, rows for the new filter would be appended after the old
				// rows and added to the old sums.
				adapter.clearItems();
				totalAmount = BigDecimal.ZERO;
				totalFee = BigDecimal.ZERO;
				pageIndex = 1;
				// For type 9, and for type 8 with getType of 2 or more, the name box goes to
				// queryValue and the number box to accountNo. Otherwise only queryValue is set,
				// from the number box, and accountNo keeps its previous value.
				if (listType == 9) {
					queryValue = accountNameEditText.getText().toString();
					accountNo = accountNoEditText.getText().toString();
				} else if (listType == 8) {
					if(getType < 2){
						queryValue = accountNoEditText.getText().toString();
					}else{
						queryValue = accountNameEditText.getText().toString();
						accountNo = accountNoEditText.getText().toString();
					}
				} else {
					queryValue = accountNoEditText.getText().toString();
				}
				requestList();
			}
		});
		// Cancel only closes the dialog. Any filterTypeId the spinner set stays in place for later
		// requests.
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	@Override
	protected void onRefresh() {
		super.onRefresh();
		// Requests again with the current pageIndex and filters. pageIndex is not reset here.
		requestList();
	}
	
	@Override
	public void onStringsLoaded(String[] values) {
		super.onStringsLoaded(values);
		// Stored so that onDataLoaded can look up amount and fee by column index.
		columnKeys = values;
		adapter.fillRow(values);
	}
	
	/**
	 * Running sums over every page loaded since the last filter confirmation. Only the dialog's OK
	 * handler resets them.
	 */
	private BigDecimal totalAmount = BigDecimal.ZERO;
	private BigDecimal totalFee = BigDecimal.ZERO;
	@Override
	public void onDataLoaded(List<Map<String, String>> dataList,
			String[] values, boolean empty) {
		super.onDataLoaded(dataList, values, empty);
		// An empty result leaves pageIndex unchanged, so the next request asks for the same page
		// again. The footer is still redrawn.
		if (!empty) {
			pageIndex++;
			for (Map<String, String> map : dataList) {
				// Example: a type 9 row whose columnKeys[7] value is "12.50" and whose
				// columnKeys[12] value is "1.00" adds 12.50 to totalAmount and 1.00 to totalFee.
				// Rows of other types are added without touching the totals.
				if(listType == 12 || listType == 8){
					totalAmount = totalAmount.add(AppUtil.toBigDecimal(map.get(columnKeys[8])));
					totalFee = totalFee.add(AppUtil.toBigDecimal(map.get(columnKeys[15])));
				}else if(listType == 9){
					totalAmount = totalAmount.add(AppUtil.toBigDecimal(map.get(columnKeys[7])));
					totalFee = totalFee.add(AppUtil.toBigDecimal(map.get(columnKeys[12])));
				}
				adapter.add(map);
			}
		}
		// Footer slot 0 is blank, slot 3 holds the amount using StringUtils.AMOUNT_SCALE, and
		// slot 5 holds the fee in the default format. The value 6 is passed with them to
		// updateFooter.
		SparseArray<String> texts = new SparseArray<String>();
		texts.put(0, "");
		
		texts.put(3, AppUtil.formatAmount(totalAmount, StringUtils.AMOUNT_SCALE));
		texts.put(5, AppUtil.formatAmount(totalFee));
		adapter.updateFooter(texts, 6);
	}
}
