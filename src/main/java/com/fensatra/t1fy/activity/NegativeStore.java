/*
 * Shows a paged report list in which each row gives three "title:value" columns and a highlighted
 * quantity, without a search tab. setupListeners sends a report query for the current page, and
 * onStringsLoaded supplies the column titles that bindView uses both as labels and as map keys.
 * onDataLoaded appends a page and advances the page counter in normal mode. After
 * updateRefreshTime it instead merges a fresh first page by a unique key. loadData must build
 * adapter10 before the refresh and message handlers use it.
 */
package com.fensatra.t1fy.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.adapter.SortableListAdapter;
import app.order3.DialogUtils;
import app.order3.AppUtil;
import app.order3.StringUtils;

/**
 *  负库存界面
 * 
 */
public class NegativeStore extends SearchListActivity {
    private SortableListAdapter<Map<String, String>> adapter10;
    private int pageSize = 20;
    /**
     * Next page to ask for; it advances only when a normal load returns rows.
     */
    private int page = 1;

    /**
     * Builds the query parameters in the order ReportRequester expects: a report code, page size,
     * page number, an empty string and the logged-in user id.
     */
    private void setupListeners() {
        List<Object> params = new ArrayList<Object>();
        params.add(9);
        params.add(pageSize);
        params.add(page);
        params.add("");
        params.add(BaseApplication.getLoginUserId());
        ReportRequester.queryList(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleClickable = false;
        actionVisible = false;
        searchLayoutEnabled = false;// 不显示查询tab
        title = getIntent().getStringExtra("title");
        setupListeners();
    }

    /**
     * Asks for page 1 in unique mode so new rows are merged at the top, then restores page so
     * paging resumes where it was. Example: with page at 3, page 1 is fetched and page is 3 again.
     */
    @Override
    protected void updateRefreshTime() {
        super.updateRefreshTime();
        int oldPage = page;
        page = 1;
        adapter10.setUnique(true);
        setupListeners();
        page = oldPage;
    }

    /**
     * Fetches the current page; in normal mode onDataLoaded then appends it and moves page on.
     */
    @Override
    protected void onRefresh() {
        super.onRefresh();
        setupListeners();
    }

    @Override
    public void showMessage(String message) {
        super.showMessage(message);
        // A toast appears only when the list is empty, so a failed page load does not interrupt
        // rows already shown.
        if(adapter10.getCount() <= 0) {
            DialogUtils.showToast(this, message);
        }
    }

    @Override
    public void loadData() {
        adapter10 = new SortableListAdapter<Map<String, String>>(this) {

            @Override
            public int getLayoutResId() {
                return R.layout.product_detail;
            }

            @Override
            public void bindView(ViewHolder holder, int position) {
                TextView name = (TextView) holder.findView(R.id.product_name);
                TextView unit = (TextView) holder.findView(R.id.unit);
                TextView spec = (TextView) holder.findView(R.id.spec);
                TextView type = (TextView) holder.findView(R.id.type);
                TextView num = (TextView) holder.findView(R.id.number);
                TextView price = (TextView) holder.findView(R.id.price);
                TextView totalMoney = (TextView) holder.findView(R.id.total_money);
                // Column titles are also the row map's keys, so onStringsLoaded must have set them
                // before any row binds.
                name.setText(StringUtils.concat(new String[]{getColumnTitles()[0],
                        ":", getItem(position).get(getColumnTitles()[0])}));
                type.setText(StringUtils.concat(new String[]{getColumnTitles()[1], ":",
                        getItem(position).get(getColumnTitles()[1])}));
                unit.setText(StringUtils.concat(new String[]{getColumnTitles()[2], ":",
                        getItem(position).get(getColumnTitles()[2])}));
                SpannableString s = new SpannableString(StringUtils.concat(new String[]{getColumnTitles()[3],
                        "\uff1a",
                        AppUtil.formatAmount(getItem(position).get(getColumnTitles()[3]), StringUtils.QTY_SCALE)}));
                // Colors from just after the title and colon to the end. Example: a 2-character
                // title puts the span at index 3 through the end.
                s.setSpan(new ForegroundColorSpan(0xFFFF5105), getColumnTitles()[3].length() + 1,
                        s.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                num.setText(s);
                price.setVisibility(View.GONE);
                totalMoney.setVisibility(View.GONE);
                spec.setVisibility(View.GONE);
            }
            
        };
        contentList.setAdapter(adapter10);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> datas, String[] keys,
            boolean empty) {
        super.onDataLoaded(datas, keys, empty);
        if (!empty) {
            // Normal load: append and advance. Example: page 1 returns rows, so page becomes 2 for
            // the next onRefresh.
            if(!adapter10.isUnique()) {
                page += 1;
                adapter10.addAll(datas);
            } else {
                // The fourth key is the unique key, so rows with a value already shown there are
                // not added twice.
                adapter10.setUniqueKey(keys[3]);
                adapter10.prependUnique(datas);
            }
        }
        // Unique mode applies to one load only, so the next page load appends again.
        adapter10.setUnique(false);
    }

    @Override
    public void onStringsLoaded(String[] keys) {
        adapter10.setColumnTitles(keys);
    }

}
