/*
 * Shows a paged report list with a running total in the footer. onCreate sets the display flags
 * and the adapter, then loadData13 sends a request for the page at pageNo. onDataLoaded appends
 * the rows, advances pageNo and adds each row's amount column into totalAmount before it rewrites
 * the footer. onRefresh requests the next page with the same parameters. resetHeaderAdapter clears
 * the rows, the hint, the page and the total, then loads page 1 again, and onStringsLoaded turns
 * the column titles into the adapter's header row.
 */
package com.fensatra.t1fy.activity;

import app.adapter.StockAdapter2;

import android.os.Bundle;
import android.util.SparseArray;

import com.fensatra.resources.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.order3.AppUtil;

/**
 * 库存总金额列表
 */
public class Stock_List extends BaseListActivity {

    private StockAdapter2 adapter;
    private int pageSize = 20;
    /**
     * Next page to request; it starts at 1, only a non-empty response advances it, and
     * resetHeaderAdapter puts it back to 1.
     */
    private int pageNo = 1;
    private int startPage = 1;
    private BigDecimal totalAmount = BigDecimal.ZERO;

    /**
     * The parameters are positional: call number 18, page size, page number, the inherited
     * emptyHint and the login user id.
     */
    private void loadData13() {
        List<Object> params = new ArrayList<>();
        params.add(18);// Callno
        params.add(pageSize);
        params.add(pageNo);
        params.add(emptyHint);
        params.add(BaseApplication.getLoginUserId());
        ReportRequester.queryList(this, params);
    }

    // -----------------------生命周期--------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These inherited flags are set before any request goes out, so the base list screen
        // starts with its select and filter areas off and pull loading on.
        selectLayoutEnabled = false;
        title = "\u5e93\u5b58\u91d1\u989d\u6c47\u603b";
        filterVisible = false;
        pullLoadEnabled = true;

        adapter = new StockAdapter2(this);
        helpText = getString(R.string.stockhelp);
        loadData13();
    }

    // -----------------------业务方法---------------------------------------------

    @Override
    protected void bindAdapter() {
        adapter.bindListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        loadData13();
    }

    @Override
    protected void resetHeaderAdapter() {
        super.resetHeaderAdapter();
        adapter.clearItems();
        emptyHint = "";
        pageNo = 1;
        // The total is reset together with pageNo so the footer only sums rows now on screen;
        // without this a reload would add page 1 amounts on top of the old sum.
        totalAmount = BigDecimal.ZERO;
        loadData13();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> list, String[] titles,
            boolean empty) {
        super.onDataLoaded(list, titles, empty);
        // Only a non-empty response advances the page and adds to the running total. For
        // example, 10 and 5 on page 1 and then 3 on page 2 give 18.
        if (!empty) {
            pageNo++;
            for (Map<String, String> dataMap : list) {
                totalAmount = totalAmount.add(AppUtil.toBigDecimal(dataMap
                        .get("\u91d1\u989d")));
            }
            adapter.addAll(list);
        }

        // The footer is rebuilt even for an empty response, so it keeps showing the accumulated
        // sum: column 0 is blank and column 1 holds the formatted total, across 2 columns.
        SparseArray<String> sparseArray = new SparseArray<>();
        sparseArray.put(0, "");
        sparseArray.put(1, AppUtil.formatAmount(totalAmount));
        adapter.updateFooter(sparseArray, 2);
    }

    @Override
    public void onStringsLoaded(String[] columTitles) {
        super.onStringsLoaded(columTitles);
        adapter.fillRow(columTitles);
    }
}
