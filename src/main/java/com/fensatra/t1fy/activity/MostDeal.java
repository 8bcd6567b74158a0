/*
 * Loads a paged sales-deal report, report number 48, for the numeric id passed as the "keyword"
 * extra, with running totals of two money columns shown in a footer. onCreate configures a
 * SalesOrderAdapter with a fixed title offset of 18 and the query type from the intent, then sends
 * the first query. The filter dialog sets accountNo and orderTypeFilter. Confirming it clears
 * totals, page and rows before querying again. onDataLoaded appends rows and redraws the footer,
 * and onStringsLoaded fills the header row.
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

import app.adapter.SalesOrderAdapter;
import app.order3.AppUtil;
import app.order3.StringUtils;

import com.fensatra.resources.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MostDeal extends BaseListActivity {

    private String[] headers;
    private SalesOrderAdapter adapter;
    private int pageSize = 20;
    private int pageNo = 1;
    private int type = 0;
    private int keywordId = 0;
    /**
     * Order number typed in the filter dialog. It is empty until the dialog is first confirmed.
     */
    private String accountNo = "";
    /**
     * Holds -1 for the "全部" choice, otherwise the value StringUtils.getOrderTypeMap gives for the
     * chosen label.
     */
    private int orderTypeFilter = -1;
    /**
     * Read once from the "queryType" extra (default 0). It is passed to the adapter and sent as
     * the seventh request value.
     */
    private int queryType = 0;
    private String keyword = "";

    /**
     * Running totals across loaded pages. They are zeroed in onCreate and on filter confirm.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal totalSettle = BigDecimal.ZERO;

    private void queryDeals() {
        // The keyword is parsed while keywordId is 0. A result of zero or below means no request
        // is ever sent.
        if (keywordId == 0) {
            keywordId = AppUtil.toInt(keyword);
        }

        if (keywordId > 0) {
            // The request values always go in this order: report 48, page size, page, id, order
            // number, order-type filter, query type, the current time and the login user id.
            List<Object> params = new ArrayList<>();
            params.add(48);
            params.add(pageSize);
            params.add(pageNo);
            params.add(keywordId);
            params.add(accountNo);
            params.add(orderTypeFilter);
            params.add(queryType);
            params.add(new Date());
            params.add(BaseApplication.getLoginUserId());

            ReportRequester.queryList(this, params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectLayoutEnabled = false;

        pullLoadEnabled = true;
        title = getIntent().getStringExtra("title");
        adapter = new SalesOrderAdapter(MostDeal.this);
        // Unlike the type-driven offset in the other report screens, the title offset here is
        // always 18.
        adapter.setTitleOffset(18);
        keyword = getIntent().getStringExtra("keyword");
        queryType = getIntent().getIntExtra("queryType", 0);
        adapter.setQueryType(queryType);
        helpText="取自系统经营历程，触及行还可以联查到对应的销售单明细";

        // Totals start at zero before the first query, so the first footer covers only the first
        // page.
        totalAmount = BigDecimal.ZERO;
        totalSettle = BigDecimal.ZERO;

        queryDeals();
    }

    @Override
    protected void bindAdapter() {
        adapter.bindListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onFilterClick() {
        super.onFilterClick();
        View layoutView = View.inflate(MostDeal.this, R.layout.listfilter, null);
        // The dialog layout is inflated fresh on each click, so the order-number field starts
        // empty every time.
        TextView[] textViews = new TextView[]{
                (TextView) layoutView.findViewById(R.id.textView),
                (TextView) layoutView.findViewById(R.id.textView3),
        };

        final EditText editText = (EditText) layoutView.findViewById(R.id.accountno);
        // The order-type row is always shown here and the order-name row is always hidden.
        LinearLayout layout = (LinearLayout) layoutView.findViewById(R.id.ordertype);
        LinearLayout layout1 = (LinearLayout) layoutView.findViewById(R.id.ordername);
        layout1.setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);
        final Spinner spinner = (Spinner) layoutView.findViewById(R.id.spinner);

        textViews[0].setText("单据编号");
        textViews[1].setText("单据类型");

        final ArrayAdapter<String> dataAdapter;
        // Super users get five order-type choices and everyone else gets seven. All of them start
        // with "全部".
        if (BaseApplication.isSuperUser()) {
            String[] datas = new String[]{"全部", "销售单", "销售退货单", "销售换货单", "零售单"};
            dataAdapter = new ArrayAdapter<>(MostDeal.this, R.layout.filterlistitem, R.id.textView, datas);
        } else {
            String[] datas = new String[]{"全部", "销售单", "销售退货单", "销售换货单", "零售单", "零售退货单", "委托结算单"};
            dataAdapter = new ArrayAdapter<>(MostDeal.this, R.layout.filterlistitem, R.id.textView, datas);
        }

        spinner.setAdapter(dataAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // "全部" maps to -1. A label missing from the order-type map leaves the previous
                // filter value unchanged.
                if ("全部".equals(dataAdapter.getItem(position))) {
                    orderTypeFilter = -1;
                } else {
                    Map<String, Integer> datas = StringUtils.getOrderTypeMap();
                    if (datas.containsKey(dataAdapter.getItem(position))) {
                        orderTypeFilter = datas.get(dataAdapter.getItem(position));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(MostDeal.this);
        builder.setView(layoutView);
        builder.setTitle("选择查询");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Totals, page and rows are cleared before querying, so results for the new filter
                // start from page 1 with zero totals.
                accountNo = editText.getText().toString();

                totalAmount = BigDecimal.ZERO;
                totalSettle = BigDecimal.ZERO;
                pageNo = 1;
                adapter.clearItems();
                queryDeals();
            }
        });
        // Cancel only closes the dialog. A spinner choice made before cancelling has already
        // changed orderTypeFilter, so the next refresh uses it.
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        queryDeals();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> dataList, String[] columnNames, boolean empty) {
        super.onDataLoaded(dataList, columnNames, empty);

        // Only non-empty loads add rows and advance the page. Column 4 is added to totalAmount
        // and column 5 to totalSettle, so each row needs at least six columns.
        if (!empty) {
            pageNo++;
            for (Map<String, String> data : dataList) {
                totalAmount = totalAmount.add(AppUtil.toBigDecimal(data.get(columnNames[4])));
                totalSettle = totalSettle.add(AppUtil.toBigDecimal(data.get(columnNames[5])));
            }

            adapter.addAll(dataList);
        }
        // Cell 2 shows totalAmount with StringUtils.AMOUNT_SCALE and cell 3 shows totalSettle.
        // Cells 0 and 1 are left unset.
        SparseArray<String> footer = new SparseArray<>();
        footer.put(2, AppUtil.formatAmount(totalAmount, StringUtils.AMOUNT_SCALE));
        footer.put(3, AppUtil.formatAmount(totalSettle));
        // The footer has four cells and is redrawn after every load, empty ones included, so it
        // always shows the current totals.
        adapter.updateFooter(footer, 4);
    }

    @Override
    public void onStringsLoaded(String[] columnNames) {
        super.onStringsLoaded(columnNames);
        // Kept alongside the adapter's header row. The totals read column names from
        // onDataLoaded's own argument, not from this field.
        headers = columnNames;
        adapter.fillRow(headers);
    }
}
