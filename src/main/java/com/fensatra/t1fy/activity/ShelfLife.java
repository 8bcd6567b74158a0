/*
 * Paged list of products read with list query 7, twenty rows per request, shown with the
 * product_detail row layout. The server sends column titles through onStringsLoaded. The adapter
 * stores them, and they act both as the map keys and as the labels printed in each row. A normal
 * load appends a page and advances pageNumber. updateRefreshTime re-fetches page 1 in unique mode
 * so new rows are prepended instead. Tapping a row passes every column of that row to GoodDetail.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.adapter.SortableListAdapter;
import app.order3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShelfLife extends SearchListActivity {
    /**
     * The next page to request. It advances only when a non-empty page is appended in normal mode.
     */
    private int pageNumber = 1;
    private int pageSize = 20;
    private SortableListAdapter<Map<String, String>> productAdapter;

    private void loadShelfLifeList() {
        // Parameter order is query id 7, page size, page number, an empty string, and the
        // logged-in user id.
        List<Object> request = new ArrayList<>();
        request.add(7);
        request.add(pageSize);
        request.add(pageNumber);
        request.add("");
        request.add(BaseApplication.getLoginUserId());
        getRequest().queryList(this, request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        titleClickable = false;
        actionVisible = false;
        searchLayoutEnabled = false;
        productAdapter = new SortableListAdapter<Map<String, String>>(this) {
            @Override
            public int getLayoutResId() {
                return R.layout.product_detail;
            }

            @Override
            public void bindView(ViewHolder holder, int position) {
                TextView productText = (TextView) holder.findView(R.id.product_name);
                TextView unitText = (TextView) holder.findView(R.id.unit);
                TextView specText = (TextView) holder.findView(R.id.spec);
                TextView typeText = (TextView) holder.findView(R.id.type);
                TextView numberText = (TextView) holder.findView(R.id.number);
                TextView priceText = (TextView) holder.findView(R.id.price);
                TextView moneyText = (TextView) holder.findView(R.id.total_money);
                LinearLayout goodLayout = (LinearLayout) holder.findView(R.id.goodsinfo);
                // Titles at indexes 1, 0 and 5 are each shown as "title:value", using the title as
                // the key into the row. For example, a row with title "Name" and value "Milk"
                // displays "Name:Milk". The other detail views are hidden.
                productText.setText(StringUtils.join(new String[]{getColumnTitles()[1], ":", getItem(position).get(getColumnTitles()[1])}));
                unitText.setText(StringUtils.join(new String[]{getColumnTitles()[0], ":", getItem(position).get(getColumnTitles()[0])}));
                typeText.setVisibility(View.GONE);
                numberText.setText(StringUtils.join(new String[]{getColumnTitles()[5], ":", getItem(position).get(getColumnTitles()[5])}));
                priceText.setVisibility(View.GONE);
                moneyText.setVisibility(View.GONE);
                specText.setVisibility(View.GONE);
                goodLayout.setVisibility(View.GONE);
            }
        };
        loadShelfLifeList();
    }

    @Override
    protected void updateRefreshTime() {
        super.updateRefreshTime();
        // Page 1 is requested in unique mode, then pageNumber is restored. The request list
        // already holds the boxed 1, so restoring does not change that request, and later appends
        // continue from the saved page.
        int nowPage = pageNumber;
        pageNumber = 1;
        productAdapter.setUnique(true);
        loadShelfLifeList();
        pageNumber = nowPage;
    }

    @Override
    protected void onItemClick(int position) {
        super.onItemClick(position);
        Intent intent = new Intent(this, GoodDetail.class);
        Map<String, String> data = productAdapter.getItem(position);
        Bundle bundle = new Bundle();
        // Every column title becomes a bundle key holding that row's value. The full title array
        // is also passed under "type" so GoodDetail can walk the keys in order.
        for (String key : productAdapter.getColumnTitles()) {
            bundle.putString(key, data.get(key));
        }
        bundle.putStringArray("type", productAdapter.getColumnTitles());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Loads the page currently held in pageNumber, which is the next unread page after earlier
        // appends.
        loadShelfLifeList();
    }

    @Override
    public void loadData() {
        // The adapter is built in onCreate, so it exists by the time it is attached here.
        contentList.setAdapter(productAdapter);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void onDataLoaded(List<Map<String, String>> result, String[] columnTitles, boolean empty) {
        super.onDataLoaded(result, columnTitles, empty);
        if (!empty) {
            // In unique mode, the rows from the page-1 re-fetch go through prependUnique and
            // pageNumber is left alone. In normal mode, the page is appended and the counter
            // advances.
            if (!productAdapter.isUnique()) {
                pageNumber++;
                productAdapter.addAll(result);
            } else {
                productAdapter.prependUnique(result);
            }
        }
        // Unique mode is cleared after every response, including empty ones.
        productAdapter.setUnique(false);
    }

    @Override
    public void onStringsLoaded(String[] result) {
        // Titles are stored on the adapter, where both bindView and onItemClick read them.
        productAdapter.setColumnTitles(result);
    }
}
