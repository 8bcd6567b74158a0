/*
 * Shows the line items of one sales document, whose number arrives as the keyword extra and is
 * printed in the header together with its type and date. loadData sends a positional parameter
 * list for the current page. Results come back through onStringsLoaded, which stores the column
 * names, and onDataLoaded, which appends rows, advances page and adds to the running amount and
 * quantity totals shown in the adapter footer. The message and error callbacks stop the list's
 * refresh and load indicators.
 */
package com.fensatra.t1fy.activity;

import app.adapter.OrderAdapter2;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.StringUtils;

import views.XListView;

/**
 * 联查销售单据明细
 *
 */
public class Sales_Order_Detail extends BaseActivity {

    private XListView listView;
    private OrderAdapter2 adapter;
    private String[] columnNames;

    /**
     * 查询参数
     */
    private int pageSize = 20;
    /**
     * Next page to request; it starts at 1 and only onDataLoaded increments it.
     */
    private int page = 1;
    private String keyword = "";
    private int category = -1;
    private int status = 0;
    private int queryType = 0;

    /**
     * Running totals over every page loaded so far; nothing in this class resets them.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal totalQuantity = BigDecimal.ZERO;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleClickable = false;
        actionVisible = true;
        filterVisible = false;
        actionIcon = R.drawable.helpicon;
        // 标题名称
        title = getIntent().getStringExtra("title");
        // The keyword extra identifies the document: it is shown as the document number and sent
        // as the last query parameter.
        keyword = getIntent().getStringExtra("keyword");

        // 获取ListView实例
        listView = (XListView) findViewOrThrow(R.id.listView);
        // 为ListView设置footer的dividers 可用
        listView.setFooterDividersEnabled(true);
        // 禁用下拉刷新
        listView.setPullRefreshEnable(false);

        // 获取ListView头部控件
        TextView[] views = new TextView[] {
                (TextView) findViewOrThrow(R.id.orderno),
                (TextView) findViewOrThrow(R.id.ordertype),
                (TextView) findViewOrThrow(R.id.orderdate),
                (TextView) findViewOrThrow(R.id.custname) };
        // 设置ListView头部部分数据
        views[0].setText(String.format("单据编号:%s", keyword));
        views[1].setText(String.format("单据类型:%s", getIntent().getStringExtra("ordertype")));
        views[2].setText(String.format("单据日期:%s", getIntent().getStringExtra("orderdate")));

        // 启用上拉加载更多
        listView.setPullLoadEnable(true);
        // 设置上拉获取更多数据的监听器
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                // 调用加载数据方法
                loadData();
            }

            @Override
            public void onLoadMore() {
            }
        });

        // 创建销售单据列表适配器
        adapter = new OrderAdapter2(this);
        queryType = getIntent().getIntExtra("queryType", 0);

        // With a category extra of 19, status becomes 4 and category becomes 0, or 6 for a super
        // user; any other value keeps status 0 and category -1.
        if (getIntent().getIntExtra("category", 0) == 19) {
            status = 4;
            category = 0;
            if(BaseApplication.isSuperUser()) {
                category = 6;
            }
        }
        adapter.bindListView(listView, true);
        // 把适配器绑定到ListView上
        listView.setAdapter(adapter);
        // 加载数据
        loadData();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // The parameters are positional, so every call keeps this exact order, with page in the
        // third slot and the document keyword last.
        List<Object> params = new ArrayList<>();
        params.add(31);
        params.add(pageSize);
        params.add(page);
        params.add(0);
        params.add("");
        params.add(new Date());
        params.add(status);
        params.add(queryType);
        params.add(category);
        params.add("");
        params.add(BaseApplication.getLoginUserId());

        params.add(keyword);
        ReportRequester.queryList(this, params);
    }

    /**
     * 显示错误信息
     */
    @Override
    public void showError(String errorMsg) {
        super.showError(errorMsg);
        // 刷新结束
        listView.stopRefresh();
        // 加载结束
        listView.stopLoadMore();
    }

    /**
     * 显示消息
     */
    @Override
    public void showMessage(String msg) {
        // 数据列表为空时提示消息
        if (listView.getCount() < 1) {
            // A toast appears only while the list reports no rows; once rows are loaded the
            // message is not shown.
            DialogUtils.showToast(this, msg);
        }
        // 刷新结束
        listView.stopRefresh();
        // 加载结束
        listView.stopLoadMore();
    }

    /**
     * 设置内容视图布局
     */
    @Override
    protected void setContentLayout() {
        setContentView(R.layout.sales_order_detail);
    }

    @Override
    protected void initToolbar() {
        // 查找到工具栏
        toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
        // 设置工具栏
        setSupportActionBar(toolbar);
    }

    /**
     * 显示帮助信息
     */
    @Override
    protected void showHelp() {
        super.showHelp();
        // 初始化帮助信息布局
        View view = View.inflate(this, R.layout.helpinfolayout, null);
        // 设置帮助信息
        ((TextView) view.findViewById(R.id.textView2)).setText("取自销售单统计联查销售单据明细");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.show();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> datas, String[] columnNames, boolean empty) {
        // Columns are read through this.columnNames from onStringsLoaded rather than the
        // columnNames argument, so onStringsLoaded must run before any non-empty result and must
        // supply at least 16 names.
        super.onDataLoaded(datas, columnNames, empty);
        // Only non-empty results advance page and add to the totals; the footer below is rebuilt
        // in both cases.
        if (!empty) {
            // 数据页号加1
            page++;
            // 统计销售合计
            for (Map<String, String> data : datas) {
                // Column 8 is summed into totalAmount and column 15 into totalQuantity across
                // pages. For example, amounts 10.5 and 4.5 on page one and 3 on page two give
                // 18.0. The customer header is overwritten from column 3 of the first row of each
                // non-empty page.
                totalAmount = totalAmount.add(AppUtil
                        .toBigDecimal(data.get(this.columnNames[8])));
                totalQuantity = totalQuantity.add(AppUtil
                        .toBigDecimal(data.get(this.columnNames[15])));
            }
            ((TextView) findViewOrThrow((R.id.custname))).setText(String.format("客户名称:%s", datas
                    .get(0).get(this.columnNames[3])));
            // 添加数据到适配器
            adapter.addAll(datas);
        }
        // Footer position 2 gets the cumulative amount at StringUtils.AMOUNT_SCALE and position 4
        // the cumulative quantity.
        SparseArray<String> arr = new SparseArray<>();
        arr.put(2, AppUtil.formatAmount(totalAmount, StringUtils.AMOUNT_SCALE));
        arr.put(4, AppUtil.formatAmount(totalQuantity));
        // 更新合计信息
        adapter.updateFooter(arr, 5);

        // 刷新结束
        listView.stopRefresh();
        // 加载结束
        listView.stopLoadMore();
    }

    @Override
    public void onStringsLoaded(String[] colNames) {
        // Keeps the names for onDataLoaded's column lookups and hands them to the adapter through
        // fillRow.
        super.onStringsLoaded(colNames);
        // 获取列名
        this.columnNames = colNames;
        // 适配器获取列名
        adapter.fillRow(colNames);
    }
}
