/*
 * Lets the user pick goods batches from a paged server list, change each batch's warehouse if
 * needed, and return the checked rows. Batches for the "goodsid" and "stockid" extras are queried
 * by date range (today by default) through ReportRequester.query, 20 per page. Each loaded row
 * gets a "clk" flag that tapping the row toggles. Tapping a row's warehouse icon opens
 * EDchoiceActivility with the row index as the request code, and onActivityResult writes the
 * chosen warehouse back into that row. showHelp returns the checked rows under "batchlist".
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatra.resources.R;

import kotlin.jvm.functions.Function3;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.adapter.SortableListAdapter;
import app.order3.AppUtil;
import app.order3.PopupHelper;
import app.order3.ParcelableList;
import app.order3.StringUtils;

import views.XListView;

/**
 * 商品批次选择页面
 */
public class GoodsBatchfilter extends BaseActivity {
    /**
     * Next page to request: it starts at 1, rises after each non-empty load and goes back to 1
     * when the date range changes.
     */
    private int page = 1;
    private SortableListAdapter<Map<String, String>> adapter;
    private XListView listView;
    private int stockId;
    private int goodsId;
    private PopupHelper datePopup;
    /**
     * Date range sent with every query; setupDatePicker sets both to today's date in
     * StringUtils.DATE_FORMAT.
     */
    private String endDate;
    private String startDate;

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_goodsbatchfilter);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Arguments in the order sent: query code 100, page size 20, page, goods id, warehouse id,
     * start and end date, user id. After two non-empty loads, page is 3.
     */
    private void loadBatches() {
        ReportRequester.query(this, 100, 20, page, goodsId, stockId, startDate, endDate, BaseApplication.getLoginUserId());
    }

    /**
     * Must run after setupDatePicker, which assigns listView; otherwise setAdapter would be called
     * on a null listView.
     */
    private void setupList() {
        goodsId = getIntent().getIntExtra("goodsid", 0);
        stockId = getIntent().getIntExtra("stockid", 0);
        adapter = new SortableListAdapter<Map<String, String>>(this) {
            @Override
            public int getLayoutResId() {
                return R.layout.adapter_goodbatch;
            }

            @Override
            public void bindView(ViewHolder holder, final int i) {
                TextView goodname = (TextView) holder.findView(R.id.goodname);
                TextView batch = (TextView) holder.findView(R.id.batch);
                TextView salenum = (TextView) holder.findView(R.id.salenum);
                TextView stock = (TextView) holder.findView(R.id.stocktext);
                TextView unit = (TextView) holder.findView(R.id.unit);
                TextView backnum = (TextView) holder.findView(R.id.backnum);
                ImageView checkBox = (ImageView) holder.findView(R.id.checkBox);
                ImageView ch = (ImageView) holder.findView(R.id.stockch);
                RelativeLayout container = (RelativeLayout) holder.findView(R.id.container);
                goodname.setText(String.format("商品名称:%s", getItem(i).get("商品名称")));
                batch.setText(String.format("批号:%s", getItem(i).get("批号")));
                salenum.setText(String.format("销量:%s", AppUtil.formatAmount(getItem(i).get("销量"), StringUtils.AMOUNT_SCALE)));
                stock.setText(String.format("仓库:%s", getItem(i).get("仓库名称")));
                unit.setText(getItem(i).get("单位名称"));
                backnum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Stores a typed quantity when the field loses focus. The text is
                        // formatted with AMOUNT_SCALE, saved as "数量" and written back, so the
                        // field shows the saved form. The i < getCount() check skips rows removed
                        // since this view was bound.
                        if (!hasFocus && i < getCount() && ((EditText) v).getText().length() > 0) {
                            getItem(i).put("数量", AppUtil.formatAmount(((EditText) v).getText().toString(), StringUtils.AMOUNT_SCALE));
                            ((EditText) v).setText(getItem(i).get("数量"));
                        }
                    }
                });
                ch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request code i links the reply to this row. callno 62 with includestop 0
                        // picks the warehouse list in EDchoiceActivility, which for a non-super
                        // user also sends "inorout", defaulting to 1 because no value is set here.
                        Intent data = new Intent(GoodsBatchfilter.this, EDchoiceActivility.class);
                        data.putExtra("callno", 62);
                        data.putExtra("title", "仓库选择列表");
                        data.putExtra("includestop", 0);
                        startActivityForResult(data, i);
                    }
                });
                // "clk" is kept as the text "true" or "false" and read back with AppUtil.isTrue.
                checkBox.setImageResource(AppUtil.isTrue(getItem(i).get("clk")) ? R.drawable.goods_cb_checked : R.drawable.goods_cb_default);
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the flag and redraws, so the checkbox image follows it.
                        getItem(i).put("clk", String.valueOf(!AppUtil.isTrue(getItem(i).get("clk"))));
                        notifyDataSetChanged();
                    }
                });
            }
        };
        listView.setAdapter(adapter);
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true);
        // Only pull-to-load is used; refresh is turned off above and its callback does nothing.
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onLoadMore() {
                loadBatches();
            }

            @Override
            public void onRefresh() {

            }
        });
    }

    /**
     * Also assigns listView, which setupList needs. Choosing a range replaces both dates, closes
     * the popup, clears the rows and reloads from page 1; the callback returns null as its Unit
     * result.
     */
    private void setupDatePicker() {
        listView = (XListView) findViewOrThrow(R.id.listView);
        startDate = StringUtils.DATE_FORMAT.format(new Date());
        endDate = StringUtils.DATE_FORMAT.format(new Date());
        datePopup = PopupHelper.create();
        View dateView = getLayoutInflater().inflate(R.layout.popdate, null);
        dateView.findViewById(R.id.custom).setVisibility(View.VISIBLE);
        datePopup.setClickListener(datePopup.createClickListener(new Function3<String, String, Integer, Unit>() {
            @Override
            public Unit invoke(String s, String s1, Integer integer) {
                startDate = s;
                endDate = s1;
                datePopup.dismiss();
                adapter.clearItems();
                page = 1;
                loadBatches();
                return null;
            }
        }));
        datePopup.setContentView(dateView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.getExtras() != null) {
            Bundle extras = data.getExtras();
            Map<String, String> row = adapter.getItem(requestCode);
            row.put("仓库名称", extras.getString("名称"));
            row.put("仓库ID", extras.getString("仓库ID"));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // setupDatePicker assigns listView, setupList binds the adapter to it, and only then is
        // the first page requested.
        super.onCreate(savedInstanceState);
        titleClickable = true;
        title = "商品批次选择";
        actionIcon = R.drawable.editok;
        setupDatePicker();
        setupList();
        loadBatches();
    }

    @Override
    public void showError(String message) {
        super.showError(message);
        listView.stopLoadMore();
        listView.stopRefresh();
    }

    @Override
    public void showMessage(final String message) {
        if (adapter.getCount() != 0) {
            listView.setFootText("下面已经没有了");
        } else {
            super.showMessage(message);
            listView.setFootText("没有找到可用的数据");
        }
        listView.stopLoadMore();
        listView.stopRefresh();
    }

    @Override
    protected void showHelp() {
        for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); ++i) {
            // child views are indexed from the first visible position
            View view = listView.getChildAt(i - listView.getFirstVisiblePosition());
            if (view != null) {
                View focusedView = view.findFocus();
                if (focusedView != null) {
                    focusedView.clearFocus();
                }
            }
        }
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Map<String, String> map : adapter.getItems()) {
            if (AppUtil.isTrue(map.get("clk"))) {
                map.remove("ListID");
                list.add(map);
            }
        }
        if (!list.isEmpty()) {
            Intent data = new Intent();
            ParcelableList obList = new ParcelableList<Map<String, String>>();
            obList.setItems(list);
            data.putExtra("batchlist", obList);
            setResult(100, data);
        }
        finish();
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();
        datePopup.show(titleView);
    }

    @Override
    public void onDataLoaded(final List<Map<String, String>> data, final String[] others, final boolean empty) {
        super.onDataLoaded(data, others, empty);
        if (!empty) {
            page++;
            for (Map<String, String> map : data) {
                map.put("clk", "false");
                adapter.add(map);
            }
        }
    }

    @Override
    public void onStringsLoaded(String[] others) {
        super.onStringsLoaded(others);
        listView.stopLoadMore();
        listView.stopRefresh();
    }
}
