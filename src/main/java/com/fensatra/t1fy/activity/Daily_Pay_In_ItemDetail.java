/*
 * Shows a paged, filterable detail list for the report kind given by the intent's "type" extra.
 * onCreate reads the extras and calls loadData4, which builds a positional parameter list for
 * ReportRequester.queryList. Results come back through onStringsLoaded, which supplies the column
 * names, and onDataLoaded, which supplies the rows. onDataLoaded appends rows to the
 * OrderItemAdapter, advances pageNo and adds three amount columns into running totals for the
 * footer. The filter dialog and resetHeaderAdapter clear paging, totals and rows before reloading,
 * so the sums keep track of the rows held in the adapter.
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

public class Daily_Pay_In_ItemDetail extends BaseListActivity{

	private OrderItemAdapter adapter;
	
	private String date;
	
	private String[] columns;
	
	private String keyword;
	
	/**
	 * Chooses the query code, parameter layout, filter labels and footer. Types 6, 7, 13 and 16
	 * have their own branches, and types 6 and 16 share one.
	 */
	private int type = 0;
	private int pageSize=20;
	/**
	 * Page to request next. It is set to 1 on a filter or reset and incremented after each
	 * non-empty result.
	 */
	private int pageNo=1;
	/**
	 * Holds the keyword parsed as an int. For types 6 and 16 it is parsed only while zero, so it
	 * stays once positive; type 7 parses it again on every load.
	 */
	private int totalCount=0;
	private String accountNo ="";
	/**
	 * -1 means no document-type filter. It is set by choosing 全部 and by resetHeaderAdapter, and
	 * type 13 turns 0 into -1 before sending.
	 */
	private int queryTypeCode = -1;
	/**
	 * Running sums of columns 4, 5 and 6 over every row loaded since the last reset.
	 */
	private BigDecimal totalAmount=BigDecimal.ZERO;
	private BigDecimal totalPaid=BigDecimal.ZERO;
	private BigDecimal totalBalance=BigDecimal.ZERO;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		title = getIntent().getStringExtra("title");
		type = getIntent().getIntExtra("type", 0);
		// Only type 13 shows the range row, and bindAdapter passes the same test to the adapter.
		selectLayoutEnabled = type == 13;
		// Both branches read the same extras, so type 13 differs here only in selectLayoutEnabled.
		if (type == 13) {
			keyword = getIntent().getStringExtra("keyword");
			selectedIndex = getIntent().getIntExtra("queryType", 0);
			date = dateExtra();
		}
		else {
			keyword = getIntent().getStringExtra("keyword");
			selectedIndex = getIntent().getIntExtra("queryType", 0);
			date = dateExtra();
		}
		adapter = new OrderItemAdapter(this);
		adapter.setTitleOffset(type);
		helpText = "联查明细列表—客户应收明细";
		loadData4();
	}

	/**
	 * 联查明细。
	 */
	private void loadData4() {
		// The first element picks the server query (25, 28 or 79), and the rest follow that
		// query's positional order, so adding or moving an entry changes what the other side
		// reads. For other types, or when the keyword parses to 0 or less for 6, 7 or 16, the list
		// is sent empty.
		List<Object> params = new ArrayList<Object>();
		if (type == 6||type==16) {
			//客户应收明细
			pullLoadEnabled = true;
			if(totalCount==0){
				totalCount = AppUtil.toInt(keyword);
				queryTypeCode = -1;
			}
			if(totalCount>0){
				params.add(25);
				params.add(pageSize);
				params.add(pageNo);
				params.add(totalCount);
				params.add(accountNo);		
				params.add(queryTypeCode);
				params.add(date);	
				params.add(selectedIndex);
				params.add(BaseApplication.getLoginUserId());
			}			
		}
		else if(type == 7){
			pullLoadEnabled = true;
			totalCount = AppUtil.toInt(keyword);
			if(totalCount>0){
				params.add(28);
				params.add(pageSize);
				params.add(pageNo);
				params.add(totalCount);
				params.add(accountNo);		
				params.add(queryTypeCode);
				params.add(date);
				params.add(BaseApplication.getLoginUserId());
			}			
		}
		else if (type == 13) {
			if (queryTypeCode == 0) {
				queryTypeCode = -1;
			}
			// Type 13 sends neither pageSize nor pageNo, and it puts date after the user id,
			// unlike queries 25 and 28.
			params.add(79);
			params.add(AppUtil.toInt(keyword));
			params.add(selectedIndex);
			params.add(accountNo);
			params.add(queryTypeCode);
			params.add(BaseApplication.getLoginUserId());
			params.add(date);
		}
				
		ReportRequester.queryList(this, params);
	}

	@Override
	protected void bindAdapter() {
		adapter.bindListView(listView, type == 13);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onFilterClick() {
		super.onFilterClick();
	    View layout = View.inflate(this, R.layout.listfilter, null);
	    TextView textView1 = (TextView) layout.findViewById(R.id.textView);
	    TextView textView2 = (TextView) layout.findViewById(R.id.textView3);
	    final EditText editText = (EditText) layout.findViewById(R.id.accountno);
	    LinearLayout OrderTypeLayout = (LinearLayout) layout.findViewById(R.id.ordertype);
	    LinearLayout OrderNameLayout = (LinearLayout) layout.findViewById(R.id.ordername);
	    OrderNameLayout.setVisibility(View.GONE);
	    OrderTypeLayout.setVisibility(View.VISIBLE);
	    Spinner spinner = (Spinner) layout.findViewById(R.id.spinner);	    
	    textView1.setText("单据编号");
	    textView2.setText("单据类型");
	    ArrayAdapter<String> itemAdapter=null;
	    // The label lists depend on type and on whether the user is a super user, and each list
	    // starts with 全部.
	    if (type==6||type == 16) {
	    	if (BaseApplication.isSuperUser())
	    	{
	    		String[] orderTypes ={"全部","销售单","销售退货单","销售换货单", "零售单","收款单","其它收入单","应收款增加","应收款减少","固定资产变卖单","会计凭证"};
	    		itemAdapter = new ArrayAdapter<String>(this, R.layout.filterlistitem, R.id.textView, orderTypes);    		
	    	}
	    	else
	    	{
	    		String[] orderTypes ={"全部","销售单","销售退货单","销售换货单", "零售单","零售退货单","委托结算单","收款单","其它收入单","应收款增加","应收款减少","固定资产变卖单","会计凭证"};
	    		itemAdapter = new ArrayAdapter<String>(this, R.layout.filterlistitem, R.id.textView, orderTypes);    		
	    	}	    	
		}
		else if (type == 7) {
			if (BaseApplication.isSuperUser())
	    	{
				String[] orderTypes ={"全部","进货单","进货退货单","进货换货单","付款单","一般费用单","应付款增加","应付款减少","固定资产购买单","会计凭证"};				
				itemAdapter = new ArrayAdapter<String>(this, R.layout.filterlistitem, R.id.textView, orderTypes);
	    	}
	    	else
	    	{
	    		String[] orderTypes ={"全部","进货单","进货退货单","进货换货单","受托结算单","付款单","一般费用单","应付款增加","应付款减少","固定资产购买单","会计凭证"};				
				itemAdapter = new ArrayAdapter<String>(this, R.layout.filterlistitem, R.id.textView, orderTypes);
	    	}		
		}
		else {
			if (BaseApplication.isSuperUser())
	    	{
				String[] orderTypes ={"全部","销售单","销售退货单","销售换货单", "零售单","收款单","应收款增加","应收款减少","其它收入单","固定资产变卖单"};
				itemAdapter = new ArrayAdapter<String>(this, R.layout.filterlistitem, R.id.textView, orderTypes);
	    	}
			else {
				String[] orderTypes ={"全部","销售单","销售退货单","销售换货单", "委托结算单","收款单","应收款增加","应收款减少","其它收入单","固定资产变卖单"};
				itemAdapter = new ArrayAdapter<String>(this, R.layout.filterlistitem, R.id.textView, orderTypes);
			}
		}
	    
	    spinner.setAdapter(itemAdapter);
	  //创建一个下拉列表框的监听器
        final ArrayAdapter<String> itemAdapter2 = itemAdapter;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// 全部 clears the filter only for types 7, 6 and 13. For type 16 and other types the
				// label goes through the order-type map instead, and a label missing from that map
				// leaves queryTypeCode unchanged.
				if ((type==7||type==6||type==13) && "全部".equals(itemAdapter2.getItem(position))) {
					queryTypeCode = -1;
				}
				else {
					Map<String, Integer> orderTypes = StringUtils.getOrderTypeMap();
					if (orderTypes.containsKey(itemAdapter2.getItem(position)))
						queryTypeCode = orderTypes.get(itemAdapter2.getItem(position)).intValue();
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle("选择查询");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Restarts from page 1 with zero totals and an empty adapter, so the filtered rows
				// replace the earlier ones rather than being appended to them.
				pageNo = 1;
				accountNo = editText.getText().toString();
				totalAmount = BigDecimal.ZERO;
				totalPaid=BigDecimal.ZERO;
				totalBalance=BigDecimal.ZERO;
				adapter.clearItems();
				loadData4();
			}
		});
        builder.setNegativeButton("取消", null);
        builder.show();
    }
	
	@Override
	protected void onRefresh() {
		super.onRefresh();
		// pageNo is not reset here, so this loads the page after the last non-empty result and
		// appends it.
		loadData4();
	}

	@Override
	protected void resetHeaderAdapter() {
		super.resetHeaderAdapter();
		// Returns to the unfiltered first page, clearing the account number and the type filter as
		// well as the totals.
		pageNo = 1;
		totalAmount = BigDecimal.ZERO;
		totalPaid=BigDecimal.ZERO;
		totalBalance=BigDecimal.ZERO;
		emptyHint = "";
		queryTypeCode = -1;
		accountNo = "";
		adapter.clearItems();
		loadData4();
	}	

	@Override
	public void onDataLoaded(List<Map<String, String>> result, String[] columns, boolean empty) {
		super.onDataLoaded(result, columns, empty);
		if (!empty) {
			pageNo++;
			for (Map<String, String> dataMap : result) {
				// Reads this.columns, which onStringsLoaded sets, rather than the columns
				// parameter, so the column names must arrive before any non-empty result. For
				// example, rows with "100.00" and "50.50" in column 4 raise totalAmount by 150.50.
				this.totalAmount = this.totalAmount.add(AppUtil.toBigDecimal((Object) dataMap.get(this.columns[4])));
				this.totalPaid = this.totalPaid.add(AppUtil.toBigDecimal((Object) dataMap.get(this.columns[5])));
				this.totalBalance = this.totalBalance.add(AppUtil.toBigDecimal((Object) dataMap.get(this.columns[6])));
				adapter.add(dataMap);
            }			
		}
		// Type 13 shows amount and paid with a blank third cell, types 7, 6 and 16 get no footer
		// update, and other types show all three sums.
		if (type == 13) {
			SparseArray<String> summary = new SparseArray<String>();
			summary.put(2, AppUtil.formatAmount(totalAmount));
			summary.put(3, AppUtil.formatAmount(totalPaid));
			summary.put(4, "");
			adapter.updateFooter(summary, 5);
		}
		else if (type == 7||type == 6||type==16) {
			
		}
		else {
			SparseArray<String> summary = new SparseArray<String>();
			summary.put(2, AppUtil.formatAmount(totalAmount));
			summary.put(3, AppUtil.formatAmount(totalPaid));
			summary.put(4, AppUtil.formatAmount(totalBalance));
			adapter.updateFooter(summary, 5);	
		}		
	}

	@Override
	public void onStringsLoaded(String[] columns) {
		super.onStringsLoaded(columns);
		// Keeps the names for onDataLoaded, which looks up amounts by position 4, 5 and 6 in this
		// array.
		this.columns = columns;
		adapter.fillRow(columns);
	}

}
