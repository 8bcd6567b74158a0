/*
 * Lists stock batches for one goods item and store a page at a time, lets the user tick some, and
 * hands the ticked ones back to the caller. setupListeners sends the query with the current pageNo
 * and rescales each row's quantities. onStringsLoaded gives the column titles to the adapter built
 * in loadData, and onDataLoaded appends non-empty pages and advances pageNo. Ticks live in each
 * row as a "choice" string that the row and checkbox listeners flip. showHelp merges the ticked
 * rows with goodsData and finishes with result code 9, and onBackPressed uses the same code
 * without a selection.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.SortableListAdapter;
import app.order.DataResult;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.ParcelableList;
import app.order3.ParcelableMap;
import app.order3.StringUtils;
import kotlin.jvm.functions.Function1;

import com.fensatra.resources.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user tick stock batches of one goods item and returns them merged with the goods data.
 * goodsData is only set when the "item" extra is a ParcelableMap, yet the add dialog and confirming
 * read it; loading then divides by 1.
 */
public class BatchinfoChoose extends SearchListActivity {
    private SortableListAdapter<Map<String,String>> batchAdapter;
    /**
     * Page size and 1-based page number sent with each query; pageNo grows by one for each
     * non-empty page loaded.
     */
    private int pageSize = 20;
    private int pageNo = 1;
    /**
     * goodsId and storeId are read from the launch extras and default to 0 when absent.
     */
    private int goodsId;
    private int storeId;
    private Map<String, String> goodsData;
    private void setupListeners() {
        // The query arguments are positional, in this order: 90, goodsId, storeId, the current
        // date, the login user, pageSize and pageNo.
        List<Object> parameters = new ArrayList<Object>();
        parameters.add(90);
        parameters.add(goodsId);
        parameters.add(storeId);
        parameters.add(BaseApplication.getCurrentDate());
        parameters.add(BaseApplication.getLoginUserId());
        parameters.add(pageSize);
        parameters.add(pageNo);
        ReportRequester.queryListMapped(this, new Function1<DataResult, DataResult>() {
            @Override
            public DataResult invoke(DataResult dataResult) {
                // Every row starts unchosen. Both quantities are divided by 换算率, or 单位换算率 when
                // that key is absent, at StringUtils.QTY_SCALE places with HALF_UP: 100 / 3 at scale 2
                // gives 33.33. A zero rate makes divide throw ArithmeticException.
                if(!StringUtils.isEmpty(dataResult.getRows())) {
                    BigDecimal rate = goodsData == null ? BigDecimal.ONE : AppUtil.toBigDecimal(
                            (goodsData.containsKey("换算率")?
                                    goodsData.get("换算率"):goodsData.get("单位换算率")));
                    for (Map<String, String> row:dataResult.getRows()) {
                        row.put("choice", "false");
                        row.put("可用数量", AppUtil.formatAmount(AppUtil.toBigDecimal(row.get("可用数量"))
                                .divide(rate, StringUtils.QTY_SCALE, RoundingMode.HALF_UP), StringUtils.QTY_SCALE));
                        row.put("库存数量", AppUtil.formatAmount(AppUtil.toBigDecimal(row.get("实际数量"))
                                .divide(rate, StringUtils.QTY_SCALE, RoundingMode.HALF_UP), StringUtils.QTY_SCALE));
                    }
                }
                return dataResult;
            }
        }, parameters);
    }

    @Override
    public void onBackPressed() {
        // Clears the shared pending bundle so that no earlier selection is handed on, then returns
        // code 9 with id 9 and no "selectgoods" extra.
        StringUtils.pendingBundle = null;
        Intent intent = new Intent();
        intent.putExtra("id", 9);
        setResult(9, intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configures the base list screen: no search box or filter, pull-up paging on, pull-down
        // refresh off, and the action button shown with the editok icon.
        searchLayoutEnabled = false;
        filterVisible = false;
        pullLoadEnabled = true;
        pullRefreshEnabled = false;
        actionVisible = true;
        actionIcon = R.drawable.editok;
        title = "批次选择";
        goodsId = getIntent().getIntExtra("goodsid", 0);
        storeId = getIntent().getIntExtra("storeid", 0);
        boolean canAdd = getIntent().getBooleanExtra("canAdd", false);
        // goodsData is set only from a ParcelableMap item. That same branch puts the goods 名称 in
        // the title and opens GoodsDescription for goodsId when the title is tapped.
        Parcelable parcelable = getIntent().getParcelableExtra("item");
        if(parcelable instanceof ParcelableMap) {
            goodsData = ((ParcelableMap) parcelable).getMap();
            title = goodsData.get("名称") + "批次选择";
            findViewOrThrow(R.id.title).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BatchinfoChoose.this, GoodsDescription.class);
                    intent.putExtra("goodsid", goodsId);
                    startActivity(intent);
                }
            });
        } else {
            title = "批次选择";
        }
        if(canAdd) {
            TextView textView = findViewOrThrow(R.id.totalcount);
            textView.setText("新增批次");
            textView.setTextColor(0xffffffff);
            textView.setGravity(Gravity.CENTER);
            // 45 is converted from dp to pixels, so at density 2.0 the button is 90 px high.
            textView.setHeight((int)(45 * getResources().getDisplayMetrics().density));
            textView.setBackgroundResource(R.drawable.loginbtn);
            textView.setVisibility(View.VISIBLE);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null dialog result is ignored. A created batch is appended already ticked,
                    // so confirming includes it.
                    DialogUtils.showBatchDialog(BatchinfoChoose.this, "", "", "", "",
                            goodsData.get("保质期"), goodsData,
                            new DialogUtils.ResultCallback() {
                        @Override
                        public void onResult(Map<String, String> data) {
                            if(data == null) return;
                            data.put("choice", "true");
                            batchAdapter.add(data);
                        }
                    });
                }
            });
        }
        // The first page is requested at once, with pageNo still 1.
        setupListeners();
    }

    @Override
    protected void onRefresh() {
        // Re-queries with the current pageNo, which onDataLoaded has already advanced, so the
        // results are appended to the adapter rather than replacing it.
        super.onRefresh();
        setupListeners();
    }

    @Override
    public void loadData() {
        // Builds the adapter. bindView fills the first three labelled fields from columns 2, 3 and
        // 4 of the loaded column titles, so those titles must be set before rows bind.
        batchAdapter = new SortableListAdapter<Map<String,String>>(this){
            @Override
            public int getLayoutResId() {
                return R.layout.batchinfoitem;
            }
            @Override
            public void bindView(final ViewHolder holder, final int position) {
                TextView batchinfoid=(TextView) holder.findView(R.id.batchinfoid);
                TextView outtime=(TextView)holder.findView(R.id.outtime);
                TextView shelf_life_time=(TextView) holder.findView(R.id.shelflifetime);
                TextView shelf_life=(TextView) holder.findView(R.id.shelflife);
                final CheckBox checkBox=(CheckBox)holder.findView(R.id.checkBox);
                TextView available=(TextView)holder.findView(R.id.available);
                TextView stock_number=(TextView)holder.findView(R.id.stock_number);
                RelativeLayout layout=(RelativeLayout) holder.findView(R.id.layout);
                batchinfoid.setText(StringUtils.join(new String[]{"批号:", getItem(position).get(getColumnTitles()[2])}));
                outtime.setText(StringUtils.join(new String[]{"出厂日期:", getItem(position).get(getColumnTitles()[3])}));
                shelf_life_time.setText(StringUtils.join(new String[]{"保质期截止日期:", getItem(position).get(getColumnTitles()[4])}));
                shelf_life.setText(StringUtils.join(new String[]{"有效天数:", getItem(position).get("有效天数")}));

                // Quantities show as *** unless isShowValid or isShowStock allow them. 库存数量 here
                // is the rescaled 实际数量 from the query.
                if (isShowValid()) {
                    available.setText(StringUtils.join(new String[]{"可用数量:",
                            AppUtil.formatAmount(getItem(position).get("可用数量"),
                                    StringUtils.QTY_SCALE)}));
                } else {
                    available.setText("可用数量:***");
                }
                if (isShowStock()) {
                    stock_number.setText(StringUtils.join(new String[]{"实际数量:",
                            AppUtil.formatAmount(getItem(position).get("库存数量"),
                                    StringUtils.QTY_SCALE)}));
                } else {
                    stock_number.setText("实际数量:***");
                }
                // The checkbox is redrawn from the row's "choice" on every bind, so recycled views
                // never keep a stale tick.
                checkBox.setChecked(AppUtil.isTrue(getItem(position).get("choice")));
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any value other than "true", including a missing key, counts as
                        // unticked, so a tap stores "true". notifyDataSetChanged rebinds the row
                        // so the checkbox matches it.
                        getItem(position).put("choice", Boolean.toString(!"true".equals(getItem(position).get("choice"))));
                        BatchinfoChoose.this.onItemClick(position);
                        notifyDataSetChanged();
                    }
                });
                // A tap anywhere on the row toggles the choice exactly as the checkbox does.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getItem(position).put("choice", Boolean.toString(!"true".equals(getItem(position).get("choice"))));
                        BatchinfoChoose.this.onItemClick(position);

                        notifyDataSetChanged();
                    }
                });
            }
        };
        contentList.setAdapter(batchAdapter);
    }

    @Override
    protected void showHelp() {
        super.showHelp();
        List<Map<String, String>> selected = new ArrayList<Map<String, String>>();
        // A requestCode extra of 3 turns on filling 数量 automatically.
        int requestCode = getIntent().getIntExtra("requestCode", 0);
        boolean autoSet = requestCode == 3;
        // goodsCount starts as the goods 数量 and shrinks as ticked batches take their share.
        double goodsCount = AppUtil.toBigDecimal(goodsData.get("数量")).doubleValue();
        for (Map<String, String> item:batchAdapter.getItems()) {
            if(AppUtil.isTrue(item.get("choice"))) {
                // These keys are removed from the adapter row itself, so the merge below keeps
                // goodsData's values for them. Every other batch key overrides the goods key of
                // the same name.
                item.remove("保质期");
                item.remove("仓库ID");
                // merge the goods properties with the chosen batch
                Map<String, String> prop = new HashMap<String, String>(goodsData);
                prop.putAll(item);
                prop.remove("ListID");
                // Ticked batches take the goods 数量 in list order, each up to its 可用数量. For 10 and
                // batches of 6 and 8, the first gets 6 and the second 4. Once nothing is left, or
                // a batch has nothing available, 数量 is dropped from that entry.
                if(autoSet) {
                    double number = Math.min(goodsCount, AppUtil.toBigDecimal(item.get("可用数量")).doubleValue());
                    if(number <= 0) {
                        prop.remove("数量");
                    } else {
                        prop.put("数量", AppUtil.formatAmount(number, StringUtils.QTY_SCALE));
                        goodsCount -= number;
                    }
                }
                selected.add(prop);
            }
        }
        Intent intent = new Intent();
        // The extra and StringUtils.pendingBundle are set only when something was chosen; an empty
        // confirm returns code 9 without "selectgoods".
        if(selected.size() > 0) {
            Bundle bundle = new Bundle();
            ParcelableList<Map<String, String>> result = new ParcelableList<Map<String, String>>();
            result.setItems(selected);
            bundle.putParcelable("selectgoods", result);
            intent.putExtras(bundle);
            StringUtils.pendingBundle = bundle;
        }
        // The result code and id are 9 whether or not anything was chosen.
        intent.putExtra("id", 9);
        setResult(9, intent);
        finish();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> dataItems, String[] colTitles, boolean empty) {
        // An empty page leaves pageNo unchanged, so the next load asks for the same page again.
        super.onDataLoaded(dataItems, colTitles, empty);
        if(!empty) {
            pageNo++;
            batchAdapter.addAll(dataItems);
        }
    }

    @Override
    public void onStringsLoaded(String[] columnTitles) {
        super.onStringsLoaded(columnTitles);
        // The adapter needs these titles because bindView reads row values through the title
        // indices.
        batchAdapter.setColumnTitles(columnTitles);
    }
}
