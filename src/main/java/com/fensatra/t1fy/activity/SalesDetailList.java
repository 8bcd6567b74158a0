/*
 * Shows a paged list of sales detail rows for the filters and date range handed over in the
 * launching extras, with a footer of running totals. onCreate reads the filters, restores the
 * saved column visibility and requests page 1. Each non-empty page that arrives in onDataLoaded is
 * added to the adapter, advances pageIndex and adds its quantities and amounts to the totals. The
 * date popup, the filter dialog and the column chooser all reset or reread this shared state
 * before asking again. Paging state and the totals must be reset together, or a new query would
 * start mid-way or mix sums.
 */
package com.fensatra.t1fy.activity;

import app.adapter.DocumentDetailAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.order3.AppUtil;
import app.order3.PopupHelper;
import app.order3.DialogUtils;
import app.order3.StringUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields that feed loadSalesDetails hold the current query; the total fields are sums over every
 * page loaded since the last reset.
 */
public class SalesDetailList extends BaseListActivity {
    private DocumentDetailAdapter adapter;
    private TextView orgText;
    private TextView stockText;
    private TextView goodsNameText;
    private TextView contactText;
    private String contact = "";
    private int pageSize = 20;
    private String endTime = "";
    private BigDecimal totalGiftQty = BigDecimal.ZERO;
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal totalQty = BigDecimal.ZERO;
    private BigDecimal totalProfit = BigDecimal.ZERO;
    private BigDecimal totalCost = BigDecimal.ZERO;
    private String goodsName = "";
    private String handin = "";
    private String orderNo = "";
    /**
     * One-based page to request next; only onDataLoaded advances it, and only after a non-empty
     * page.
     */
    private int pageIndex = 1;
    private PopupHelper popupHelper;
    private String startTime = "";
    private String stockName = "";
    private SimpleDateFormat dateFormat;
    /**
     * One flag per entry of DocumentDetailAdapter.columnNames, so index i matches column i; the
     * same array is handed to the adapter and to the column dialog.
     */
    private boolean[] columnVisible = new boolean[DocumentDetailAdapter.columnNames.length];

    /**
     * Builds the positional argument list for request.queryList; the order of the entries is the
     * order the query expects, so a new filter must go in at the right position.
     */
    private void loadSalesDetails() {
        List<Object> list = new ArrayList<>();
        // Leading constant is passed through unchanged ahead of the filter values.
        list.add(93);
        list.add(orderNo);
        list.add(goodsName);
        list.add(contact);
        list.add(stockName);
        list.add(handin);
        list.add(startTime);
        list.add(endTime);
        list.add(BaseApplication.getLoginUserId());
        list.add(pageSize);
        list.add(pageIndex);
        request.queryList(this, list);
    }

    // Footer row: totals placed under their column indexes
    private void updateSummary() {
        SparseArray<String> array = new SparseArray();
        array.put(0, "");
        array.put(1, "");
        array.put(2, "");
        array.put(3, "");
        array.put(4, "");
        array.put(5, "");
        // Quantities use StringUtils.QTY_SCALE, while the money totals at 11 to 13 use the default
        // formatting.
        array.put(6, AppUtil.formatAmount(this.totalQty, StringUtils.QTY_SCALE));
        array.put(7, AppUtil.formatAmount(this.totalGiftQty, StringUtils.QTY_SCALE));
        array.put(8, "");
        array.put(9, "");
        array.put(10, "");
        array.put(11, AppUtil.formatAmount(this.totalAmount));
        array.put(12, AppUtil.formatAmount(this.totalCost));
        array.put(13, AppUtil.formatAmount(this.totalProfit));
        // 13 is the highest index filled above.
        this.adapter.updateFooter(array, 13);
    }

    /**
     * Restores column visibility from the preferences file named by BaseApplication.getZtName()
     * plus the user name, under this class's name, stored as {"config":[bool,...]}.
     */
    private void loadColumnConfig() {
        try {
            String saved = getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), MODE_PRIVATE)
                    .getString(getClass().getName(), "");
            // An empty stored string makes the JSONObject constructor throw, so a first run lands
            // in the catch.
            JSONArray flags = new JSONObject(saved).getJSONArray("config");
            for (int i = 0; i < DocumentDetailAdapter.columnNames.length; i++) {
                // A saved array shorter than columnNames throws here, and the catch then turns
                // every column back on, including those already read.
                this.columnVisible[i] = flags.getBoolean(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // No valid saved config: show every column
            for (int i = 0; i < DocumentDetailAdapter.columnNames.length; i++) {
                this.columnVisible[i] = true;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only resultCode is checked; these codes line up with the callno 62 and 63 the pickers
        // are started with.
        if (resultCode == 1) {
            // Filter text views exist only after onFilterClick has inflated the dialog, since that
            // is where they are assigned.
            contactText.setText(intent.getExtras().getString("名称"));
        } else if (resultCode == 12) {
            goodsNameText.setText(intent.getExtras().getString("goodsname"));
        } else if (resultCode == 62) {
            stockText.setText(intent.getExtras().getString("名称"));
        } else if (resultCode == 63) {
            orgText.setText(intent.getExtras().getString("职员信息"));
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.selectLayoutEnabled = false;
        this.actionVisible = true;
        this.filterVisible = true;
        this.pullLoadEnabled = true;
        this.title = "销售明细列表";
        this.titleClickable = true;
        this.actionIcon = R.drawable.ic_settings_white_48dp;
        this.adapter = new DocumentDetailAdapter(this);
        // A key absent from the extras makes getString return null, and that null is then sent as
        // the filter.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.orderNo = extras.getString("orderno");
            this.goodsName = extras.getString("goodsname");
            this.startTime = extras.getString("starttime");
            this.endTime = extras.getString("endtime");
            this.handin = extras.getString("handin");
            this.contact = extras.getString("contact");
            this.stockName = extras.getString("stock");
        }
        this.popupHelper = PopupHelper.create();
        this.dateFormat = StringUtils.DATE_FORMAT;
        this.totalQty = BigDecimal.ZERO;
        this.totalGiftQty = BigDecimal.ZERO;
        this.totalAmount = BigDecimal.ZERO;
        this.totalCost = BigDecimal.ZERO;
        this.totalProfit = BigDecimal.ZERO;
        // Must run before setCheckedColumns so the adapter starts with the saved visibility.
        loadColumnConfig();
        this.adapter.setCheckedColumns(this.columnVisible);
        loadSalesDetails();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume; the picked range replaces the start and end times, and
        // the whole query restarts from page 1 with zeroed totals and an emptied adapter. The date
        // type argument is not used.
        this.popupHelper.setClickListener(this.popupHelper.createClickListener(new Function3<String, String, Integer, Unit>() {

            @Override
            public Unit invoke(String startDate, String endDate, Integer dateType) {
                SalesDetailList.this.startTime = startDate;
                SalesDetailList.this.endTime = endDate;
                SalesDetailList.this.totalQty = BigDecimal.ZERO;
                SalesDetailList.this.totalGiftQty = BigDecimal.ZERO;
                SalesDetailList.this.totalAmount = BigDecimal.ZERO;
                SalesDetailList.this.totalCost = BigDecimal.ZERO;
                SalesDetailList.this.totalProfit = BigDecimal.ZERO;
                SalesDetailList.this.adapter.clearItems();
                SalesDetailList.this.pageIndex = 1;
                SalesDetailList.this.loadSalesDetails();
                return null;
            }
        }));
        this.popupHelper.inflateContent(this, R.layout.popdate);
    }

    @Override
    protected void bindAdapter() {
        // Binding the list view before setAdapter is the order this adapter is given it here.
        this.adapter.bindListView(this.listView, true);
        this.listView.setAdapter(this.adapter);
    }

    @Override
    protected void onFilterClick() {
        // Views are inflated anew each time, so earlier picks do not carry over; the field
        // references are replaced with the new ones.
        View filterView = View.inflate(this, R.layout.filterlayout, null);
        this.orgText = (TextView) filterView.findViewById(R.id.org);
        this.stockText = (TextView) filterView.findViewById(R.id.stock_text);
        this.goodsNameText = (TextView) filterView.findViewById(R.id.goodsname);
        this.contactText = (TextView) filterView.findViewById(R.id.contact);
        this.orgText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SalesDetailList.this, EDchoiceActivility.class);
                intent.putExtra("callno", 63);
                intent.putExtra("screen", true);
                intent.putExtra("title", "职员选择列表");
                SalesDetailList.this.startActivityForResult(intent, 0);
            }
        });
        this.stockText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SalesDetailList.this, EDchoiceActivility.class);
                intent.putExtra("screen", true);
                intent.putExtra("callno", 62);
                intent.putExtra("title", "仓库选择列表");
                SalesDetailList.this.startActivityForResult(intent, 0);
            }
        });
        this.goodsNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SalesDetailList.this, GoodsManage.class);
                intent.putExtra("screen", true);
                intent.putExtra("isgoodselect", true);
                SalesDetailList.this.startActivityForResult(intent, 0);
            }
        });
        this.contactText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SalesDetailList.this, Customer_Manage.class);
                intent.putExtra("Custchoice", true);
                intent.putExtra("title", "往来单位列表");
                intent.putExtra("custtype", 3);
                SalesDetailList.this.startActivityForResult(intent, 0);
            }
        });
        final EditText editText = (EditText) filterView.findViewById(R.id.orderno);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(filterView);
        builder.setTitle("选择查询");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Resets paging and totals before reading the fields so the new query starts from
                // page 1 with fresh sums.
                SalesDetailList.this.pageIndex = 1;
                SalesDetailList.this.totalQty = BigDecimal.ZERO;
                SalesDetailList.this.totalGiftQty = BigDecimal.ZERO;
                SalesDetailList.this.totalAmount = BigDecimal.ZERO;
                SalesDetailList.this.totalCost = BigDecimal.ZERO;
                SalesDetailList.this.totalProfit = BigDecimal.ZERO;
                SalesDetailList.this.orderNo = editText.getText().toString();
                // Stripping the placeholder text turns an unpicked field into an empty filter.
                SalesDetailList.this.goodsName = SalesDetailList.this.goodsNameText.getText().toString().replace("请选择", "");
                SalesDetailList.this.stockName = SalesDetailList.this.stockText.getText().toString().replace("请选择", "");
                SalesDetailList.this.handin = SalesDetailList.this.orgText.getText().toString().replace("请选择", "");
                SalesDetailList.this.contact = SalesDetailList.this.contactText.getText().toString().replace("请选择", "");
                // Clearing first keeps rows of the old query out of the new result.
                SalesDetailList.this.adapter.clearItems();
                SalesDetailList.this.loadSalesDetails();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Requests the page in pageIndex, which is the next page after the last non-empty one, so
        // a pull load appends rather than reloads.
        loadSalesDetails();
    }

    @Override
    protected void showHelp() {
        // Column chooser; each tick writes straight into columnVisible, so the array holds
        // unconfirmed choices until the dialog closes.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择显示列");
        builder.setMultiChoiceItems(DocumentDetailAdapter.columnNames, this.columnVisible, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                SalesDetailList.this.columnVisible[which] = isChecked;
            }
        });
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    SharedPreferences.Editor edit = SalesDetailList.this.getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), MODE_PRIVATE).edit();
                    JSONObject config = new JSONObject();
                    JSONArray flags = new JSONArray();
                    boolean[] visible = SalesDetailList.this.columnVisible;
                    // Counts ticked columns; for example flags [true,false,true] give 2 and are
                    // accepted, while [false,true,false] give 1 and are refused.
                    int shownCount = 0;
                    for (boolean shown : visible) {
                        if (shown) {
                            shownCount++;
                        }
                    }
                    // At least two columns must stay visible; reopen the dialog otherwise
                    if (shownCount < 2) {
                        DialogUtils.showToast(SalesDetailList.this, "请至少勾选2项");
                        // The refused choice stays in columnVisible and the dialog is built again
                        // from the same builder.
                        builder.show();
                        return;
                    }
                    for (int column = 0; column < DocumentDetailAdapter.columnNames.length; column++) {
                        flags.put(SalesDetailList.this.columnVisible[column]);
                    }
                    config.put("config", flags);
                    edit.putString(SalesDetailList.this.getClass().getName(), config.toString());
                    // apply writes in the background, but the in-memory preferences already hold
                    // the new string, so the dismiss reload reads it back.
                    edit.apply();
                    SalesDetailList.this.adapter.setCheckedColumns(SalesDetailList.this.columnVisible);
                    // Redraws the footer so its cells follow the new visible columns.
                    SalesDetailList.this.updateSummary();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Any dismissal rereads the stored flags, so choices that were never confirmed are
                // dropped from columnVisible.
                SalesDetailList.this.loadColumnConfig();
            }
        });
        // With back press blocked and no negative button, the confirm button is the only way to
        // close the dialog.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();
        // Opens the date range popup below the toolbar title; its callback was set in onResume.
        this.popupHelper.show(this.titleView);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> list, String[] columns, boolean empty) {
        super.onDataLoaded(list, columns, empty);
        // An empty page leaves pageIndex and the totals as they are but still refreshes the
        // footer.
        if (!empty) {
            this.pageIndex++;
            for (Map<String, String> next : list) {
                // Each row adds its "数量" value; for example a page with values 3 and 5 raises
                // totalQty by 8, on top of earlier pages.
                this.totalQty = this.totalQty.add(AppUtil.toBigDecimal(next.get("数量")));
                this.totalGiftQty = this.totalGiftQty.add(AppUtil.toBigDecimal(next.get("赠送数量")));
                this.totalAmount = this.totalAmount.add(AppUtil.toBigDecimal(next.get("金额")));
                this.totalCost = this.totalCost.add(AppUtil.toBigDecimal(next.get("销售成本")));
                this.totalProfit = this.totalProfit.add(AppUtil.toBigDecimal(next.get("毛利")));
            }
            this.adapter.addAll(list);
        }
        updateSummary();
    }

    @Override
    public void onStringsLoaded(String[] columns) {
        // Header names for the columns come through here and fill the adapter's header row.
        this.adapter.fillRow(columns);
    }
}
