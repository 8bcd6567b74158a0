/*
 * Pages through a receivables report filtered by a numeric threshold from the launching intent,
 * and keeps running totals of two amount columns for a footer. onCreate reads the intent extras,
 * sets up the adapter and sends the first request. Each loaded batch appends rows and adds to the
 * totals. onRefresh calls the base refresh and then sends the same request again.
 */
package com.fensatra.t1fy.activity;

import app.adapter.OrderAdapter;

import android.os.Bundle;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.order3.AppUtil;

public class RankingMostArrears extends BaseListActivity {
    // 请求参数：
    private int pageSize = 20;
    private int pageIndex = 1;
    private String[] columns;
    // 业务逻辑数据：
    private int totalCount = 0;
    /**
     * Running sums over every row loaded so far, including rows from earlier pages.
     */
    private BigDecimal totalReceivable = BigDecimal.ZERO;
    private BigDecimal totalReceived = BigDecimal.ZERO;
    // 界面显示控件：
    private OrderAdapter adapter;

    private String keyword;
    // 发送请求,查询列表信息
    private void queryDetails() {
        // The keyword extra is parsed and reused as the threshold sent with the request. A result
        // of zero or less sends no request, so the list stays empty.
        totalCount = AppUtil.toInt(keyword);
        if(totalCount > 0){
            List<Object> params = new ArrayList<Object>();
            // The order is positional: report code 46, page size, page number, threshold, current
            // date, login user id, then the query type.
            params.add(46);
            params.add(pageSize);
            params.add(pageIndex);
            params.add(totalCount);
            params.add(new Date());
            params.add(BaseApplication.getLoginUserId());
            params.add(selectedIndex);
            ReportRequester.queryList(this, params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filterVisible = false;
        // 设置下拉刷新上拉加载
        selectLayoutEnabled = false;
        pullLoadEnabled = true;
        title = getIntent().getStringExtra("title");
        keyword = getIntent().getStringExtra("keyword");
        selectedIndex = getIntent().getIntExtra("queryType", 0);
        adapter = new OrderAdapter(this);
        adapter.setTitleOffset(16);
        adapter.setQueryType(selectedIndex);
        helpText = "取自系统往来单位应收应付统计+往来单位回款统计" +
                " ，默认取当天到期的应收数据。触击行可以联查到其对应的明细列表";
        queryDetails();
    }

    @Override
    protected void bindAdapter() {
        adapter.bindListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onFilterClick() {
        super.onFilterClick();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        queryDetails();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> newData, String[] columns, boolean empty) {
        super.onDataLoaded(newData, columns, empty);
        if (!empty) {
            // Only a non-empty batch advances the page, so after the first load the next request
            // asks for page 2.
            pageIndex++;
            for (Map<String, String> rowMap : newData) {
                // 遍历当前所有行，计算合计值。
                int i = 1;
                totalReceivable = totalReceivable.add(AppUtil.toBigDecimal(rowMap.get(columns[i++])));
                totalReceived = totalReceived.add(AppUtil.toBigDecimal(rowMap.get(columns[i])));
            }
            adapter.addAll(newData);
        }
        // The footer is rebuilt even for an empty batch, so it still shows the running totals at
        // keys 0 and 1.
        SparseArray<String> group = new SparseArray<>();
        int index = 0;
        group.put(index++, AppUtil.formatAmount(totalReceivable));
        group.put(index, AppUtil.formatAmount(totalReceived));
        adapter.updateFooter(group, 2);
    }

    @Override
    public void onStringsLoaded(String[] columns) {
        super.onStringsLoaded(columns);
        this.columns = columns;
        adapter.fillRow(columns);
    }
}
