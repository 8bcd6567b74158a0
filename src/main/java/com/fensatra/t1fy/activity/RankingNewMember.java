/*
 * Lists members page by page for the query type passed in the launching intent. onCreate
 * configures the base list, builds the adapter and sends the first request, and onStringsLoaded
 * hands the column headers to the adapter.
 */
package com.fensatra.t1fy.activity;

import app.adapter.OrderAdapter;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RankingNewMember extends BaseListActivity {
    // 请求参数：
    private int pageSize = 20;
    private int pageIndex = 1;
    // 界面显示控件：
    private OrderAdapter adapter;

    // 发送请求,查询列表信息
    private void queryMembers() {
        // Parameters are positional: report code 47, page size, page number, current date, login
        // user id and query type. No threshold is sent and there is no guard, so a request always
        // goes out.
        List<Object> params = new ArrayList<Object>();
        params.add(47);
        params.add(pageSize);
        params.add(pageIndex);
        params.add(new Date());
        params.add(BaseApplication.getLoginUserId());
        params.add(selectedIndex);
        ReportRequester.queryList(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionVisible = true;
        filterVisible = false;
        // 设置下拉刷新上拉加载
        selectLayoutEnabled = false;
        title = getIntent().getStringExtra("title");
        selectedIndex = getIntent().getIntExtra("queryType", 0);
        adapter = new OrderAdapter(this);
        adapter.setTitleOffset(17);
        helpText = "会员查询";
        queryMembers();
    }

    @Override
    protected void bindAdapter() {
        adapter.bindListView(listView, false);
        listView.setAdapter(adapter);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> result, String[] columns, boolean empty) {
        super.onDataLoaded(result, columns, empty);
        // Empty results are neither appended nor counted. Each other batch bumps pageIndex, so
        // after two loads the next request asks for page 3 of 20 rows.
        if (!empty) {
            pageIndex++;
            adapter.addAll(result);
        }
    }

    @Override
    public void onStringsLoaded(String[] columns) {
        super.onStringsLoaded(columns);
        adapter.fillRow(columns);
    }
}
