/*
 * Lets the user pick a unit for a goods item. The goods, partner, store, order type, batch, date
 * and cost price arrive as intent extras and are sent as request 65 through request.queryList. The
 * returned column titles arrive in onStringsLoaded and serve as each row's map keys, as the labels
 * in bindView and as the bundle keys returned to the caller. Tapping a row returns every column of
 * that row with result code 65 and closes the screen.
 */
package com.fensatra.t1fy.activity;

import app.adapter.SortableListAdapter;
import app.order3.AppUtil;
import app.order3.StringUtils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnitChoose extends SearchListActivity {
    //商品的id
    private int goodsId;
    //客户或供应商ID
    private int partnerId;
    //库房id
    private int storeId;
    //批次号
    private String batchNo;
    //订单类型
    private int orderTypeId;
    //异动日期
    private String outTime;
    /**
     * Read from the "costprice" extra, default 0, and sent as the last request parameter.
     */
    private double costPrice;

    /**
     * bindView reads titles at indices 2 to 7, so the title array needs at least eight entries.
     */
    private SortableListAdapter<Map<String,String>> adapter16;
    private void setupListeners() {
        // Parameters are positional, so their order here is the order the request expects. The two
        // constant 1 values at the fifth and sixth positions are sent unchanged.
        List<Object> params = new ArrayList<>();
        params.add(65);//请求编号
        params.add(goodsId);//商品id
        params.add(partnerId);//客户或供应商ID
        params.add(storeId);//库房id
        params.add(1);
        params.add(1);
        params.add(BaseApplication.getLoginUserId());//用户id
        params.add(orderTypeId);//订单类型
        // The direction defaults to 1 when the extra is absent.
        int outorin = getIntent().getIntExtra("outorin",1);
        params.add(outorin);//出入库方向
        params.add(batchNo);//批次
        params.add(outTime);//异动日期
        params.add(costPrice);//当前成本价
        // Results come back through onStringsLoaded and onDataLoaded.
        request.queryList(this, params);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchLayoutEnabled = false;
        filterVisible = false;
        pullLoadEnabled = false;
        pullRefreshEnabled = false;
        actionVisible =false;
        title = "商品单位选择";
        Bundle bundle = getIntent().getExtras();

        goodsId = bundle.getInt("goodsid");
        partnerId = bundle.getInt("partnerid",0);
        storeId = bundle.getInt("storeid",0);
        orderTypeId = bundle.getInt("ordertypeid",0);
        // A null batch number or date is replaced with an empty string before it is sent.
        batchNo = bundle.getString("batchno")==null?"":bundle.getString("batchno");
        outTime = bundle.getString("outtime")==null?"":bundle.getString("outtime");
        costPrice = bundle.getDouble("costprice",0);

        // The preferences file name joins the getZtName and getUserName results, so each
        // combination reads its own settings.
        SharedPreferences sharedPreferences = getSharedPreferences(BaseApplication.getZtName()+BaseApplication.getUserName(), MODE_PRIVATE);//获取偏好设置中的设置
        // By default the total stock is shown and the valid stock is hidden.
        final boolean showStock = sharedPreferences.getBoolean("showstock", true);//是否显示总库存
        final boolean showValid = sharedPreferences.getBoolean("isshowvail", false);//是否显示有效库存

        adapter16 = new SortableListAdapter<Map<String,String>>(this) {
            @Override
            public int getLayoutResId() {
                return R.layout.unitchoose;
            }

            @Override
            public void bindView(ViewHolder holder, int position) {
                TextView tvunittype = (TextView) holder.findView(R.id.unittype);//单位类型
                TextView tvunitno = (TextView) holder.findView(R.id.unitno);//单位编号
                TextView tvunitname = (TextView) holder.findView(R.id.unitname);//单位名称
                TextView tvconversion = (TextView) holder.findView(R.id.conversion);//换算率
                TextView tvstorenumber = (TextView) holder.findView(R.id.storenumber);//库存
                TextView tvavailable = (TextView) holder.findView(R.id.available);//有效库存
                tvunittype.setText(StringUtils.join(getColumnTitles()[2], ":", getItem(position).get(getColumnTitles()[2])));
                tvunitno.setText(StringUtils.join(getColumnTitles()[3], ":", getItem(position).get(getColumnTitles()[3])));
                tvunitname.setText(StringUtils.join(getColumnTitles()[4], ":", getItem(position).get(getColumnTitles()[4])));
                tvconversion.setText(StringUtils.join(getColumnTitles()[5], ":", getItem(position).get(getColumnTitles()[5])));
                // A hidden quantity is shown as "***". A visible one is formatted to QTY_SCALE
                // decimals.
                tvstorenumber.setText(StringUtils.join(getColumnTitles()[6], ":",showStock?AppUtil.formatAmount(getItem(position).get(getColumnTitles()[6]), StringUtils.QTY_SCALE):"***"));
                tvavailable.setText(StringUtils.join(getColumnTitles()[7], ":",showValid? AppUtil.formatAmount(getItem(position).get(getColumnTitles()[7]), StringUtils.QTY_SCALE):"***"));
            }
        };
        // The request is sent only after adapter16 exists, so the callbacks can use it.
        setupListeners();
    }
    @Override
    protected void onItemClick(int position) {
        super.onItemClick(position);
        Intent intent = new Intent();
        Bundle unitBundle = new Bundle();
        Map<String,String> map = adapter16.getItem(position);
        // Every column title is copied, so the caller reads the values under the same titles.
        for (String key:adapter16.getColumnTitles()) {
            unitBundle.putString(key,map.get(key));
        }
        intent.putExtras(unitBundle);
        // The result code 65 equals the request number sent in setupListeners.
        setResult(65,intent);
        finish();
    }

    @Override
    public void loadData() {
        // Attaches adapter16 to the list. Rows arrive separately through onDataLoaded.
        contentList.setAdapter(adapter16);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> data, String[] ids, boolean empty) {
        super.onDataLoaded(data, ids, empty);
        // Rows are added only when empty is false. Data delivered with empty true is not
        // shown.
        if(empty == false) {
            adapter16.addAll(data);
        }
    }
    @Override
    public void onStringsLoaded(String[] strings) {
        super.onStringsLoaded(strings);
        // bindView indexes these titles, so they must be set before rows are bound.
        adapter16.setColumnTitles(strings);
    }
}
