/*
 * Shows a paged list of stock rows, each drawn as labelled fields in the product_detail layout.
 * setupListeners builds the request with call number 2 and the current pageNo. onDataLoaded either
 * appends a page and advances pageNo or, while the adapter's unique flag is set, passes the rows
 * to prependUnique. updateRefreshTime sets that flag and fetches page 1 without losing the paging
 * position, while onRefresh asks for the next page. Column titles reach the adapter through
 * onStringsLoaded, and bindView then uses them both as labels and as row keys.
 */
package com.fensatra.t1fy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.adapter.SortableListAdapter;
import app.order3.AppUtil;
import app.order3.StringUtils;

/**
 * 库存下限预警
 */
public class Stock_down extends SearchListActivity {

    /**
     * Holds the rows from all pages; its unique flag decides whether onDataLoaded appends or
     * prepends.
     */
    private SortableListAdapter<Map<String, String>> adapter14;
    /**
     * Next page to request, starting at 1; only a non-unique, non-empty response advances it.
     */
    private int pageNo = 1;
    private int pageSize = 20;

    /**
     * Sends the list request. The parameters are positional: call number 2, page size, page
     * number, an empty string and the login user id. pageNo is read here, which is what lets
     * updateRefreshTime swap it in and out around the call.
     */
    private void setupListeners() {
        List<Object> params = new ArrayList<>();
        params.add(2); // Callno=2
        params.add(pageSize);
        params.add(pageNo);
        params.add("");
        params.add(BaseApplication.getLoginUserId());
        ReportRequester.queryList(this, params);
    }

    // -----------------------生命周期----------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleClickable = false;
        actionVisible = false;
        searchLayoutEnabled = false;

        // Binds each row map to eight TextViews; every field is written as title, colon and value.
        adapter14 = new SortableListAdapter<Map<String, String>>(this) {

            @Override
            public int getLayoutResId() {
                return R.layout.product_detail;
            }

            @Override
            public void bindView(SortableListAdapter<Map<String, String>>.ViewHolder holder, int position) {
                TextView product_name = (TextView) holder
                        .findView(R.id.product_name);
                TextView unit = (TextView) holder
                        .findView(R.id.unit);
                TextView ordertype = (TextView) holder
                        .findView(R.id.ordertype);
                TextView spec = (TextView) holder
                        .findView(R.id.spec);
                TextView type = (TextView) holder
                        .findView(R.id.type);
                TextView number = (TextView) holder
                        .findView(R.id.number);
                TextView price = (TextView) holder
                        .findView(R.id.price);
                TextView total_money = (TextView) holder
                        .findView(R.id.total_money);
                // Column titles serve both as labels and as row map keys. The titles array
                // therefore needs at least 7 entries, or 8 for super users. The number uses
                // QTY_SCALE; the amount at index 6 uses the default format.
                number.setText(StringUtils.join(new String[]{
                        getColumnTitles()[5],
                        ":",
                        AppUtil.formatAmount(getItem(position).get(
                                getColumnTitles()[5]),
                                StringUtils.QTY_SCALE)}));
                // The ordertype view is only ever made visible here and is never hidden in this
                // method.
                if (BaseApplication.isSuperUser()) {
                    ordertype.setText(StringUtils.join(new String[]{getColumnTitles()[7],
                            ":", getItem(position).get(getColumnTitles()[7])}));
                    ordertype.setVisibility(View.VISIBLE);
                }
                product_name.setText(StringUtils.join(new String[]{getColumnTitles()[1], ":",
                        getItem(position).get(getColumnTitles()[1])}));
                type.setText(StringUtils.join(new String[]{getColumnTitles()[2], ":",
                        getItem(position).get(getColumnTitles()[2])}));
                spec.setText(StringUtils.join(new String[]{getColumnTitles()[3], ":",
                        getItem(position).get(getColumnTitles()[3])}));
                unit.setText(StringUtils.join(new String[]{getColumnTitles()[0], ":",
                        getItem(position).get(getColumnTitles()[0])}));
                price.setText(StringUtils.join(new String[]{getColumnTitles()[4], ":",
                        getItem(position).get(getColumnTitles()[4])}));
                // Column 6 goes through formatAmount without a scale argument, while column 5
                // above passes QTY_SCALE.
                total_money.setText(StringUtils.join(new String[]{
                        getColumnTitles()[6],
                        ":",
                        AppUtil.formatAmount(getItem(position).get(
                                getColumnTitles()[6]))}));
            }

        };
        title = "\u5e93\u5b58\u4e0b\u9650\u62a5\u8b66";
        setupListeners();
    }

    // -----------------------业务方法----------------------------------------

    @Override
    protected void updateRefreshTime() {
        // Turns on unique mode, then requests page 1 by setting pageNo to 1 only for the duration
        // of setupListeners and restoring it afterwards. For example, after pages 1 and 2 have
        // loaded pageNo is 3: this sends page 1, pageNo is 3 again, and the next onRefresh still
        // asks for page 3.
        super.updateRefreshTime();
        adapter14.setUnique(true);
        int currentPage = pageNo;
        pageNo = 1;
        setupListeners();
        pageNo = currentPage;
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Pulling for more sends the current pageNo, which onDataLoaded has already moved past the
        // last page it loaded.
        setupListeners();
    }

    @Override
    public void loadData() {
        // Only attaches the adapter to the list; requests are sent by setupListeners.
        contentList.setAdapter(adapter14);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> list, String[] titles,
            boolean empty) {
        super.onDataLoaded(list, titles, empty);

        if (!empty) {
            // In normal mode pageNo advances and the rows are appended. In unique mode, set by
            // updateRefreshTime, the page-1 rows go to prependUnique and pageNo stays the same,
            // since they are not a new page.
            if (!adapter14.isUnique()) {
                pageNo++;
                adapter14.addAll(list);
            } else {
                adapter14.prependUnique(list);
            }
        }
        // The flag is cleared after every response, empty ones included, so unique mode lasts for a
        // single response.
        adapter14.setUnique(false);
    }

    @Override
    public void onStringsLoaded(String[] columTitles) {
        // Unlike the other callbacks this one does not call super; the titles are handed only to
        // the adapter, which bindView reads them from.
        adapter14.setColumnTitles(columTitles);
    }
}
