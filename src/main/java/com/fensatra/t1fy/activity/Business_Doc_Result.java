/*
 * Shows a paged, searchable list of business documents. For offline lists, it also lets the user
 * tick documents and upload them one after another. Intent extras fill the filter fields in
 * onNewIntent, and queryOrders turns those fields into a positional parameter list for the request
 * provider. onDataLoaded then drops rows the user's permissions do not cover, appends or merges
 * the rest into adapter2, and keeps totalAmount in step. Ticking a row switches on selection mode,
 * after which the action button either deletes ticked uploaded records or starts syncNext, which
 * feeds ticked rows to OrderSubmitPresenter one at a time.
 */
package com.fensatra.t1fy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.adapter.SortableListAdapter;
import app.order.OrderDatabase;
import app.order.DataResult;

import app.order3.AppUtil;
import app.order3.PopupHelper;
import app.order3.DialogUtils;
import app.order3.OrderSubmitPresenter;
import app.order3.ParcelableList;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import pricing.DataCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Uses searchText, contentList, request, title, titleView and actionIcon from SearchListActivity,
 * and overrides its callbacks to drive loading, paging and the action button.
 */
public class Business_Doc_Result extends SearchListActivity {
    private LinearLayout containerLayout;
    /**
     * Filled asynchronously by the "model" PermissionManager in onCreate; it stays null until that
     * load completes, and showHelp checks for that case.
     */
    private Map<String,Boolean> permissions;
    private String startDate = "",endDate= "";
    /**
     * orderTypeId -1 is the default when the intent carries none. 7 and 950 change which columns
     * bindView shows, and 950 also picks a different query shape in queryOrders.
     */
    private int staffId = 0,partnerId=0,stockId = 0,orderTypeId = -1;
    /**
     * pageNo is the next page to request. It is reset to 1 for every fresh search and incremented
     * in onDataLoaded only after a non-empty load that is not a unique refresh.
     */
    private int pageSize = 20,pageNo = 1,auditStatus=0,inspectorState,billState;
    private String orderNo,notes,additional,currentOrderNo;
    private PopupHelper filterPanel;
    private TextView totalCountView;
    /**
     * Running sum of the 金额 column of the rows currently held by adapter2. Every add, remove and
     * merge of rows must adjust it, or the total label drifts from the list.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private SortableListAdapter<Map<String, String>> adapter2;
    /**
     * notInspector is true unless the intent sets "inspector". offlineMode can only be true when
     * notInspector is true, so inspector lists never show tick boxes.
     */
    private boolean canViewAmount,canDraft,canViewProcess,offlineMode = false,notInspector;
    /**
     * uploader and batchSyncer are created only the first time selection mode is switched on.
     * syncNext and the delete path need that to have happened first.
     */
    private OrderDatabase uploader;
    /**
     * Row opened in Orders_Detail; onActivityResult removes this row when the detail screen
     * returns RESULT_OK.
     */
    private int clickedPosition;
    /**
     * syncIndex is the adapter row currently being submitted, and selectedCount is the number of
     * ticked rows. Tick, invert, cancel and delete keep selectedCount in step by hand.
     */
    private int failCount = 0,successCount = 0,syncIndex = 0,
            submitType = 0,selectedCount = 0;
    private View bottomBar;
    private OrderSubmitPresenter batchSyncer;
    /**
     * completed is true when the offline list shows already uploaded records instead of pending
     * ones. It decides whether the action button deletes or uploads.
     */
    private boolean fromDD=false,completed=false;


    /**
     * Shows the sum only when the ordergoods permission grants 查看金额权限; otherwise the amount is
     * masked.
     */
    private void updateTotalAmount() {
        if (canViewAmount) {
            totalCountView.setText(StringUtils.join("总金额：", AppUtil.formatAmount(totalAmount)));
        } else {
            totalCountView.setText("总金额：***");
        }
    }

    /**
     * Builds the bottom bar once and then swaps it in or out in place of the total label. Calling
     * this again in the same state changes no views because of the indexOfChild checks; it still
     * refreshes the adapter.
     */
    private void setSelectionMode(boolean enabled) {
        if (bottomBar == null && enabled) {
            bottomBar = View.inflate(this, R.layout.bottomlayout, null);
            TextView btnSelectAll = (TextView) bottomBar.findViewById(R.id.actionbtn);
            TextView btnInvert = (TextView) bottomBar.findViewById(R.id.button);
            TextView btnCancel = (TextView) bottomBar.findViewById(R.id.delbtn);

            btnSelectAll.setOnClickListener(this);
            btnSelectAll.setText("全选");
            btnInvert.setOnClickListener(this);
            btnInvert.setVisibility(View.VISIBLE);
            btnInvert.setText("反选");
            btnCancel.setOnClickListener(this);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText("取消");

            // The presenter is created in edit mode. Its listener chains the batch: each finished
            // submit increments syncIndex and calls syncNext, so uploads run strictly one after
            // another.
            batchSyncer = new OrderSubmitPresenter(this);
            batchSyncer.setEditMode(true);
            uploader = new OrderDatabase(this, BaseApplication.getFile());
            batchSyncer.setListener(new OrderSubmitPresenter.OrderListener() {
                @Override
                public void onItemsChanged(int i, List<Map<String, String>> added, List<Map<String, String>> removed) {}
                @Override
                public void onSubmitFinished(boolean result, String message, int errorCode, String title, boolean retry, String inputMsg) {
                        //批量
                        if (result) {
                            successCount++;
                            // Records the outcome for the row being synced, using syncIndex, which
                            // syncNext set to that row before submitting. The error code is passed
                            // on as a string.
                            uploader.reportOrderResult(Integer.toString(errorCode), adapter2.getItem(syncIndex).get("单据ID"), false, title, inputMsg);
                            DialogUtils.showToast(Business_Doc_Result.this,String.format("单据:%s%s\n", currentOrderNo, message));
                        } else {
                            failCount++;
                            // Only a positive error code is followed by a status update to the
                            // presenter. Zero or negative codes are shown as a plain upload
                            // failure.
                            if (errorCode > 0) {
                                DialogUtils.showToast(Business_Doc_Result.this,String.format("%s:因%s过账失败\n", currentOrderNo, message));
                                batchSyncer.sendStatusUpdate(errorCode);
                            }else {
                                DialogUtils.showToast(Business_Doc_Result.this,String.format("%s上传失败:%s\n", currentOrderNo, message));
                            }
                        }
                        syncIndex++;
                        syncNext();
                }
            });
        }

        // Entering selection mode restarts the batch counters. The action icon shows a delete
        // glyph when listing uploaded records and a confirm glyph otherwise.
        if (enabled && containerLayout.indexOfChild(totalCountView) >= 0) {
            //如果还没有自定义工具栏，但动作为添加，就添加
            failCount = 0;
            syncIndex = 0;
            containerLayout.removeView(totalCountView);
            containerLayout.addView(bottomBar);
            if (completed){
                actionIcon = R.drawable.ic_delete_white_24dp;
            }else {
                actionIcon = R.drawable.editok;
            }
            updateActionButton();
        } else if (!enabled && bottomBar != null && containerLayout.indexOfChild(bottomBar) >= 0) {
            //如果有自定义工具栏，但动作为删除，就删除
            containerLayout.removeView(bottomBar);
            containerLayout.addView(totalCountView);
            actionIcon = R.drawable.main_new;
            updateActionButton();
        }
        adapter2.notifyDataSetChanged();
    }

    /**
     * Builds the parameter list purely by position, so the order of the add calls must match what
     * the request provider expects. Adding, dropping or reordering a value shifts every later one.
     * Three layouts exist: isDD lists, the 950 type, and the rest.
     */
    private void queryOrders() {
        List<Object> params = new ArrayList<>();
        // This local is the inverse of the field, so it is true for inspector lists. In that case
        // the list starts with 102, sends 0 in place of billState, and adds inspectorState after
        // additional.
        boolean notInspector = !this.notInspector;
        // Either the isDD flag stored by onNewIntent or an "isdd" extra on the current intent
        // selects the layout that starts with 72.
        if (!fromDD&&!getIntent().getBooleanExtra("isdd",false)){
            if (orderTypeId == 950){
                params.add(112);
                params.add(pageSize);
                params.add(pageNo);
                params.add(startDate);
                params.add(endDate);
                params.add(orderNo);
                params.add(staffId);
                params.add(stockId);
                params.add(billState);
                params.add(searchText.getText().toString());
                params.add(BaseApplication.getLoginUserId());
                params.add(0);
            } else {
                if (notInspector){
                    params.add(102);
                }else {
                    params.add(89);
                }
                params.add(pageSize);
                params.add(pageNo);
                params.add(startDate);
                params.add(endDate);
                params.add(orderTypeId);
                params.add(orderNo);
                params.add(staffId);
                params.add(partnerId);
                params.add(stockId);
                params.add(auditStatus);
                if (notInspector){
                    params.add(0);
                }else {
                    params.add(billState);
                }
                params.add(notes);
                params.add(additional);
                if (notInspector){
                    params.add(inspectorState);
                }
                params.add(searchText.getText().toString());
                params.add(BaseApplication.getLoginUserId());
            }
        }else {
            params.add(72);
            params.add(startDate);
            params.add(endDate);
            // For super users, a zero order type or partner is rewritten to -1 before being sent.
            // The rewrite is stored in the field, so it also holds for later pages.
            if (BaseApplication.isSuperUser() && orderTypeId == 0){
                orderTypeId = -1;
            }
            params.add(orderTypeId);
            params.add(orderNo);
            params.add(staffId);
            if (BaseApplication.isSuperUser() && partnerId == 0){
                partnerId = -1;
            }
            params.add(partnerId);
            params.add(stockId);
            params.add(auditStatus);
            params.add(BaseApplication.getLoginUserId());
            params.add(searchText.getText().toString());
            params.add(pageSize);
            params.add(pageNo);
            params.add(additional);
            params.add(getIntent().getIntExtra("billState",1));
        }
        // Offline requests carry one extra trailing value: 1 for uploaded records and 0 for
        // pending ones.
        if (offlineMode) {
            params.add(completed ? 1 : 0);
        }
        request.queryList(this, params);
    }

    /**
     * Scans from syncIndex for the next ticked row whose stored order loads with a ParcelableList
     * under "list1". Ticked rows without one are passed over. When no row qualifies, the batch
     * ends.
     */
    private void syncNext(){
        int index = syncIndex;
        Bundle bundle = null;
        // 从当前位置起查找下一张已勾选且可上传的单据
        for (; index < adapter2.getCount(); index++) {
            // A row counts as ticked only when its isclk value equals "true", ignoring case; a
            // missing value is treated as unticked.
            if ("true".equalsIgnoreCase(adapter2.getItem(index).get("isclk"))) {

                bundle = uploader.loadOrder(adapter2.getItem(index).get("单据ID"));
                currentOrderNo = String.valueOf(bundle.get("orderno"));

                int id = bundle.getInt("ordertypeid", 1);
                Parcelable parcelable = bundle.getParcelable("list1");
                if (parcelable instanceof ParcelableList) {
                    syncIndex = index;
                    // The order is posted, not kept as a draft, when its type is a platform order
                    // type or when the user picked a submit type other than the first (草稿).
                    bundle.putBoolean("submit", StringUtils.isPlatformOrderType(id) || submitType != 0);
                    break;
                }
                bundle = null;
            }
        }
        // End of batch: shows the success and failure counts, then clears the list, counters, page
        // and total, leaves selection mode and queries again from page 1.
        if (bundle == null) {
            DialogUtils.showAlertDialog(this,
                    String.format(Locale.CHINA, "同步完成:成功%d张,失败%d张\n", successCount, failCount),
                    (DialogInterface.OnClickListener) null);
            adapter2.clearItems();
            syncIndex = 0;
            successCount = 0;
            selectedCount = 0;
            failCount = 0;
            pageNo = 1;
            totalAmount = BigDecimal.ZERO;
            setSelectionMode(false);
            queryOrders();
        } else {
            batchSyncer.loadOrder(bundle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //删除操作成功
        if (resultCode == RESULT_OK) {
            totalAmount = totalAmount.subtract(AppUtil.toBigDecimal(adapter2.getItem(clickedPosition).get("金额")));
            adapter2.removeItem(clickedPosition);
            updateTotalAmount();
            selectedCount = 0;
            failCount = 0;
            setSelectionMode(false);
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        //处理自定义工具栏的操作事件
        switch (v.getId()) {
            case R.id.actionbtn:
                //全选
                for (Map<String, String> object : adapter2.getItems()) {
                    object.put("isclk", "true");
                }
                selectedCount = adapter2.getCount();
                adapter2.notifyDataSetChanged();
                break;

            case R.id.button:
                //反选
                for (Map<String, String> object : adapter2.getItems()) {
                    boolean isTrue = !"true".equalsIgnoreCase(object.get("isclk"));
                    selectedCount += isTrue ? 1 : -1;
                    object.put("isclk", Boolean.toString(isTrue));
                }
                if (selectedCount <= 0) {
                    selectedCount = 0;
                    setSelectionMode(false);
                }
                adapter2.notifyDataSetChanged();
                break;

            case R.id.delbtn:
                //取消
                for (Map<String, String> object : adapter2.getItems()) {
                    object.put("isclk", "false");
                }
                selectedCount = 0;
                adapter2.notifyDataSetChanged();
                setSelectionMode(false);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flags for the base activity are set before any list work, and onNewIntent(getIntent())
        // then reads the launch extras and runs the first query. totalCountView and
        // containerLayout must be found before that call, because onNewIntent uses them.
        notInspector = true;
        titleClickable = true;
        drawerEnabled = false;
        pullLoadEnabled = true;
        pullRefreshEnabled = true;
        searchLayoutEnabled = true;
        filterVisible = false;
        actionIcon = R.drawable.main_new;
        setSearchHint("输入往来单位\\经手人\\单据编号查询");

        totalAmount = BigDecimal.ZERO;
        filterPanel = PopupHelper.create();
        View selectDate = getLayoutInflater().inflate(R.layout.popdate, null);
        selectDate.findViewById(R.id.custom).setVisibility(View.VISIBLE);
        filterPanel.setContentView(selectDate);
        totalCountView = (TextView) findViewOrThrow(R.id.totalcount);
        containerLayout = (LinearLayout) findViewOrThrow(R.id.containlayout);
        onNewIntent(getIntent());

        new PermissionManager(this,"model").setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> data) {
                permissions = data;
            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Every new intent restarts paging at page 1 and empties the list. adapter2 can still be
        // null here when called from onCreate.
        pageNo = 1;
        if (adapter2 != null) {
            adapter2.clearItems();
        }
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            //如果是“刷新单据列表”动作
            if (bundle.getBoolean("refresh", false)) {
                onSearch();
                return;
            }
            fromDD = bundle.getBoolean("isDD",false);
            //获取标题
            title = bundle.getString("title");
            startDate = bundle.getString("startdate");
            endDate = bundle.getString("enddate");
            orderTypeId = bundle.getInt("ordertypeid",-1);
            orderNo = bundle.getString("orderno");
            staffId = bundle.getInt("staffid", 0);
            partnerId = bundle.getInt("partnerid", 0);
            stockId = bundle.getInt("stockid", 0);
            notes = bundle.getString("notes");
            additional = bundle.getString("additional");
            auditStatus = bundle.getInt("auditStatus", 0);
            billState = bundle.getInt("billState", 0);
            notInspector = !bundle.getBoolean("inspector", false);
            if (!notInspector){
                inspectorState = bundle.getInt("inspectorState",0);
            }
            selectedCount = 0;
            failCount = 0;
            // Offline mode needs both the "offline" extra and a non-inspector list. It shows the
            // uploaded/pending toggle in the filter panel and uses provider 2; online mode hides
            // the toggle and uses provider 3.
            offlineMode = bundle.getBoolean("offline", false) && notInspector;
            if (offlineMode){
                setTitleView("离线" + title);
                completed = false;
                TextView textView = filterPanel.getContentView().findViewById(R.id.choice);
                textView.setText("已上传");
                textView.setVisibility(View.VISIBLE);
                request = PriceProviderFactory.createPriceProvider(this,2);
            }else {
                filterPanel.getContentView().findViewById(R.id.choice).setVisibility(View.GONE);
                completed = false;
                setTitleView(title);
                request = PriceProviderFactory.createPriceProvider(this,3);
            }
            searchText.setText(bundle.getString("filter", ""));
            totalAmount = BigDecimal.ZERO;
            // isDD lists keep whatever visibility the total label already has, and onDataLoaded
            // never updates the total for them.
            if (!fromDD) {
                totalCountView.setVisibility(View.VISIBLE);
            }
            queryOrders();

        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //设置日期面板的动作事件
        filterPanel.setClickListener(filterPanel.createClickListener(
                (new Function3<String, String, Integer, Unit>() {
                    @Override
                    public Unit invoke(String beginDate, String endDate, Integer choice) {
                        adapter2.clearItems();
                        pageNo = 1;
                        selectedCount = 0;
                        failCount = 0;
                        setSelectionMode(false);
                        searchText.setText("");
                        totalAmount = BigDecimal.ZERO;
                        // Tapping the choice entry flips between pending and uploaded records and
                        // relabels it with the other state. Any other choice applies the chosen
                        // date range.
                        if (R.id.choice == choice){
                            completed = !completed;
                            TextView textView = filterPanel.getContentView().findViewById(R.id.choice);
                            textView.setText(completed ? "未提交" : "已上传");
                            textView.setVisibility(View.VISIBLE);
                        }else {
                            //开始日期
                            startDate = beginDate;
                            //截止日期
                            Business_Doc_Result.this.endDate = endDate;
                        }
                        queryOrders();
                        return null;
                    }
                })
        ));
    }

    /**
     * Verification is allowed only when the row's 单据状态 contains 草稿. The document's goods rows are
     * fetched first, and the screen opens only if some are returned.
     */
    public void startVerification(final int position){
        final Map<String, String> map = adapter2.getItem(position);
        if (!map.get("单据状态").contains("草稿")){
            DialogUtils.showToast(this,"已过帐单据不能再验货");
        }else {
            DataCallback callback = new DataCallback() {
                @Override
                public void onRequestError(String title, Exception ex) {
                    if (ex != null){
                        ex.printStackTrace();
                    }
                    DialogUtils.showToast(Business_Doc_Result.this,title);
                }

                @Override
                public void onDataLoaded(List<Map<String, String>> newValue, String[] itemsName, boolean empty) {
                    if (!empty){
                        Intent intent = new Intent(Business_Doc_Result.this,Activity_Verification.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ordertypename",map.get("单据类型"));
                        bundle.putInt("ordertypeid",orderTypeId);
                        for (String key : map.keySet()){
                            bundle.putString(key,map.get(key));
                        }
                        ParcelableList<Map<String, String>> maps = new ParcelableList<Map<String, String>>();
                        maps.setItems(newValue);
                        bundle.putParcelable("orders",maps);
                        // The bundle is handed over through the static StringUtils.pendingBundle,
                        // not as intent extras, so it has to be set before startActivity.
                        StringUtils.pendingBundle = bundle;
                        Business_Doc_Result.this.startActivity(intent);
                    }else {
                        DialogUtils.showToast(Business_Doc_Result.this,"商品列表为空！");
                    }
                }
            };
            request.queryMapped(callback, new Function1<DataResult, DataResult>() {
                @Override
                public DataResult invoke(DataResult itemSet) {
                    // The mapper reads columns by position, so the result needs at least 11
                    // headers. 名称 comes from column 3 and 单位名称 from column 5. 金额 is column 10
                    // times column 9; for example, 2 × 3.5 gives 7.0 before formatting.
                    String[] headers = itemSet.getHeaders();
                    for (Map<String, String> map1 : itemSet.getRows()) {
                        map1.put("名称",map1.get(headers[3]));
                        map1.put("单位名称",map1.get(headers[5]));
                        map1.put("金额",AppUtil.formatAmount(AppUtil.toBigDecimal(map1.get(headers[10])).multiply(AppUtil.toBigDecimal(map1.get(headers[9])))));
                    }
                    return itemSet;
                }
            }, 58,orderTypeId,0 ,AppUtil.toInt(map.get("单据ID")),BaseApplication.getLoginUserId());
        }

    }


    @Override
    protected void updateRefreshTime() {
        super.updateRefreshTime();
        int reset = pageNo;
        pageNo = 1;
        adapter2.setUnique(true);
        queryOrders();
        pageNo = reset;
    }

    @Override
    protected void onItemClick(final int position) {
        super.onItemClick(position);
        final Map<String, String> item = adapter2.getItem(position);
        final int type = AppUtil.toInt(StringUtils.getOrderTypeMap().get(item.get("单据类型")));
        PermissionManager reader = new PermissionManager(this,"order_type_conf");
        reader.setOrderTypeId(type);
        reader.setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> data) {
                if (data.get("查看")) {
                    // Recorded only after the right is granted, so onActivityResult acts on the
                    // row that was actually opened.
                    Business_Doc_Result.this.clickedPosition = position;
                    Intent intent = new Intent(Business_Doc_Result.this, Orders_Detail.class);
                    Bundle bundle = new Bundle();
                    for (Map.Entry<String, String> iter : item.entrySet()) {
                        bundle.putString(iter.getKey(), iter.getValue());
                    }
                    bundle.putInt("auditStatus", auditStatus);
                    bundle.putInt("billState",billState);
                    bundle.putString("单据ID", item.get("单据ID"));
                    bundle.putString("审核状态", item.get("审核状态"));
                    bundle.putString("单据状态", item.get("单据状态"));
                    bundle.putString("单据类型", item.get("单据类型"));
                    // The detail screen receives the row's fields plus the list's mode, so it can
                    // offer the actions that fit inspector, offline or uploaded lists.
                    bundle.putBoolean("inspector",!notInspector);
                    bundle.putBoolean("complete",completed);
                    bundle.putString("title", StringUtils.join(item.get("单据类型"), "单据详情"));
                    bundle.putInt("type", type);
                    bundle.putBoolean("offline", offlineMode);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                }else {
                    DialogUtils.showToastRes(Business_Doc_Result.this, R.string.author_forbidden);
                }
            }
        });
    }


    @Override
    protected void onRefresh() {
        super.onRefresh();
        queryOrders();
    }

    @Override
    public void showError(String text) {
        // Both the refresh and load-more indicators are stopped, since either could have started
        // the failed request.
        super.showError(text);
        contentList.stopRefresh();
        contentList.stopLoadMore();
    }

    @Override
    public void showMessage(String text) {
        super.showMessage(text);
        // The message is shown as a toast only when the list is empty and the list is not offline.
        if (contentList.getCount() <= 0 && !offlineMode) {
            DialogUtils.showToast(this, text);
        }
    }

    @Override
    public void loadData() {
        // Row binding picks its columns by mode: type 7 shows two warehouses; isDD lists show
        // 往来单位; type 950 shows 仓库, hides the amount and uses 采集记录状态; other types show 往来单位名称.
        adapter2 = new SortableListAdapter<Map<String, String>>(this) {
            @Override
            public int getLayoutResId() {
                return R.layout.oreder_results;
            }

            @Override
            public void bindView(ViewHolder holder, final int position) {
                TextView accountName = (TextView) holder.findView(R.id.custNO);
                TextView cust_comp = (TextView) holder.findView(R.id.cust_comp);
                TextView date = (TextView) holder.findView(R.id.date);
                TextView remark = (TextView) holder.findView(R.id.no);
                TextView amount = (TextView) holder.findView(R.id.money);
                TextView type = (TextView) holder.findView(R.id.order_type);
                TextView status = (TextView) holder.findView(R.id.audit_stat);
                TextView accountingStatus = (TextView) holder.findView(R.id.orderstat);
                final ImageView orderSelect = (ImageView) holder.findView(R.id.imageView);
                if (!notInspector){
                    orderSelect.setImageResource(R.drawable.ic_checkicon);
                }
                if (orderTypeId == 7) {
                    accountName.setText(getItem(position).get("仓库"));
                    cust_comp.setText(getItem(position).get("仓库2"));
                }else {
                    accountName.setText(getItem(position).get("经手人"));
                    if (fromDD) {
                        cust_comp.setText(getItem(position).get("往来单位"));
                    }else {
                        if (orderTypeId == 950 ){
                            cust_comp.setText(getItem(position).get("仓库"));
                        }else {
                            cust_comp.setText(getItem(position).get("往来单位名称"));
                        }
                    }
                }

                date.setText(getItem(position).get("单据日期"));
                remark.setText(getItem(position).get("单据编号"));
                // Rows of type 进货订单 show 含税金额. isShowAll, set from permissions in loadData,
                // decides whether any amount is shown or masked.
                if ("进货订单".equals(getItem(position).get("单据类型"))) {
                    amount.setText(StringUtils.join("金额:",isShowAll() ? AppUtil.formatAmount(getItem(position).get("含税金额")) : "***"));

                }else {
                    if (isShowAll()) {
                        if (fromDD){
                            amount.setText(StringUtils.join("金额:",AppUtil.formatAmount(getItem(position).get("含税金额"))));
                        }else {
                            if (orderTypeId == 950){
                                amount.setVisibility(View.GONE);
                            }else {
                                amount.setText(StringUtils.join("金额:",
                                        AppUtil.formatAmount(getItem(position).get("金额"))));
                            }
                        }

                    } else {
                        amount.setText("金额:***");
                    }
                }
                type.setText(getItem(position).get("单据类型"));
                status.setText(getItem(position).get("审核状态"));
                // Rows whose audit state contains 未审核 or 退回 are shown in red. Status text is
                // matched after null is turned into an empty string.
                boolean glod = StringUtils.nullToEmpty(getItem(position).get("审核状态")).contains("未审核") || StringUtils.nullToEmpty(getItem(position).get("审核状态")).contains("退回");
                if (glod) {
                    status.setTextColor(Color.RED);
                }else {
                    if (orderTypeId == 950){
                        status.setText(getItem(position).get("采集记录状态"));
                        status.setTextColor(Color.BLACK);
                    }else {
                        status.setTextColor(Color.BLACK);
                    }
                }
                if (!notInspector){
                    String statusString;
                    // Inspection codes 1 and 3 both display 验货通过, 2 displays 验货未通过, and anything
                    // else, including a missing value, displays 未验货.
                    switch (AppUtil.toInt(getItem(position).get("验货状态"))){
                        case 1:
                            statusString = "验货通过";
                            break;
                        case 2:
                            statusString = "验货未通过";
                            break;
                        case 3:
                            statusString = "验货通过";
                            break;
                        default:statusString = "未验货";
                        break;
                    }
                    accountingStatus.setText(statusString);
                    orderSelect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startVerification(position);
                        }
                    });
                }else {
                    TextView platformID = (TextView) holder.findView(R.id.remoteNO);
                    platformID.setText(getItem(position).get("平台编号"));
                    // 平台编号 is shown only while listing uploaded records.
                    platformID.setVisibility(completed ? View.VISIBLE : View.GONE);
                    if (fromDD && !BaseApplication.isSuperUser()){
                        accountingStatus.setText(getItem(position).get(""));
                    }else {
                        if (completed){
                            accountingStatus.setText("本地已上传");
                        }else {
                            if (orderTypeId == 950){
                                accountingStatus.setText("");
                            }else {
                                accountingStatus.setText(getItem(position).get("单据状态"));
                            }
                        }

                    }
                    // In offline lists the icon is a tick box. Each tap updates isclk and
                    // selectedCount, and turns selection mode on, or off when the count falls to
                    // 0. Online lists clear the listener so a recycled view keeps no old handler.
                    if (offlineMode) {
                        orderSelect.setImageResource("true".equalsIgnoreCase(getItem(position).get("isclk"))
                                ? R.drawable.goods_cb_checked
                                : R.drawable.goods_cb_default);
                        orderSelect.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean isChecked = !"true".equalsIgnoreCase(getItem(position).get("isclk"));
                                selectedCount += isChecked ? 1 : -1;
                                Map<String, String> map = getItem(position);
                                map.put("isclk", Boolean.toString(isChecked));
                                orderSelect.setImageResource(isChecked ? R.drawable.goods_cb_checked
                                        : R.drawable.goods_cb_default);
                                if (selectedCount <= 0) {
                                    selectedCount = 0;
                                    setSelectionMode(false);
                                } else {
                                    setSelectionMode(true);
                                }
                            }
                        });
                    } else {
                        orderSelect.setImageResource(R.drawable.more);
                        orderSelect.setOnClickListener(null);
                    }
                }
            }
        };

        contentList.setAdapter(adapter2);

        // Type 5 and type 0 lists show amounts only when the user may see both amounts and cost.
        // Other types need the amount right alone.
        new PermissionManager(this, "ordergoods")
                .setPermissionListener(new PermissionManager.PermissionListener() {
                    @Override
                    public void onLoaded(Map<String, Boolean> data) {
                        canViewAmount = data.get("查看金额权限");
                        boolean canViewCost = data.get("查看成本权限");
                        canDraft = data.get("业务草稿");
                        canViewProcess = data.get("经营历程");
                        if (orderTypeId == 5 || orderTypeId == 0) {
                            adapter2.setShowAll(canViewAmount && canViewCost);
                        } else {
                            adapter2.setShowAll(canViewAmount);
                        }
                    }
                });
    }

    @Override
    protected void onSearch() {
        super.onSearch();
        if (adapter2 != null){
            adapter2.clearItems();
        }
        totalAmount = BigDecimal.ZERO;
        pageNo = 1;
        queryOrders();
    }

    @Override
    protected void showHelp() {
        super.showHelp();
        if (selectedCount > 0) {
            if (completed) {
                // After confirmation, each ticked row is removed through the iterator so the loop
                // stays valid. Its amount leaves the total, and its upload record is reported with
                // the removal flag set.
                DialogUtils.showMessageDialog(this,"是否确认删除?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (Iterator<Map<String, String>> iter = adapter2.getItems().listIterator(); iter.hasNext(); ) {
                            Map<String, String> item = iter.next();
                            if (AppUtil.isTrue(item.get("isclk"))) {
                                totalAmount = totalAmount.subtract(AppUtil.toBigDecimal(item.get("金额")));
                                uploader.reportOrderResult("", item.get("单据ID"), true, "", "");
                                iter.remove();
                            }
                        }
                        selectedCount = 0;
                        updateTotalAmount();
                        setSelectionMode(false);
                    }
                });
            } else {
                // isDD lists skip the submit-type dialog and keep the submitType from any earlier
                // batch. setSelectionMode(true) has already set syncIndex to 0.
                if (fromDD){
                    batchSyncer.setMode(3);
                    successCount = 0;
                    syncNext();
                }else {
                    DialogUtils.showSingleChoiceDialog(this, "提交类型", new String[]{"草稿","过账单"}, true, new DialogUtils.ChoiceCallback() {
                        @Override
                        public void onChoice(String choiceText, int which) {
                            // A negative choice means the dialog closed without a pick, and
                            // nothing is uploaded.
                            if (which >= 0) {
                                submitType = which;
                                syncIndex = 0;
                                successCount = 0;
                                failCount = 0;
                                batchSyncer.setMode(3);
                                syncNext();
                            }
                        }
                    });
                }

            }
        } else {
            if (permissions != null){
                // Creating order types 5 or 6 needs the per-type permission plus "dd". Other types
                // need the per-type permission plus "yw" and use the list's orderTypeId, not the
                // looked-up type.
                String string = getIntent().getExtras().getString("ordertypename","");
                int type = AppUtil.toInt(StringUtils.getOrderTypeMap().get(string));
                if (type == 5 || type == 6){
                    if (AppUtil.isTrue(permissions.get(StringUtils.getPermissionKeys().get(string))) && AppUtil.isTrue(permissions.get("dd"))){
                        PermissionManager.startOrderAdd(this, type, getIntent().getStringExtra("ordertypename"), null);
                    }else {
                        DialogUtils.showToastRes(this, R.string.author_forbidden);
                    }
                }else {
                    if (AppUtil.isTrue(permissions.get(StringUtils.getPermissionKeys().get(string))) && AppUtil.isTrue(permissions.get("yw"))){
                        PermissionManager.startOrderAdd(this, orderTypeId, getIntent().getStringExtra("ordertypename"), null);
                    }else {
                        DialogUtils.showToastRes(this, R.string.author_forbidden);
                    }
                }

            }else {
                DialogUtils.showToast(this,"请退出界面重进获取系统权限设置");
            }
        }
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();
        // The date and status filter panel opens below the title.
        filterPanel.show(titleView);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> newValue, String[] itemsName, boolean empty) {
        super.onDataLoaded(newValue, itemsName, empty);
        // Except for type 950, rows are kept only if the user may see them: drafts need 业务草稿 and
        // posted rows need 经营历程. On inspector intents, 业务草稿 alone admits every row.
        if (!empty){
            if (orderTypeId != 950){
                Iterator<Map<String, String>> iterator = newValue.listIterator();
                boolean isInspector = this.getIntent().getBooleanExtra("inspector",false);
                while (iterator.hasNext()){
                    Map<String, String   > next = iterator.next();
                    if ((next.get("单据状态").contains("草稿") && canDraft)
                            ||(next.get("单据状态").contains("已过账") && canViewProcess)
                            || isInspector && canDraft){

                    }else {
                        iterator.remove();
                    }
                }
            }

            // Normal paging appends rows and moves pageNo on only after a non-empty load. Only
            // rows that add() accepts are summed, so a duplicate is not counted twice.
            if (!adapter2.isUnique()) {
                pageNo++;
                for (Map<String, String> obj : newValue) {
                    if (adapter2.add(obj)) {
                        totalAmount = totalAmount.add(AppUtil.toBigDecimal(obj.get("金额")));
                    }
                }
            } else {
                // In unique mode rows are matched by 单据ID. Each row prependUnique returns has its
                // amount subtracted, and every row in newValue is then added, so a row that is
                // refetched is not counted twice.
                adapter2.setUniqueKey("单据ID");
                for (Map<String, String> obj : adapter2.prependUnique(newValue)) {
                    totalAmount = totalAmount.subtract(AppUtil.toBigDecimal(obj.get("金额")));
                }
                for (Map<String, String> obj : newValue) {
                    totalAmount = totalAmount.add(AppUtil.toBigDecimal(obj.get("金额")));
                }
            }
        }
        //滚动列表：不是唯一项
        adapter2.setUnique(false);
        if (!fromDD) {
            updateTotalAmount();
        }
    }


    @Override
    public void onStringsLoaded(String[] strings) {
        // Column titles from the provider are handed to the adapter, which uses them for sorting.
        adapter2.setColumnTitles(strings);
    }
}
