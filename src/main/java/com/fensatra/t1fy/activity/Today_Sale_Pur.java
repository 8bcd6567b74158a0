/*
 * Pages through a report chosen by the "Callno" Intent extra, with footer totals for quantity and
 * amount. loadData15 sends the call number, the paging values, three filter strings, the date,
 * selectedIndex, the user id and typeFilter. onDataLoaded appends the rows, advances pageNo and
 * adds columns 5 and 6 of each row into the two totals. The filter dialog collects three texts and
 * an order-type spinner, whose choice is mapped to typeFilter through StringUtils.getOrderTypeMap;
 * confirming restarts at page 1. resetHeaderAdapter clears the text filters and totals but keeps
 * typeFilter, and onRefresh loads the next page with the current filters.
 */
package com.fensatra.t1fy.activity;

import app.adapter.ReportSummaryAdapter;

import android.content.DialogInterface;
import android.os.Bundle;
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
import java.util.Date;
import java.util.List;
import java.util.Map;

import android.support.v7.app.AlertDialog;
import app.order3.AppUtil;
import app.order3.StringUtils;

/**
 * 今日销售、今日进货
 */
public class Today_Sale_Pur extends BaseListActivity {

    private ReportSummaryAdapter adapter;
    private int pageSize = 20;
    private int pageNo = 1;
    private String orderNo = "";
    private String accountNo = "";
    private String accountName = "";
    /**
     * Defaults to 21 and is replaced in onCreate by the "Callno" extra. A value of 21 picks one
     * label and spinner set in the filter dialog; any other value picks the other.
     */
    private int callNo = 21;
    private String date;
    /**
     * Quantity and amount totals are summed separately and both reset wherever pageNo goes back to
     * 1.
     */
    private BigDecimal totalQuantity = BigDecimal.ZERO;
    private BigDecimal totalAmount = BigDecimal.ZERO;

    /**
     * Sent as the last request parameter; it stays -1 until a spinner choice maps to another
     * value.
     */
    private int typeFilter = -1;

    /**
     * Parameter order is positional: call number, page size, page number, accountNo, orderNo,
     * accountName, date, selectedIndex, login user id, then typeFilter.
     */
    private void loadData15() {
        List<Object> params = new ArrayList<>();
        params.add(callNo);
        params.add(pageSize);
        params.add(pageNo);
        params.add(accountNo);
        params.add(orderNo);
        params.add(accountName);
        params.add(date);
        params.add(selectedIndex);
        params.add(BaseApplication.getLoginUserId());
        params.add(typeFilter);
        ReportRequester.queryList(this, params);
    }

    // -----------------------生命周期------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pullLoadEnabled = true;
        title = getIntent().getStringExtra("title");
        callNo = getIntent().getIntExtra("Callno", 21);
        date = getIntent()
                .getExtras()
                .getString("date", StringUtils.DATE_FORMAT.format(new Date()));
        adapter = new ReportSummaryAdapter(this);
        // The adapter receives callNo through setTitleOffset before any rows or titles arrive.
        adapter.setTitleOffset(callNo);
        helpText = getString(R.string.today_sales);
        if (callNo == 22) {
            typeFilter = -1;
        }
        loadData15();
    }

    // -----------------------业务方法-----------------------------------

    @Override
    protected void bindAdapter() {
        adapter.bindListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onFilterClick() {
        super.onFilterClick();
        View view = View.inflate(Today_Sale_Pur.this, R.layout.listfilter, null);
        // Label 0 depends on callNo; labels 1 to 3 are fixed.
        TextView[] textView = new TextView[4];
        textView[0] = (TextView) view.findViewById(R.id.textView);
        textView[1] = (TextView) view.findViewById(R.id.textView1);
        textView[2] = (TextView) view.findViewById(R.id.textView2);
        textView[3] = (TextView) view.findViewById(R.id.textView3);
        if (callNo == 21) {
            textView[0].setText("\u5ba2\u6237\u540d\u79f0");
        } else {
            textView[0].setText("\u4f9b\u5e94\u5546\u540d\u79f0");
        }
        textView[1].setText("\u7ecf\u624b\u4eba");
        textView[2].setText("\u5355\u636e\u7f16\u53f7");
        textView[3].setText("\u5355\u636e\u7c7b\u578b");

        final EditText accountno = (EditText) view
                .findViewById(R.id.accountno);
        final EditText accountname = (EditText) view
                .findViewById(R.id.accountname);
        final EditText ordername = (EditText) view
                .findViewById(R.id.ordersno);
        LinearLayout clerk = (LinearLayout) view.findViewById(R.id.clerk);
        LinearLayout ordertypeText = (LinearLayout) view
                .findViewById(R.id.ordertype);
        // The order type and clerk rows are made visible, so this dialog uses all three text
        // fields and the spinner.
        ordertypeText.setVisibility(View.VISIBLE);
        clerk.setVisibility(View.VISIBLE);
        Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        // Declared final so the selection listener below can read the entries it was built with.
        final ArrayAdapter<String> typeAdapter;
        // Four entry lists, chosen by callNo and isSuperUser, all starting with the same first
        // entry. Super users get fewer entries than other users: 5 against 7 when callNo is 21,
        // and 4 against 5 otherwise.
        if (this.callNo == 21) {

            if (BaseApplication.isSuperUser()) {
                String[] sales = new String[]{
                        "\u5168\u90e8", "\u9500\u552e\u5355", "\u9500\u552e\u9000\u8d27\u5355",
                        "\u9500\u552e\u6362\u8d27\u5355", "\u96f6\u552e\u5355"};
                typeAdapter = new ArrayAdapter<>(this,
                        R.layout.filterlistitem, R.id.textView, sales);
            } else {
                String[] sales = new String[]{
                        "\u5168\u90e8", "\u9500\u552e\u5355", "\u9500\u552e\u9000\u8d27\u5355",
                        "\u9500\u552e\u6362\u8d27\u5355", "\u96f6\u552e\u5355", "\u96f6\u552e\u9000\u8d27\u5355",
                        "\u59d4\u6258\u7ed3\u7b97\u5355"};
                typeAdapter = new ArrayAdapter<>(this,
                        R.layout.filterlistitem, R.id.textView, sales);
            }

        } else {
            if (BaseApplication.isSuperUser()) {
                String[] sales = new String[]{
                        "\u5168\u90e8", "\u8fdb\u8d27\u5355", "\u8fdb\u8d27\u9000\u8d27\u5355",
                        "\u8fdb\u8d27\u6362\u8d27\u5355"};
                typeAdapter = new ArrayAdapter<>(this,
                        R.layout.filterlistitem, R.id.textView, sales);
            } else {
                String[] sales = new String[]{
                        "\u5168\u90e8", "\u8fdb\u8d27\u5355", "\u8fdb\u8d27\u9000\u8d27\u5355",
                        "\u8fdb\u8d27\u6362\u8d27\u5355", "\u53d7\u6258\u7ed3\u7b97\u5355"};
                typeAdapter = new ArrayAdapter<>(this,
                        R.layout.filterlistitem, R.id.textView, sales);
            }
        }
        spinner.setAdapter(typeAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // For the purchase list the first entry maps straight to -1. For call 21 every
                // entry, the first included, is looked up in getOrderTypeMap. A label missing from the
                // map leaves typeFilter at its previous value. The value is written on selection
                // rather than on confirm, so it also affects later refreshes after a cancelled
                // dialog.
                if (callNo != 21 && "\u5168\u90e8".equals(typeAdapter.getItem(position))) {
                    typeFilter = -1;
                } else {
                    Map<String, Integer> map = StringUtils.getOrderTypeMap();
                    if (map.containsKey(typeAdapter.getItem(position))) {
                        typeFilter = map.get(typeAdapter.getItem(position));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(view);
        dialog.setPositiveButton("\u786e\u5b9a",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the rows and notifies the list before reading the three fields,
                        // zeroes both totals and pageNo, then requests page 1. typeFilter is not
                        // read here because the spinner listener has already set it.
                        adapter.clearItems();
                        adapter.notifyDataSetChanged();
                        accountNo = accountno.getText().toString();
                        accountName = accountname.getText().toString();
                        orderNo = ordername.getText().toString();
                        totalQuantity = BigDecimal.ZERO;
                        totalAmount = BigDecimal.ZERO;
                        pageNo = 1;
                        loadData15();
                    }
                });
        // Cancel has no listener, so no text filter or total changes.
        dialog.setNegativeButton("\u53d6\u6d88", null);
        dialog.show();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        loadData15();
    }

    @Override
    protected void resetHeaderAdapter() {
        // Only the text filters, totals and page are cleared; typeFilter keeps its last value, so
        // the reloaded page 1 is still filtered by the type chosen earlier.
        super.resetHeaderAdapter();
        adapter.clearItems();
        totalQuantity = BigDecimal.ZERO;
        totalAmount = BigDecimal.ZERO;
        accountNo = "";
        pageNo = 1;
        orderNo = "";
        accountName = "";
        loadData15();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> list, String[] titles,
            boolean empty) {
        super.onDataLoaded(list, titles, empty);
        // For each non-empty response, titles[5] adds to the quantity and titles[6] to the
        // amount, so at least 7 titles are needed. Rows with quantities 2 and 3 and amounts 10 and
        // 15 give footer totals of 5 and 25.
        if (!empty) {
            pageNo++;
            for (Map<String, String> map : list) {
                totalQuantity = totalQuantity.add(AppUtil.toBigDecimal(map
                        .get(titles[5])));
                totalAmount = totalAmount.add(AppUtil.toBigDecimal(map
                        .get(titles[6])));
            }
            adapter.addAll(list);
        }

        // Only footer columns 3 and 4 are filled. The quantity uses QTY_SCALE and the amount
        // the default format.
        SparseArray<String> sparseArray = new SparseArray<>();
        sparseArray.put(3, AppUtil.formatAmount(totalQuantity,
                StringUtils.QTY_SCALE));
        sparseArray.put(4, AppUtil.formatAmount(totalAmount));
        // The footer spans 5 columns and is refreshed after every response, so after an empty one
        // it still shows the earlier totals.
        adapter.updateFooter(sparseArray, 5);
    }

    @Override
    public void onStringsLoaded(String[] columTitles) {
        super.onStringsLoaded(columTitles);
        // The column titles become the adapter's header row; onDataLoaded separately uses its own
        // titles argument as row keys.
        adapter.fillRow(columTitles);
    }
}
