/*
 * Lists the delivery addresses of one trading partner page by page and returns the tapped row to
 * the caller. The partner ID comes from the launching intent. loadData sets up the list adapter
 * and asks for the first page. Each non-empty onDataLoaded appends the rows and moves pageIndex
 * forward, so every later onRefresh asks for the next page. A tap copies every field of the row
 * into the result intent and finishes with result code 107.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.adapter.SortableListAdapter;
import app.order3.StringUtils;

import java.util.List;
import java.util.Map;

public class DeliveryAddChoose extends SearchListActivity {
    // 地址列表适配器
    SortableListAdapter<Map<String, String>> adapter5;
    // 接受从上级界面传送的参数
    private int partnerId = 0;
    // 翻页  默认为第一页
    private int pageIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 接受从上级界面传送的参数
        partnerId = getIntent().getIntExtra("partnerid", 0);
        title = "送货地址列表";
        searchLayoutEnabled = false;
        drawerEnabled = false;
        actionVisible = false;
        pullRefreshEnabled = false;
        pullLoadEnabled = true;
    }

    @Override
    protected void onItemClick(int position) {
        super.onItemClick(position);
        Intent myIntent = new Intent();
        // 传递数据
        for (Map.Entry<String, String> entry : adapter5.getItem(position).entrySet()) {
            myIntent.putExtra(entry.getKey(), entry.getValue());
        }
        setResult(107, myIntent);
        finish();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // pageIndex is not reset here, so a refresh fetches the page after the last one loaded
        // instead of reloading from page 1.
        setupListeners();
    }

    @Override
    protected void loadData() {
        contentList.setPadding(0, 0, 0, 0);
        // 设置分割线
        contentList.setDivider(new ColorDrawable(0x88cccccc));
        // A divider one density-independent pixel high: on a screen with density 3.0 it is 3
        // physical pixels.
        contentList.setDividerHeight((int) getResources().getDisplayMetrics().density);
        // 地址列表适配器
        adapter5 = new SortableListAdapter<Map<String, String>>(this) {
            @Override
            public int getLayoutResId() {
                // 返回item的布局Id
                return R.layout.adapter_deliveryadd;
            }

            @Override
            public void bindView(ViewHolder holder, int position) {
                // 绑定视图
                TextView deliveryname = (TextView) holder.findView(R.id.deliveryname);
                TextView deliveryadd = (TextView) holder.findView(R.id.deliveryadd);
                TextView deliverytel = (TextView) holder.findView(R.id.deliverytel);
                TextView deliveryphone = (TextView) holder.findView(R.id.deliveryphone);
                // 绑定视图数据
                deliveryname.setText(StringUtils.concat(new String[]{"联系人:", getItem(position).get("联系人")}));
                deliveryadd.setText(StringUtils.concat(new String[]{"地址:", getItem(position).get("地址")}));
                deliverytel.setText(StringUtils.concat(new String[]{"手机:", getItem(position).get("手机")}));
                deliveryphone.setText(StringUtils.concat(new String[]{"联系电话:", getItem(position).get("联系电话")}));
            }
        };
        contentList.setAdapter(adapter5);
        // 加载数据
        setupListeners();
    }

    /**
     * 请求数据
     */
    private void setupListeners() {
        // Sends the current pageIndex and partnerId; the index only moves in onDataLoaded, so a
        // second call before data arrives asks for the same page again.
        request.query(this, 107, 20, pageIndex, partnerId);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> result, String[] dataType, boolean empty) {
        super.onDataLoaded(result, dataType, empty);
        // Empty results are neither added nor counted as a page.
        if (!empty) {
            // 设置数据
            adapter5.addAll(result);
            // 翻页索引
            pageIndex++;
        }
    }
}
