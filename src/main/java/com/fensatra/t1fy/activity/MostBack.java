/*
 * Loads a paged order or payment report for the numeric id passed as the "keyword" extra, keeps
 * running money totals across pages, and shows them in a four-cell footer. onCreate reads the
 * type, keyword, callno and queryType extras, configures the OrderAdapter, picks the help text,
 * and sends the first query. The filter dialog sets accountName and orderTypeFilter. Confirming it
 * resets the page, the totals and the rows before querying again. onDataLoaded appends rows, adds
 * to the totals and redraws the footer, and onStringsLoaded fills the header row.
 */
package com.fensatra.t1fy.activity;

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

import app.adapter.OrderAdapter;
import app.order3.AppUtil;
import app.order3.StringUtils;

import com.fensatra.resources.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MostBack extends BaseListActivity {
    private String[] headers;
    private OrderAdapter adapter;
    private int pageSize = 20;
    private int pageNo = 1;
    /**
     * From the "type" extra. Value 19 changes the help text, the columns summed and the footer,
     * and value 20 shows the order-type section in the filter dialog.
     */
    private int type = 0;
    /**
     * A value of 0 means the keyword has not been parsed yet. queryPayments parses it and sends
     * nothing unless the result is positive.
     */
    private int keywordId = 0;
    private String accountName = "";
    /**
     * Holds -1 for the "全部" choice, otherwise the value StringUtils.getOrderTypeMap gives for the
     * chosen label.
     */
    private int orderTypeFilter = -1;
    private String keyword = "";
    /**
     * Report number sent first in the request. It defaults to 50 unless the "callno" extra is
     * given.
     */
    private int callNo = 50;
    /**
     * Both totals accumulate across pages. Only the filter dialog's confirm button resets them to
     * zero.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal totalSettle = BigDecimal.ZERO;

    private void queryPayments() {
        // While keywordId is still 0, each call parses the keyword again and re-reads
        // selectedIndex from the "queryType" extra. Once the id is positive, this block is skipped
        // for good.
        if (keywordId == 0) {
            keywordId = AppUtil.toInt(keyword);
            selectedIndex = getIntent().getIntExtra("queryType", 0);
        }

        if (keywordId > 0) {
            // The request values always go in this order: report number, page size, page, id,
            // account name, order-type filter, query type, the current time and the login user id.
            List<Object> params = new ArrayList<>();
            params.add(callNo);
            params.add(pageSize);
            params.add(pageNo);
            params.add(keywordId);
            params.add(accountName);
            params.add(orderTypeFilter);
            params.add(selectedIndex);
            params.add(new Date());
            params.add(BaseApplication.getLoginUserId());

            ReportRequester.queryList(MostBack.this, params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getIntent().getStringExtra("title");
        selectLayoutEnabled = false;
        filterVisible = true;
        titleClickable = false;
        pullLoadEnabled = true;

        // The defaults apply when an extra is absent: type 0, callNo 50 and query type 0.
        type = getIntent().getIntExtra("type", 0);
        keyword = getIntent().getStringExtra("keyword");
        callNo = getIntent().getIntExtra("callno", 50);
        selectedIndex = getIntent().getIntExtra("queryType", 0);
        adapter = new OrderAdapter(MostBack.this);
        // The adapter gets the type as its title offset and the query type before the first
        // request is sent.
        adapter.setTitleOffset(type);
        adapter.setQueryType(selectedIndex);

        if(type == 19){
            helpText="取自系统订单查询报表，触及行可以联查到其对应的销售订单明细";
        }else{
            helpText="取自系统经手人回款，默认取当月回款最多的业务员单据。";
        }
        queryPayments();
    }

    @Override
    protected void bindAdapter() {
        // The adapter is bound to the list view before being set as its adapter.
        adapter.bindListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onFilterClick() {
        super.onFilterClick();
        // The dialog layout is inflated fresh on each click, so the account field starts empty.
        // Confirming without typing sends an empty account name.
        View layoutView = View.inflate(MostBack.this, R.layout.listfilter, null);

        TextView[] tvs = new TextView[]{
                (TextView) layoutView.findViewById(R.id.textView1),
                (TextView) layoutView.findViewById(R.id.textView3)
        };

        final EditText text = (EditText) layoutView.findViewById(R.id.accountname);
        final Spinner spinner = (Spinner) layoutView.findViewById(R.id.spinner);
        tvs[0].setText("单据编号");
        tvs[1].setText("单据类型");
        LinearLayout orderNoLayout = (LinearLayout) layoutView.findViewById(R.id.orderno);
        orderNoLayout.setVisibility(View.GONE);
        // The order-number row is always hidden, and the order-type row is shown only for type 20.
        if (type == 20) {
            LinearLayout orderTypeLayout = (LinearLayout) layoutView.findViewById(R.id.ordertype);
            orderTypeLayout.setVisibility(View.VISIBLE);
        }

        final ArrayAdapter<String> filterAdapter;
        // Super users get five order-type choices and everyone else gets eight. All of them start
        // with "全部".
        if (BaseApplication.isSuperUser()) {
            String[] filters = new String[]{"全部", "销售单", "销售退货单", "销售换货单", "零售单"};
            filterAdapter = new ArrayAdapter<>(MostBack.this, R.layout.filterlistitem, R.id.textView, filters);

        } else {
            String[] filters = new String[]{"全部", "销售单", "销售退货单", "销售换货单", "零售单", "零售退货单", "委托结算单", "收款单"};
            filterAdapter = new ArrayAdapter<>(MostBack.this, R.layout.filterlistitem, R.id.textView, filters);
        }
        spinner.setAdapter(filterAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // "全部" maps to -1. Any other label is looked up in the order-type map, and a label
                // missing from the map leaves the previous filter value in place.
                if ("全部".equals(filterAdapter.getItem(position))) {
                    orderTypeFilter = -1;
                } else {
                    Map<String, Integer> filterTypeMap = StringUtils.getOrderTypeMap();
                    if (filterTypeMap.containsKey(filterAdapter.getItem(position))) {
                        orderTypeFilter = filterTypeMap.get(filterAdapter.getItem(position));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(MostBack.this);
        builder.setView(layoutView);
        builder.setTitle("选择查询");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Totals, page and rows are cleared before querying, so page 1 of the new filter
                // is not added onto old totals or rows.
                accountName = text.getText().toString();
                totalAmount = BigDecimal.ZERO;
                pageNo = 1;
                totalSettle = BigDecimal.ZERO;
                adapter.clearItems();
                queryPayments();
            }
        });
        // Cancel only closes the dialog. orderTypeFilter is set as soon as the spinner selection
        // changes, so a choice made before cancelling is still used by the next query.
        builder.setNegativeButton("取消",null);
        builder.show();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        queryPayments();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> dataList, String[] columnNames, boolean empty) {
        super.onDataLoaded(dataList, columnNames, empty);

        // Totals grow only on non-empty loads. For type 19, column 3 is added to totalSettle and
        // column 4 to totalAmount. Otherwise column 2 goes to totalAmount. Pages of 100 and 50
        // give 150.
        if (!empty) {
            pageNo++;
            for (Map<String, String> data : dataList) {
                if (type == 19) {
                    totalSettle = totalSettle.add(AppUtil.toBigDecimal(data.get(columnNames[3])));
                    totalAmount = totalAmount.add(AppUtil.toBigDecimal(data.get(columnNames[4])));

                } else {
                    totalAmount = totalAmount.add(AppUtil.toBigDecimal(data.get(columnNames[2])));
                }
            }
            adapter.addAll(dataList);
        }

        // The footer is rebuilt even after an empty load, so it always shows the current totals.
        // Cells 0 and 1 are blank. Cell 2 holds totalSettle at AMOUNT_SCALE for type 19 and is
        // blank otherwise. Cell 3 holds totalAmount.
        SparseArray<String> footer = new SparseArray<>();
        footer.put(0, "");
        footer.put(1, "");
        if (type == 19) {
            footer.put(2, AppUtil.formatAmount(totalSettle, StringUtils.AMOUNT_SCALE));
        } else {
            footer.put(2, "");
        }
        footer.put(3, AppUtil.formatAmount(totalAmount));
        adapter.updateFooter(footer, 4);
    }

    @Override
    public void onStringsLoaded(String[] columnNames) {
        super.onStringsLoaded(columnNames);
        // Kept alongside the adapter's header row. onDataLoaded reads column names from its own
        // argument rather than from this field.
        headers = columnNames;
        adapter.fillRow(headers);
    }
}
