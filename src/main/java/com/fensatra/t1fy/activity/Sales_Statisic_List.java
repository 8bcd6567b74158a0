/*
 * Loads a paged sales statistics report whose kind depends on the type extra. Type 15 queries one
 * numeric id parsed from the keyword extra and filters by salesman, order number and order type.
 * Other types send a shorter request with only paging, date and user. Each non-empty result is
 * appended and advances page, and only type 15 rows add to the amount and record totals in the
 * footer. The filter dialog's OK button zeroes the totals, clears the rows, resets page to 1 and
 * reloads with the entered values.
 */
package com.fensatra.t1fy.activity;

import app.adapter.SummaryAdapter2;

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
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.order3.AppUtil;
import app.order3.StringUtils;

/**
 * 销售统计列表
 *
 */
public class Sales_Statisic_List extends BaseListActivity {

    /**
     * 查询参数
     */
    private int pageSize = 20;
    /**
     * Next page to request; onDataLoaded advances it and the filter dialog resets it to 1.
     */
    private int page = 1;
    /**
     * Numeric id for type 15 queries; only loadData's type 15 branch sets it, so for other types
     * it stays 0.
     */
    private int keywordId = 0;
    private String keyword;
    private String salesman = "";
    private String orderNo = "";
    /**
     * -1 selects all order types; otherwise it holds a code the spinner looks up in
     * StringUtils.getOrderTypeMap.
     */
    private int orderType = 0;
    private int type = 0;
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal totalRecords = BigDecimal.ZERO;

    private SummaryAdapter2 adapter;
    private String[] columnNames;

    private void loadData() {
        List<Object> params = new ArrayList<>();
        if (type == 15) {
            helpText = ("取自系统经营历程");
            // Runs only while keywordId is still 0: the first load sets orderType to -1 and parses
            // keyword with AppUtil.toInt. Later loads skip this step and keep the orderType chosen
            // in the spinner. If keyword parses to 0, the reset repeats on every load.
            if (keywordId == 0) {
                orderType = -1;
                keywordId = AppUtil.toInt(keyword);
            }
            // When keywordId is not above 0, no parameters are added and queryList still receives
            // the empty list.
            if (keywordId > 0) {
                params.add(45);
                params.add(pageSize);
                params.add(page);
                params.add(keywordId);
                params.add(salesman);
                params.add(orderNo);
                params.add(orderType);
                params.add(new Date());
                params.add(BaseApplication.getLoginUserId());
                // selectedIndex holds the queryType extra that onCreate reads.
                params.add(selectedIndex);
            }
        } else {
            helpText = ("取自系统往来单位应收应付统计+往来单位回款统计 ，默认取当天到期的应收数据。触击行可以联查到其对应的明细列表");
            params.add(46);
            params.add(pageSize);
            params.add(page);
            // The first four slots carry the same kinds of values as in the type 15 request, but
            // no filter values follow.
            params.add(keywordId);

            params.add(new Date());
            params.add(BaseApplication.getLoginUserId());
        }
        ReportRequester.queryList(this, params);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectLayoutEnabled = false;
        filterVisible = true;
        actionVisible = true;
        pullLoadEnabled = true;

        type = (int) getIntent().getIntExtra("type", 0);

        keyword = getIntent().getStringExtra("keyword");
        selectedIndex = getIntent().getIntExtra("queryType", 0);
        // 标题名称
        title = getIntent().getStringExtra("title");

        adapter = new SummaryAdapter2(this);
        // Totals start at zero for this screen; after this only the filter dialog resets them.
        totalAmount = BigDecimal.ZERO;
        totalRecords = BigDecimal.ZERO;

        loadData();
    }

    @Override
    protected void bindAdapter() {
        adapter.bindListView(listView, true);
        // 把适配器绑定到ListView上
        listView.setAdapter(adapter);
    }

    @Override
    protected void onFilterClick() {
        super.onFilterClick();
        View view = View.inflate(this, R.layout.listfilter, null);
        final TextView[] labels = new TextView[] {
                (TextView) view.findViewById(R.id.textView),
                (TextView) view.findViewById(R.id.textView1) };
        final EditText text = (EditText) view.findViewById(R.id.accountno);
        final EditText nameEdit = (EditText) view.findViewById(R.id.accountname);
        final LinearLayout layout = (LinearLayout) view.findViewById(R.id.ordertype);
        Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        if (type == 15) {
            labels[0].setText("业务员");
            labels[1].setText("单据编号");
            layout.setVisibility(View.VISIBLE);
            // 实例化适配器
            ArrayAdapter<String> spinnerAdapter = null;
            // Super users get five order types and everyone else seven, so spinner positions mean
            // different lists for the two.
            if (BaseApplication.isSuperUser()) {
                String[] datas = new String[] {
                        "全部", "销售单", "销售退货单", "销售换货单", "零售单"
                };
                spinnerAdapter = new ArrayAdapter<>(this,
                        R.layout.filterlistitem, // 加载布局
                        R.id.textView, // 把数据填充到textview上
                        datas);// 数据源
            } else {
                String[] datas = new String[] {
                        "全部", "销售单", "销售退货单", "销售换货单", "零售单", "零售退货单", "委托结算单"
                };
                spinnerAdapter = new ArrayAdapter<>(this,
                        R.layout.filterlistitem, // 加载布局
                        R.id.textView, // 把数据填充到textview上
                        datas);// 数据源
            }

            spinner.setAdapter(spinnerAdapter);
            final ArrayAdapter<String> finalSpinnerAdapter = spinnerAdapter;
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                // The "全部" entry sets orderType to -1; other entries map through getOrderTypeMap,
                // and a name missing from the map leaves the previous orderType in place.
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // 设置类型查询索引
                    if (type == 15 && "全部".equals(finalSpinnerAdapter.getItem(arg2))) {
                        orderType = -1;
                    } else {
                        Map<String, Integer> codes = StringUtils.getOrderTypeMap();
                        if (codes.containsKey(finalSpinnerAdapter.getItem(arg2))) {
                            orderType = codes.get(finalSpinnerAdapter.getItem(arg2));
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle("选择查询");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dilog, int which) {
                // 清除小计和合计
                totalAmount = BigDecimal.ZERO;
                // Totals are zeroed, rows cleared and page set back to 1 before loadData, so the
                // new filter starts over instead of adding to earlier results.
                totalRecords = BigDecimal.ZERO;
                // 清除数据列表
                page = 1;
                adapter.clearItems();
                // Both text fields are read on every OK, but only the type 15 request sends
                // orderNo and salesman.
                orderNo = text.getText().toString();
                salesman = nameEdit.getText().toString();
                // 重新加载数据
                loadData();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // The page is not reset here, so this requests the page after the last one loaded.
        this.loadData();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> datas, String[] columnNames, boolean empty) {
        super.onDataLoaded(datas, columnNames, empty);
        if (!empty) {
            // 数据页号加1
            page++;
            // 统计合计
            for (Map<String, String> data : datas) {
                // Columns 5 and 6 of the columnNames argument are summed only for type 15, and for
                // other types both totals stay zero. For example, two rows with amounts 100 and 50
                // and counts 1 and 1 add 150 and 2.
                if (type == 15) {
                    totalAmount = totalAmount.add(AppUtil
                            .toBigDecimal(data.get(columnNames[5])));
                    totalRecords = totalRecords.add(AppUtil
                            .toBigDecimal(data.get(columnNames[6])));
                }
            }

            // 添加数据到适配器
            adapter.addAll(datas);
        }
        SparseArray<String> arr = new SparseArray<>();

        // Footer position 3 shows the amount at StringUtils.AMOUNT_SCALE and position 4 the record
        // total, rebuilt even when the result is empty.
        arr.put(3, AppUtil.formatAmount(totalAmount, StringUtils.AMOUNT_SCALE));
        arr.put(4, AppUtil.formatAmount(totalRecords));
        // 更新合计信息
        adapter.updateFooter(arr, 5);
    }

    @Override
    public void onStringsLoaded(String[] colNames) {
        // The names are kept in the field and passed to fillRow, while onDataLoaded reads the
        // argument it is given instead.
        super.onStringsLoaded(colNames);
        // 获取列名
        this.columnNames = colNames;
        // 适配器获取列名
        adapter.fillRow(colNames);
    }
}
