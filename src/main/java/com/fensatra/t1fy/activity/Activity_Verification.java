/*
 * Runs the goods-inspection screen for one order: the order's rows are shown with their ordered
 * and inspected counts, scanned or picked goods are merged into those rows, and the user then
 * submits the result. Data arrives in the `extras` bundle, taken from `StringUtils.pendingBundle`
 * or the intent, and is enriched by the order-header query answered in `onDataLoaded`. The toolbar
 * action in `showHelp` picks the inspection type, copies the rows and runs them through
 * `checkZeroQuantity` and `submitVerification`, which post them to `Bill2.api`. A JSON reply with
 * a positive BillID either returns to the inspection list or, for type 2, starts posting through
 * `OrderSubmitPresenter`, whose outcome arrives in `onSubmitFinished`.
 */
package com.fensatra.t1fy.activity;

import app.adapter.VerificationAdapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.order2.InspectionListFragment;
import app.order.OrderData;

import pricing.DataCallback;
import pricing.PrintCallback;

import app.order3.AppUtil;
import app.order3.BatchItemHandler;
import app.order3.BluetoothPrinter;
import app.order3.DialogUtils;
import app.order3.OrderSubmitPresenter;
import app.order3.ParcelableList;
import app.order3.ParcelableMap;
import app.order3.PermissionManager;
import app.order3.PrefsUtil;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Verification extends BaseActivity implements
        View.OnClickListener, OrderSubmitPresenter.OrderListener {
    /**
     * Created in `loadOrderData` with type 1; `onScanResult` feeds it query arguments and its
     * `onItemsLoaded` merges the results into the adapter.
     */
    private BatchItemHandler listLoader;
    /**
     * The three ids are parsed from `extras` in `loadOrderData`; `storeId` is parsed again after
     * the order header loads.
     */
    private int orderId;
    private int storeId;
    private int partnerId;

    private TextView totalNumView, yanhuoNumView;
    private VerificationAdapter goodsAdapter;
    private OrderSubmitPresenter submitter;

    // 0验货通过  1验货不通过  2验货通过并过账
    private int inspectionType = 0;
    /**
     * `onActivityResult` compares `requestCode` against these two codes to react to the result of
     * a Bluetooth request: code 65 re-clicks print, and code 123 prints directly.
     */
    private static final int requestBlueToot = 65;
    private static final int requestBlueToot2 = 123;
    private BluetoothPrinter billRequest = BluetoothPrinter.getInstance();
    private int orderTypeId;

    /**
     * -1 when the matching preference is off; otherwise the stored value, clamped to at least 0.
     * `submitVerification` treats 1 as "allow and adopt the difference" (type 2 only) and 0 as
     * "reject"; -1 or any other value skips the check.
     */
    private int moreCtrl = -1;
    private int lessCtrl = -1;

    private PopupWindow popupWindow;
    /**
     * A shared, mutable bundle: many methods write keys into it, and `submitVerification` posts it
     * as the request body, so keys set earlier travel with every submit.
     */
    private Bundle extras;

    /**
     * Merges the maps from three `PermissionManager` loads; later loads overwrite duplicate keys.
     * `submitVerification` reads it, so checks see only the keys that have arrived by then.
     */
    private Map<String, Boolean> configMap = new HashMap<>();

    /**
     * Needs `goodsAdapter`, so it must run after `initViews`.
     */
    private void loadOrderData() {
        ParcelableList myExtra = extras.getParcelable("orders");
        if (myExtra != null && myExtra.getItems() != null) {
            goodsAdapter.setItems(myExtra.getItems());
            refreshTotals();
            goodsAdapter.notifyDataSetChanged();

        }

        storeId = AppUtil.toInt(extras.getString("库存1ID"));
        partnerId = AppUtil.toInt(extras.getString("往来单位ID"));
        orderId = AppUtil.toInt(extras.getString("单据ID"));

        // The handler removes each loaded item that `mergeItem` absorbs, so only goods absent from
        // the order reach `showUnmatchedGoods`.
        listLoader = new BatchItemHandler(this, 1) {

            @Override
            public void onItemsLoaded(List<Map<String, String>> itemList, int type) {
                if (!StringUtils.isEmpty(itemList)) {
                    Iterator<Map<String, String>> iterator = itemList.iterator();
                    while (iterator.hasNext()) {
                        Map<String, String> item = iterator.next();

                        if (goodsAdapter.mergeItem(item)) {
                            iterator.remove();
                        }
                    }
                    showUnmatchedGoods(itemList
                            .iterator());
                }
            }
        };
        // Scanned goods default to a quantity of 1.
        listLoader.setDefaultQuantity("1");

    }

    /**
     * 打印
     */
    private void printBill() {
        // Prints the adapter's current rows, including inspected counts, by placing them in
        // `extras` under `list1`.
        ParcelableList bill = new ParcelableList<>();
        bill.setItems(goodsAdapter.getItems());

        extras.putParcelable("list1", bill);
        extras.putString("orderid", extras.getString("单据ID"));
        extras.putBoolean("isYh", true);

        // `累计应收` is the formatted `此前应收/付` value.
        extras.putString("累计应收", AppUtil.formatAmount((Object) extras
                .getString("此前应收/付")));
        billRequest.printOrder(this, extras, true, 0,
                new PrintCallback() {

                    @Override
                    public void onPrintResult(String message, Exception ex) {
                        DialogUtils
                                .showToast(Activity_Verification.this, message);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                            }
                        });

                        // Only an `IOException` leads to `BluetoothMain`; other failures just show
                        // the toast.
                        if (ex instanceof IOException) {
                            Intent intent2 = new Intent(
                                    Activity_Verification.this, BluetoothMain.class);
                            extras.putBoolean("isYh", true);

                            // BluetoothMain is handed the bill through the static pendingBundle,
                            // the same way this screen receives its data.
                            StringUtils.pendingBundle = extras;

                            startActivityForResult(intent2, 0);
                        }

                    }
                });

    }

    private void initViews() {
        findViewOrThrow(R.id.scan).setOnClickListener(this);
        findViewOrThrow(R.id.print).setOnClickListener(this);

        totalNumView = (TextView) findViewOrThrow(R.id.totalnum);
        yanhuoNumView = (TextView) findViewOrThrow(R.id.yanhuonum);
        RecyclerView listView = (RecyclerView) findViewOrThrow(R.id.listView);
        goodsAdapter = new VerificationAdapter(this);
        // The adapter gets the same layout manager as the list, so it can work with the list's row
        // positions.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);

        goodsAdapter.setLayoutManager(linearLayoutManager);

        listView.setLayoutManager(linearLayoutManager);
        listView.setAdapter(goodsAdapter);


        // Each control value is read only when its checkbox preference is on, and negatives are
        // raised to 0.
        SharedPreferences prefs = PrefsUtil.getUserPrefs(this);

        if (PrefsUtil.getBoolean(PrefsUtil.getUserPrefs(this), "check_box_more_ctrl")) {
            moreCtrl = PrefsUtil.getInt(prefs, "check_box_more_ctrl_value", 0);

            moreCtrl = moreCtrl < 0 ? 0 : moreCtrl;
        }

        if (PrefsUtil.getBoolean(PrefsUtil.getUserPrefs(this), "check_box_less_ctrl")) {
            lessCtrl = PrefsUtil.getInt(prefs, "check_box_less_ctrl_value", 0);

            lessCtrl = lessCtrl >= 0 ? lessCtrl : 0;
        }

        popupWindow = new PopupWindow(this);
    }

    /**
     * An empty filter falls back to this order's `单据编号`, so the list opens on the current order.
     */
    private void openOrderList(String filter) {
        if (StringUtils.isEmpty((Object) filter)) {
            filter = extras.getString("单据编号", "");
        }

        dismissLoadingLater(true);

        Intent intent2 = new Intent(this, BaseFragmentActivity.class);

        // A new local bundle that shadows the `extras` field, so the order data is not passed to
        // the list screen.
        Bundle extras = new Bundle();
        extras.putString("startdate", "");
        extras.putString("enddate", StringUtils.DATE_FORMAT.format(new Date()));
        extras.putString("ordertypename", "销售单");
        extras.putInt("ordertypeid", 1);

        extras.putString("orderno", "");
        extras.putInt("staffid", 0);
        extras.putInt("partnerid", 0);
        extras.putInt("stockid", 0);
        extras.putString("additional", "");
        extras.putString("notes", "");

        extras.putString("filter", filter);

        extras.putString("title", "销售验货单列表");
        extras.putBoolean("inspector", true);

        // Maps type 0 to 1 and type 1 to 2; type 2 gives 3, which exceeds 2 and falls back to 1.
        extras.putInt("inspectorState", inspectionType + 1 <= 2 ? inspectionType + 1 : 1);

        intent2.putExtra("className", InspectionListFragment.class.getCanonicalName());
        intent2.putExtras(extras);
        startActivity(intent2);

        // 弹出当前
        finish();
    }

    private void loadVipCard() {
        // Runs only for orders whose `会员卡ID` is greater than 0; the id comes from the order header
        // merged in `onDataLoaded`.
        if (AppUtil.toInt(extras.getString("会员卡ID")) <= 0) {
            return;
        }

        List<Object> args = new ArrayList<>();
        args.add(300);
        args.add(extras.getString("会员卡"));
        args.add("");
        args.add("");
        args.add(BaseApplication.getCurrentDate());
        args.add(BaseApplication.getLoginUserId());

        request.queryListWithLoading(new DataCallback() {

            @Override
            public void onRequestError(String message, Exception ex) {

            }

            @Override
            public void onDataLoaded(List<Map<String, String>> list,
                                     String[] columns, boolean empty) {
                if (!empty) {
                    Map<String, String> card = list.get(0);

                    AppUtil.toInt(card.get("s_Syb"));

                    try {
                        StringUtils.DATE_FORMAT.parse(
                                card.get("有效日期")).compareTo(
                                StringUtils.DATE_FORMAT.parse(extras
                                        .getString("orderdate")));

                    } catch (ParseException e) {
                    }

                    // On a non-empty reply, the first row's `卡号` and the whole row are stored in
                    // `extras` and sent with a later submit.
                    extras.putString("memcardno", card.get("卡号"));

                    ParcelableMap member = new ParcelableMap<>();
                    member.setMap(card);
                    extras.putParcelable("vipCard", member);
                }
            }
        }, args, false);

    }

    /**
     * Shows one dialog per unmatched item, and each dismiss calls this method again with the same
     * iterator. Totals and the list are refreshed only once the iterator is exhausted, which also
     * covers an empty iterator.
     */
    private void showUnmatchedGoods(final Iterator<Map<String, String>> iterator) {

        if (iterator.hasNext()) {
            final Map<String, String> item = iterator.next();
            DialogUtils.showConfirmDialog(
                    this,
                    StringUtils.join("单据未包含商品'", item.get("名称"), "'单位(",
                            item.get("单位名称"), ')')

                    , null, null, new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showUnmatchedGoods(iterator);
                        }
                    }, false);
        } else {
            refreshTotals();
            goodsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Called once per row and again from each dialog's dismiss callback, so the rows are checked
     * one at a time and submitVerification runs only after the last one. An empty iterator goes
     * straight to submitVerification.
     */
    private void checkZeroQuantity(final Iterator<Map<String, String>> it, final List<Map<String, String>> orderGoods) {
        if (!it.hasNext()) {
            submitVerification(orderGoods);
            return;
        }
        final Map<String, String> item = it.next();

        BigDecimal yhNum = AppUtil.toBigDecimal(item.get("验货数量"));
        final int relationId = AppUtil.toInt(item.get("ListID"));
        // A row from the order (ListID > 0) with an inspected count of 0 asks for confirmation.
        // Confirming negates ListID, for example 12 becomes -12, and `submitVerification` then
        // skips that row. The chain continues on dismiss whether or not the user confirmed.
        if (relationId > 0 && yhNum.doubleValue() == 0) {
            DialogUtils.showConfirmDialog(this, StringUtils.join("商品'",
                    item.get("名称"), "'验货数量为零或空,是否从列表中删除以进行过账"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            item.put("ListID", String.valueOf(AppUtil.toInt(item.get("ListID"))
                                    * -1));
                        }
                    }, null, new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (it.hasNext()) {
                                checkZeroQuantity(it, orderGoods);
                            } else {
                                submitVerification(orderGoods);
                            }
                        }
                    }, true);
        } else if (relationId < 0 && yhNum.doubleValue() > 0) {
            item.put("ListID", String.valueOf(Math.abs(relationId)));

            if (it.hasNext()) {
                checkZeroQuantity(it, orderGoods);
            } else {
                submitVerification(orderGoods);
            }

        } else {
            if (it.hasNext()) {
                checkZeroQuantity(it, orderGoods);
            } else {
                submitVerification(orderGoods);
            }
        }
    }

    private void submitVerification(List<Map<String, String>> inspectionGoods) {

        // Adopting an inspected count in place of the ordered quantity requires the `修改`
        // permission.
        boolean canEdit = AppUtil.isTrue(configMap.get("修改"));

        // Type 1 skips all quantity checks and submits the rows as they are.
        if (inspectionType != 1) {
            for (Map<String, String> inspectionGood : inspectionGoods) {
                BigDecimal inspectionQuantity = AppUtil.toBigDecimal(inspectionGood.get("验货数量"));

                // A positive value means inspected is more than ordered, and a negative value
                // means less. For example, `数量` 5 with `验货数量` 6 gives 1.
                int compare = inspectionQuantity.compareTo(AppUtil
                        .toBigDecimal(inspectionGood.get("数量")));
                int listId = AppUtil.toInt(inspectionGood.get("ListID"));
                boolean pass = false;
                // `pass` can be true only for type 2. For types 0 and 2 with no pass, a differing
                // count is rejected only when the matching control is exactly 0.
                if (inspectionType == 2) {
                    if (compare > 0 && moreCtrl == 1) {
                        pass = true;
                    } else if (compare < 0 && lessCtrl == 1) {
                        pass = true;
                    }
                }

                // For type 2, a single row with ListID 0 aborts the whole submit.
                if (AppUtil.toInt(inspectionGood.get("ListID")) == 0 && inspectionType == 2) {
                    DialogUtils.showAlertDialog(this, "存在非单据列表商品", null);
                    return;
                }

                // Negative ListIDs are rows excluded in `checkZeroQuantity`; they are sent but not
                // checked.
                if (listId < 0) {
                    continue;
                } else if (pass) {
                    if (canEdit) {
                        // Replaces the ordered quantity with the inspected one and recalculates
                        // the row's amounts. This only changes the copied row, not the adapter's
                        // row.
                        inspectionGood.put("数量", AppUtil.formatAmount(inspectionQuantity, StringUtils.AMOUNT_SCALE));
                        StringUtils.calcAmounts(inspectionGood, this);

                    } else {
                        DialogUtils.showAlertDialog(this, "你没有权限修改单据数量", null);
                        return;
                    }

                } else {
                    if (compare > 0 && moreCtrl == 0) {

                        DialogUtils.showAlertDialog(this, "当前设置不允许验货数量大于本单数量", null);
                        return;
                    } else if (compare < 0 && lessCtrl == 0) {
                        DialogUtils.showAlertDialog(this, "当前设置不允许验货数量小于本单数量", null);
                        return;
                    }
                }

            }
        }


        // Compares the submitted rows, whose `数量` may have just been rewritten, with the adapter
        // rows. When the total number differs, paymoney is recomputed as incTaxmoney minus
        // preferential, pointmoney and cardpayvalue; for example, 100 - 5 - 0 - 10 = 85.
        if (AppUtil.isTrue(configMap.get("修改草稿，收（付）款金额自动重新计算(单账户支付有效)")) && extras.getInt("accountid", 0) > 0) {

            Map<String, BigDecimal> needTotal = AppUtil.summarizeOrders(inspectionGoods);

            Map<String, BigDecimal> total = AppUtil.summarizeOrders(goodsAdapter.getItems());
            if (total.get("number").compareTo(needTotal.get("number")) != 0) {
                BigDecimal suppose = needTotal.get("incTaxmoney").
                        subtract(AppUtil.toBigDecimal(extras.get("preferential")))
                        .subtract(AppUtil.toBigDecimal(extras.get("pointmoney"))).subtract(AppUtil.toBigDecimal(extras.get("cardpayvalue")));

                extras.putString("paymoney", AppUtil.formatAmount(suppose));

            }

        }


        // Uses the same mapping as `inspectorState` in `openOrderList`: 0 to 1, 1 to 2, and 2 to
        // 1.
        extras.putInt("inspecation", inspectionType + 1 > 2 ? 1 : inspectionType + 1);

        extras.putInt("orderid", orderId);
        extras.putInt("ordertypeid", orderTypeId);

        ParcelableList list = new ParcelableList<>();
        list.setItems(inspectionGoods);

        extras.putParcelable("list1", list);

        extras.putBoolean("yh", true);

        showLoading(false);

        extras.putInt("type", 1);

        // The URL is built from the base URL, then the UID and PtCode joined by `X`, then ZtName
        // after a slash.
        String url = String.format("%s/Bill2.api?UID=%sX%s/%s",
                BaseApplication.getUrl(), BaseApplication.getUid(),
                BaseApplication.getPtCode(), BaseApplication.getZtName());

        request.post(this, url, extras);

    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                    Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // This Bluetooth branch runs before the null-data check, because an enable result may
        // carry no extras.
        if (requestCode == requestBlueToot) {
            if (resultCode == Activity.RESULT_OK) {
                onClick(findViewOrThrow(R.id.print));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                DialogUtils.showToastRes(this, R.string.bluetoothopenmsg);
            }
        }

        if (data == null || data.getExtras() == null) {
            return;
        }

        clearInputFocus();

        // Result code 9 returns picked goods under `selectgoods`, which are merged the same way as
        // scanned goods.
        if (resultCode == 9) {
            ParcelableList list = data.getParcelableExtra("selectgoods");

            if (list != null && list.getItems() != null) {

                Iterator<Map<String, String>> iterator = list.getItems()
                        .iterator();

                while (iterator.hasNext()) {
                    Map<String, String> item = iterator.next();

                    if (goodsAdapter.mergeItem(item)) {
                        iterator.remove();
                    }
                }

                showUnmatchedGoods(list.getItems().iterator());
            }
        }

        // After this result, printing runs directly instead of repeating the print click.
        if (requestCode == requestBlueToot2) {
            if (resultCode == Activity.RESULT_OK) {

                printBill();
            } else if (resultCode == Activity.RESULT_CANCELED) {

                DialogUtils.showToastRes(this, R.string.bluetoothopenmsg);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only the positive button finishes the screen; dismissing the dialog keeps the edit open.
        DialogUtils.showMessageDialog(this, "单据未提交，是否退出编辑?",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Activity_Verification.this.finish();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        clearInputFocus();

        if (v.getId() == R.id.scan) {
            Intent intent = new Intent(this, GoodsCaptureActivity.class);

            intent.putExtra("storeid", storeId);
            intent.putExtra("partnerid", partnerId);
            intent.putExtra("outorin", 1);
            intent.putExtra("isgoodsadd", true);
            intent.putExtra("issingle", false);
            intent.putExtra("inspecation", true);

            // Hands the current rows to the capture screen through the static `pendingBundle`
            // rather than the intent.
            Bundle passData = new Bundle();
            ParcelableList goodsList = new ParcelableList<>();
            goodsList.setItems(goodsAdapter.getItems());

            passData.putParcelable("goodsList", goodsList);

            StringUtils.pendingBundle = passData;

            startActivityForResult(intent, 0);

        } else if (v.getId() == R.id.print) {
            printBill();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionIcon = R.drawable.editok;

        // A bundle left in the static pendingBundle by the launching screen takes priority over
        // the intent extras. onDestroy clears it so it is not reused by a later screen.
        extras = StringUtils.pendingBundle == null ? getIntent()
                .getExtras() : StringUtils.pendingBundle;

        // `extras` must be set first, because the title, `orderTypeId` and `loadOrderData` all
        // read it.
        title = extras.getString("ordertypename", "") + "验货";
        orderTypeId = extras.getInt("ordertypeid", 1);

        initViews();

        loadOrderData();

        // Query 57 fetches the order header for `orderId`, which `onDataLoaded` merges into
        // `extras`.
        request = PriceProviderFactory.createPriceProvider(this, 3);
        request.query(this, 57, orderTypeId, 0, orderId,
                BaseApplication.getLoginUserId());


        submitter = new OrderSubmitPresenter(this);
        submitter.setListener(this);

        new PermissionManager(this, "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> map) {
                // Prices are shown only with `查看金额权限`; order type 5 also needs `查看成本权限`.
                boolean canDisplay = map.get("查看金额权限");

                if (orderTypeId == 5) {
                    canDisplay = canDisplay && map.get("查看成本权限");
                }

                extras.putBoolean("isshowprice", canDisplay);

                configMap.putAll(map);

            }
        });

        initScanner();

        PermissionManager pm = new PermissionManager(this, "order_type_conf");
        pm.setOrderTypeId(orderTypeId);

        pm.setPermissionListener(new PermissionManager.PermissionListener() {

            @Override
            public void onLoaded(Map<String, Boolean> map) {
                configMap.putAll(map);
            }
        });

        pm = new PermissionManager(this, "systemconfig");
        pm.setOrderTypeId(orderTypeId);
        pm.setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> map) {
                configMap.putAll(map);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static bundle so that no later screen picks up this order's data.
        StringUtils.pendingBundle = null;
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_verification);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Updates both total labels and returns the sign of the total number minus the inspected
     * total: 0 when they match, and negative when more was inspected.
     */
    public int refreshTotals() {
        Map<String, BigDecimal> total = AppUtil.summarizeOrders(goodsAdapter.getItems());
        totalNumView
                .setText(String.format("商品总数:%s", AppUtil.formatAmount(total.get("number"),
                        StringUtils.AMOUNT_SCALE)));
        yanhuoNumView.setText(String.format(
                "验货总数:%s", AppUtil.formatAmount(total.get("yanhuonum"), StringUtils.AMOUNT_SCALE)));

        return total.get("number").compareTo(total.get("yanhuonum"));
    }

    @Override
    protected void showHelp() {
        super.showHelp();
        clearInputFocus();

        final String title = "选择类型";

        // The choice index becomes `inspectionType`: 0 for `验货通过`, 1 for `验货不通过`, and 2 for
        // `验货通过并过账`.
        DialogUtils.showSingleChoiceDialog(this, title, new String[]{"验货通过", "验货不通过", "验货通过并过账"}, true, new DialogUtils.ChoiceCallback() {

            @Override
            public void onChoice(String title, int which) {
                if (which >= 0) {

                    inspectionType = which;
                    // Each row is copied into a new map, so negating ListID or rewriting `数量`
                    // during the checks leaves the adapter rows unchanged if a submit is aborted.
                    List<Map<String, String>> list = new ArrayList<>(goodsAdapter.getItemCount());
                    for (Map<String, String> goodsItem : goodsAdapter.getItems()) {
                        list.add(new HashMap<>(goodsItem));
                    }

                    if (which == 2) {

                        // Only type 2 (pass and post) first asks about rows whose inspected count
                        // is zero.
                        checkZeroQuantity(list.iterator(), list);
                    } else {

                        submitVerification(list);
                    }


                }
            }

        });
    }

    @Override
    public void onItemsChanged(int itemType, List<Map<String, String>> sourceItemList, List<Map<String, String>> itemList) {

    }

    @Override
    protected void onScanResult(String s) {
        super.onScanResult(s);
        // Query 80 looks up the scanned code for this partner and store, with `outorin` taken from
        // the intent (default 1).
        List<Object> args = new ArrayList<>();
        args.add(80);
        args.add(s);
        args.add(partnerId);
        args.add(storeId);
        args.add(1);
        args.add(1);
        args.add(BaseApplication.getLoginUserId());
        args.add(getIntent().getIntExtra("outorin", 1));

        listLoader.loadItems(args, false);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> list, String[] columns,
                             boolean empty) {

        super.onDataLoaded(list, columns, empty);

        if (!empty) {
            Map<String, String> orderData = list.get(0);

            Bundle orderExtras = new Bundle();

            // Each header field is written into `extras` and into a separate bundle. `OrderData`
            // converts that bundle, and its output is layered on top of the raw fields.
            for (Map.Entry<String, String> entry : orderData.entrySet()) {
                orderExtras.putString(entry.getKey(), entry.getValue());
                extras.putString(entry.getKey(), entry.getValue());
            }

            Bundle processedData = OrderData.FACTORY.fromBundle(orderExtras).toBundle();

            extras.putAll(processedData);

            // `storeId` is refreshed from the loaded header, and the card lookup runs afterwards
            // because it reads the header's card fields.
            storeId = AppUtil.toInt(extras.get("库存1ID"));

            loadVipCard();
        }
    }

    @Override
    public void onJsonLoaded(JSONObject json) {

        try {
            // A positive BillID means the inspection was saved; any other reply shows `Result`, or
            // `错误` if `Result` is missing.
            if (json.has("BillID") && json.getInt("BillID") > 0) {
                dismissLoading();

                if (inspectionType != 2) {
                    DialogUtils.showToast(this, "提交成功");

                    openOrderList("");
                } else {
                    showLoadingDialog();
                    DialogUtils.showToast(this, "提交成功,开始执行单据过账");

                    // For type 2, the order is then posted in edit mode 4. `yh` is removed and
                    // `submit` is set so that the presenter treats `extras` as a normal submit
                    // rather than an inspection.
                    submitter.setEditMode(true);
                    submitter.setMode(4);
                    extras.remove("yh");
                    extras.putBoolean("submit", true);

                    submitter.loadOrder(extras);
                }
            } else {
                dismissLoadingLater(true);

                DialogUtils.showToast(this, json.has("Result") ? json.getString("Result") : json.getString("错误"));
            }
        } catch (JSONException e) {
            // Rethrows the `JSONException` unchecked, so a malformed reply fails loudly instead of
            // being swallowed.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onSubmitFinished(boolean success, String message, int typeId, String orderNumber, boolean exceedLimit, String errorCode) {
        // A successful post opens the inspection list filtered by the order number the presenter
        // returned.
        if (success) {
            openOrderList(orderNumber);
        } else {
            dismissLoadingLater(true);

            DialogUtils.showConfirmDialog(this, message, null, null, new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismissLoadingLater(true);
                }
            }, true);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to `T` is erased at runtime, so the checked exception propagates unchanged; the
        // `RuntimeException` return type only lets callers write `throw`.
        throw (T) thrown;
    }
}
