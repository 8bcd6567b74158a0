/*
 * Paged stock list for one product, identified by the goodsid extra, using list query 92. The
 * title opens a popup whose three items choose the unit type dwType: 0, 1 or 2. A choice clears
 * the list, resets to page 1, and reloads. Each non-empty response is appended to the StockAdapter
 * and advances the page. Pull-to-refresh fetches the next page with the same dwType.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.adapter.StockAdapter;
import app.order3.PopupHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StockListDetal extends BaseListActivity implements View.OnClickListener {
    private int pageSize = 20;
    private int pageNumber = 1;
    private StockAdapter stockAdapter;
    /**
     * The date-filter popup layout is reused as a unit selector. Its three items are relabeled in
     * onCreate.
     */
    private PopupHelper dateFilter = PopupHelper.create();

    private String goodsId;
    /**
     * Set from the dwType extra, default 0, and afterwards only by the popup items. It is sent as
     * the last query parameter.
     */
    private int dwType = 0;

    private void loadStockList() {
        List<Object> request = new ArrayList<>();
        // Parameter order is query id 92, goods id, user id, page size, page number, and dwType.
        request.add(92);
        request.add(goodsId);
        request.add(BaseApplication.getLoginUserId());
        request.add(pageSize);
        request.add(pageNumber);
        request.add(dwType);
        getRequest().queryList(this, request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.today:
                // Each choice dismisses the popup and clears the old rows before reloading from
                // page 1. Without the clear, rows of different units would be mixed in one list.
                dateFilter.dismiss();
                stockAdapter.clearItems();
                pageNumber = 1;
                dwType = 0;
                loadStockList();
                break;
            case R.id.week:
                dateFilter.dismiss();
                stockAdapter.clearItems();
                pageNumber = 1;
                dwType = 1;
                loadStockList();
                break;
            case R.id.month:
                dateFilter.dismiss();
                stockAdapter.clearItems();
                pageNumber = 1;
                dwType = 2;
                loadStockList();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "库存列表";
        Intent intent = getIntent();
        goodsId = intent.getStringExtra("goodsid");
        dwType = intent.getIntExtra("dwType",0);
        actionVisible = false;
        titleClickable = true;
        filterVisible = false;
        pullLoadEnabled = true;
        selectLayoutEnabled = false;
        stockAdapter = new StockAdapter(this);
        stockAdapter.setTitleOffset(3);
        View popDate = getLayoutInflater().inflate(R.layout.popdate, null);
        ((TextView) popDate.findViewById(R.id.today)).setText("基本单位");
        ((TextView) popDate.findViewById(R.id.week)).setText("辅助单位1");
        ((TextView) popDate.findViewById(R.id.month)).setText("辅助单位2");
        dateFilter.setClickListener(this);
        dateFilter.setContentView(popDate);
        loadStockList();
    }

    @Override
    protected void bindAdapter() {
        // The adapter is bound to the list view before being set as its adapter.
        stockAdapter.bindListView(listView, false);
        listView.setAdapter(stockAdapter);
    }


    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Fetches pageNumber, which is the page after the last one appended, so refresh appends
        // the next page.
        loadStockList();
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();
        // titleClickable is true in onCreate, so a title tap opens the unit popup anchored to the
        // title view.
        dateFilter.show(titleView);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void onDataLoaded(List<Map<String, String>> result, String[] columnTitles, boolean empty) {
        super.onDataLoaded(result, columnTitles, empty);
        if (!empty) {
            // The page advances and rows are appended only when empty is false.
            pageNumber++;
            stockAdapter.addAll(result);
        }
    }

    @Override
    public void onStringsLoaded(String[] result) {
        super.onStringsLoaded(result);
        // The column titles received are handed to the adapter through fillRow.
        stockAdapter.fillRow(result);
    }
}
