/*
 * Pages through a report chosen by the "Callno" Intent extra, filtered by an account text, with a
 * total in the footer. loadData14 sends the call number, the paging values, three filter strings,
 * the date, selectedIndex and the user id. onDataLoaded appends the rows, advances pageNo and sums
 * the second column into totalAmount. The filter dialog and resetHeaderAdapter both restart at
 * page 1 with an empty adapter and a zero total: the dialog takes accountNo from its text field,
 * and the reset clears all three filter strings. onRefresh asks for the next page with the current
 * filters.
 */
package com.fensatra.t1fy.activity;

import app.adapter.StockAdapter2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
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
 * 今日收入
 */
public class Today_Income extends BaseListActivity {

    private StockAdapter2 adapter;
    private int pageSize = 20;
    private int pageNo = 1;
    private String orderNo = "";
    private String accountNo = "";
    private String accountName = "";
    /**
     * Defaults to 19 and is replaced in onCreate by the "Callno" extra; it is sent with each
     * request and, compared with 19, picks the help text and the filter hint.
     */
    private int callNo = 19;
    /**
     * Set once in onCreate and sent unchanged with every request.
     */
    private String date;
    private String[] columnKeys;
    private BigDecimal totalAmount = BigDecimal.ZERO;

    /**
     * Parameter order is positional: call number, page size, page number, accountNo, orderNo,
     * accountName, date, the inherited selectedIndex and the login user id.
     */
    private void loadData14() {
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
        ReportRequester.queryList(this, params);
    }

    // -----------------------生命周期-----------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pullLoadEnabled = true;
        title = getIntent().getStringExtra("title");
        callNo = getIntent().getIntExtra("Callno", 19);
        // Falls back to today's date formatted with DATE_FORMAT when the extras have no "date"
        // entry.
        date = getIntent()
                .getExtras()
                .getString("date", StringUtils.DATE_FORMAT.format(new Date()));
        adapter = new StockAdapter2(this);

        if (callNo == 19) {
            helpText = getString(R.string.today_incom);
        } else {
            helpText = getString(R.string.today_pay);
        }
        // totalAmount already starts at zero from its initializer; it is zero here before the
        // first request.
        totalAmount = BigDecimal.ZERO;
        loadData14();
    }

    // -----------------------业务方法-----------------------------------------

    @Override
    protected void bindAdapter() {
        adapter.bindListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onFilterClick() {
        super.onFilterClick();
        // The shared filter layout is reused with only the accountno field and its label; the
        // ordername row is hidden.
        View view = View.inflate(Today_Income.this, R.layout.listfilter, null);
        TextView textView = (TextView) view.findViewById(R.id.textView);
        final EditText accountno = (EditText) view
                .findViewById(R.id.accountno);
        textView.setText("\u540d\u79f0\u6216\u7f16\u7801");
        if (callNo == 19) {
            accountno.setHint("\u8f93\u5165\u5ba2\u6237\u540d\u79f0\u67e5\u8be2");
        } else {
            accountno.setHint("\u8f93\u5165\u4f9b\u5e94\u5546\u540d\u79f0\u67e5\u8be2");
        }
        LinearLayout ordername = (LinearLayout) view
                .findViewById(R.id.ordername);
        ordername.setVisibility(View.GONE);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(view);
        dialog.setPositiveButton("\u786e\u5b9a",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All paging and total state is reset before loadData14 reads it, so page
                        // 1 is requested and the footer sums only the new results. Only accountNo
                        // changes here; orderNo and accountName keep their values.
                        pageNo = 1;
                        adapter.clearItems();
                        totalAmount = BigDecimal.ZERO;
                        accountNo = accountno.getText().toString();
                        loadData14();
                    }
                });
        dialog.setTitle("\u9009\u62e9\u67e5\u8be2");
        // Cancel has no listener, so dismissing the dialog leaves the filters, the rows and the
        // total as they were.
        dialog.setNegativeButton("\u53d6\u6d88", null);
        dialog.show();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        loadData14();
    }

    @Override
    protected void resetHeaderAdapter() {
        super.resetHeaderAdapter();
        adapter.clearItems();
        pageNo = 1;
        // Unlike the dialog, the reset clears all three filter strings before reloading page 1.
        accountNo = "";
        orderNo = "";
        accountName = "";
        totalAmount = BigDecimal.ZERO;
        loadData14();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> list, String[] titles,
            boolean empty) {
        super.onDataLoaded(list, titles, empty);
        if (!empty) {
            pageNo++;
            for (Map<String, String> map : list) {
                // Sums the column named by titles[1] in each row, so the response needs at least
                // two titles. Empty responses are not counted.
                totalAmount = totalAmount.add(AppUtil.toBigDecimal(map
                        .get(titles[1])));
            }
            adapter.addAll(list);
        }

        // Rebuilt on every response, empty ones included: column 0 is blank and column 1 shows the
        // running total, across 2 columns.
        SparseArray<String> sparseArray = new SparseArray<>();
        sparseArray.put(0, "");
        sparseArray.put(1, AppUtil.formatAmount(totalAmount));
        adapter.updateFooter(sparseArray, 2);
    }

    @Override
    public void onStringsLoaded(String[] columTitles) {
        super.onStringsLoaded(columTitles);
        // The titles are stored in columnKeys and also become the adapter's header row.
        this.columnKeys = columTitles;
        adapter.fillRow(columTitles);
    }

}
