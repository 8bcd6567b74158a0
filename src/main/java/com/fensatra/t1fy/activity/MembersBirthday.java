/*
 * Shows a paged report list for the logged-in user and opens MemberDetail with a tapped row's
 * values. onCreate turns off the title click, action and search layout, reads the title extra,
 * then sends the first query, and onRefresh sends the same query again. Results come back through
 * callbacks. onStringsLoaded stores the column names in fieldNames and hands them to the adapter,
 * and onDataLoaded appends rows. The adapter is created only in loadData, and showMessage,
 * onDataLoaded and onStringsLoaded all dereference it, so loadData must have run before any of
 * them.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.adapter.SortableListAdapter;
import app.order3.DialogUtils;
import app.order3.StringUtils;

import com.fensatra.resources.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Paged list of member rows fetched through ReportRequester. Rows are shown once onStringsLoaded has
 * supplied the column names; pageNo moves forward after each non-empty load.
 */
public class MembersBirthday extends SearchListActivity {
    /**
     * Each row is a map from column name to value, keyed by the same names held in fieldNames.
     */
    private SortableListAdapter<Map<String, String>> adapter;
    /**
     * Null until onStringsLoaded runs. bindView reads indexes 0, 1 and 2, so the report must
     * supply at least three names, and onItemClick walks every name.
     */
    private String[] fieldNames;

    /**
     * Incremented only by non-empty loads in onDataLoaded and never reset here, so a refresh asks
     * for the page after the last one that returned rows.
     */
    private int pageNo = 1;
    private int pageSize = 20;

    private void setupListeners() {
        // The values always go in this order: report number 8, page size, current page, an empty
        // string and the login user id. Only pageNo differs between calls.
        List<Object> params = new ArrayList<>();
        params.add(8);
        params.add(pageSize);
        params.add(pageNo);
        params.add("");
        params.add(BaseApplication.getLoginUserId());

        ReportRequester.queryList(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleClickable = false;
        actionVisible = false;
        searchLayoutEnabled = false;
        title = getIntent().getStringExtra("title");

        setupListeners();
    }

    @Override
    protected void onItemClick(int pos) {
        super.onItemClick(pos);
        Map<String, String> data = adapter.getItem(pos);

        // Each column value is put under its own column name, and then the whole name list goes
        // under "keyword" so the detail screen can read the fields back in column order. For
        // example, names {A, B, C} give extras A, B and C plus keyword=[A, B, C].
        Bundle bundle = new Bundle();
        for (String fieldName : fieldNames) {
            bundle.putString(fieldName, data.get(fieldName));
        }
        bundle.putStringArray("keyword", fieldNames);
        Intent intent = new Intent(MembersBirthday.this, MemberDetail.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        setupListeners();
    }

    @Override
    public void showMessage(String msg) {
        // With no rows yet the message appears as a toast, otherwise the base class shows it. Both
        // paths then stop the refresh and load-more indicators so the list does not stay in a
        // loading state.
        if (adapter.getCount() <= 0) {
            DialogUtils.showToast(MembersBirthday.this, msg);
        } else {
            super.showMessage(msg);
        }

        contentList.stopRefresh();
        contentList.stopLoadMore();
    }

    @Override
    public void loadData() {
        // Each row uses the product_detail layout. Three of its text views get "name:value" lines
        // and the other four are hidden.
        adapter = new SortableListAdapter<Map<String, String>>(MembersBirthday.this) {
            @Override
            public int getLayoutResId() {
                return R.layout.product_detail;
            }

            @Override
            public void bindView(SortableListAdapter<Map<String, String>>.ViewHolder holder, int pos) {
                TextView productName = (TextView) holder.findView(R.id.product_name);
                TextView unit = (TextView) holder.findView(R.id.unit);
                TextView spec = (TextView) holder.findView(R.id.spec);
                TextView type = (TextView) holder.findView(R.id.type);
                TextView number = (TextView) holder.findView(R.id.number);
                TextView price = (TextView) holder.findView(R.id.price);
                TextView totalMoney = (TextView) holder.findView(R.id.total_money);

                // Each line joins the column name, a colon and that row's value. For example,
                // column "Day" with value "12" shows "Day:12".
                String columnName = fieldNames[0];
                productName.setText(StringUtils.concat(new String[]{columnName, ":", getItem(pos).get(columnName)}));

                columnName = fieldNames[1];
                type.setText(StringUtils.concat(new String[]{columnName, ":", getItem(pos).get(columnName)}));
                // These four views are hidden on every bind, whatever state the view was in
                // before.
                totalMoney.setVisibility(View.GONE);
                price.setVisibility(View.GONE);
                spec.setVisibility(View.GONE);
                unit.setVisibility(View.GONE);
                columnName = fieldNames[2];
                number.setText(StringUtils.concat(new String[]{columnName, ":", getItem(pos).get(columnName)}));
            }
        };
        contentList.setAdapter(adapter);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> dataList, String[] headers, boolean empty) {
        super.onDataLoaded(dataList, headers, empty);
        // Empty loads neither advance the page nor add rows.
        if (!empty) {
            pageNo++;

            for (Map<String, String> data : dataList) {
                adapter.add(data);
            }
        }
    }

    @Override
    public void onStringsLoaded(String[] columnNames) {
        super.onStringsLoaded(columnNames);

        // The names are kept for bindView and onItemClick before being set as adapter titles. The
        // indicators are stopped here as well, because this callback also ends a load.
        fieldNames = columnNames;
        adapter.setColumnTitles(columnNames);
        contentList.stopRefresh();
        contentList.stopLoadMore();
    }
}
