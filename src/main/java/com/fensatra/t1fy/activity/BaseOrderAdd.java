/*
 * An Android activity for entering or editing one order across tabs. Tab 0 holds a
 * BillOrderFragment with the order header and member card, and each later tab holds an
 * OrderGoodsFragment with a goods list. The orderData Bundle is the shared state: it is seeded
 * from saved state, StringUtils.pendingBundle or the intent, and prepareOrderData copies the
 * fragment contents into it before a submit or print. Submitting goes through
 * OrderSubmitPresenter, whose onSubmitFinished callback may print through BluetoothPrinter and
 * then open the matching list screen. Three PermissionManagers fill one shared permissions map
 * that printing and navigation consult, and a per-user crash cache file can be restored when
 * editing.
 */
package com.fensatra.t1fy.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.fensatra.resources.R;

import app.order.DataResult;
import app.order.OrderDatabase;

import app.order2.BillListFragment;
import app.order2.BillOrderFragment;
import app.order2.OrderGoodsFragment;
import app.order2.OrderListFragment;
import app.order2.OrderListFragment2;

import app.order3.AppUtil;
import app.order3.BluetoothPrinter;
import app.order3.DialogUtils;
import app.order3.OrderSubmitPresenter;
import app.order3.ParcelableList;
import app.order3.ParcelableMap;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;

import kotlin.jvm.functions.Function1;

import pricing.DataCallback;
import pricing.PrintCallback;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BaseOrderAdd extends BaseTabActivity implements OrderSubmitPresenter.OrderListener {
    /**
     * Tab fragments keyed by tab index. Each loop from 1 to size()-1 assumes the keys are
     * contiguous from 0, with tab 0 the BillOrderFragment and the rest OrderGoodsFragments.
     */
    private SparseArray<Fragment> fragments;
    /**
     * Order fields shared with the fragments, the presenter and the printer; restoreFromBundle
     * replaces it with a new Bundle.
     */
    private Bundle orderData;
    /**
     * Merged results of the three permission loaders, read by key in printOrder and
     * onSubmitFinished; onRestoreInstanceState can replace the map instance.
     */
    protected Map<String, Boolean> permissions = new HashMap<String, Boolean>();
    private int orderType;
    /**
     * Crash-recovery file for this user and order type; it is deleted on a confirmed exit, after a
     * successful submit, when the user declines recovery, and when the list screen is opened.
     */
    private File cacheFile;
    private BluetoothPrinter printManager = BluetoothPrinter.getInstance();
    /**
     * True while no showMessageOnce dialog is open; it blocks a second price-reset prompt until
     * the first one is dismissed.
     */
    private boolean dialogShowing = true;
    private OrderSubmitPresenter presenter;
    private boolean offlineMode;
    /**
     * Created only when the order was opened with "offline" set, and used only in that mode.
     */
    private OrderDatabase offlineSyncer;
    /**
     * Gate for calcChangeAmount; the systemconfig permissions can switch it off for new or draft
     * orders that carry "orders".
     */
    private boolean autoCalcPayment = true;
    private boolean printAfterSave = false;

    /**
     * The presenter answers through onSubmitFinished on this activity, which registered itself as
     * listener in onCreate.
     */
    private void submitOrder() {
        presenter.loadOrder(orderData);
    }

    /**
     * Only the confirm button has a handler. Confirming deletes the crash file and clears
     * pendingBundle, so the next activity that reads it does not pick up this abandoned order.
     */
    private void confirmExit() {
        DialogUtils.showMessageDialog(this, "单据尚未提交，是否确认退出?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                StringUtils.pendingBundle = null;
                finish();
            }
        });
    }

    /**
     * Fills in defaults and copies fragment state into orderData; printOrder and submitOrder both
     * read the result.
     */
    private void prepareOrderData() {
        // Ids that read as 0 are stored as -1, so the store, out-stock and audit ids are either
        // real or -1.
        if (AppUtil.toInt(orderData.get("storeid")) == 0) {
            orderData.putInt("storeid", -1);
        }
        if (AppUtil.toInt(orderData.get("outstockid")) == 0) {
            orderData.putInt("outstockid", -1);
        }
        if (AppUtil.toInt(orderData.get("auditid")) == 0) {
            orderData.putInt("auditid", -1);
        }
        // A UUID is created only once per order, so resubmitting the same orderData keeps the same
        // UUID.
        if (orderData.getString("UUID", "").isEmpty()) {
            orderData.putString("UUID", UUID.randomUUID().toString());
        }
        // Each goods tab i is stored as "list"+i (tab 1 becomes "list1", tab 2 becomes "list2"),
        // wrapped in ParcelableList so the Bundle can carry it.
        for (int i = 1; i < fragments.size(); i++) {
            ParcelableList<Map<String, String>> list = new ParcelableList<>();
            list.setItems(((OrderGoodsFragment) fragments.get(i)).getGoodsList());
            orderData.putParcelable("list" + i, list);
        }
        // Header-only values from tab 0, the member card and the order date, go in after the goods
        // lists.
        ParcelableMap<String, String> vipCard = new ParcelableMap<>();
        vipCard.setMap(((BillOrderFragment) (fragments.get(0))).getVipCard());
        orderData.putParcelable("vipCard", vipCard);
        orderData.putSerializable("orderdatetime", ((BillOrderFragment) (fragments.get(0))).getOrderDate());
    }

    // The request code is the print action plus 10 when the list is shown afterwards, minus 10 otherwise
    private void printOrder(final int printAction, final boolean finishAfter) {
        // Action 65 and action 66 each need their own print permission; for order type 950 both
        // check the same key. A refused 65 leaves the screen open unless finishAfter is set, while
        // a refused 66 always returns to the list.
        if (printAction == 65 && !AppUtil.isTrue(permissions.get(orderType == 950 ? "移动端盘点采集单打印" : "打印未过账"))) {
            DialogUtils.showAlertDialog(this, "您尚未被授权执行该功能！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finishAfter) {
                        goBackToList();
                    }
                }
            });
        } else if (printAction == 66 && !AppUtil.isTrue(permissions.get(orderType == 950 ? "移动端盘点采集单打印" : "打印已过账"))) {
            DialogUtils.showAlertDialog(this, "提交成功,但是你没有打印权限！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goBackToList();
                }
            });
        } else {
            // If the bundle cannot be prepared, printing stops with a toast and no navigation
            // happens.
            try {
                StringUtils.prepareBundle(orderData);
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showToast(BaseOrderAdd.this, e.getMessage());
                return;
            }
            // A copy, so the print-only keys added below stay out of this.orderData, which the
            // later submit uses.
            final Bundle orderData = new Bundle(this.orderData);
            // Price visibility on the slip follows the first goods tab.
            boolean isShowPrice = ((OrderGoodsFragment) fragments.get(1)).isPriceVisible();
            // For every action but 66, the printed running receivable is taken from "alreadypay";
            // onSubmitFinished writes its own figure into tab 0's bundle.
            if (printAction != 66)
                orderData.putString("累计应收", AppUtil.formatAmount((Object) orderData.getString("alreadypay")));

            // Member card lines are printed only for order types 1 and 4 with a non-empty card.
            // Action 65 prints the card's stored balance, and other actions print the order's
            // balance field.
            if (orderType == 1 || orderType == 4) {
                Map<String, String> vipCard = ((BillOrderFragment) fragments.get(0)).getVipCard();
                if (!vipCard.isEmpty()) {
                    orderData.putString("会员卡余额", printAction == 65 ? AppUtil.formatAmount(AppUtil.toBigDecimal((Object) vipCard.get("储值余额"))) : AppUtil.formatAmount(AppUtil.toBigDecimal(orderData.get("余额"))));
                    orderData.putString("会员卡", vipCard.get("卡类型"));
                    orderData.putString("会员卡名称", vipCard.get("会员卡名称"));
                }
            }

            orderData.putBoolean("isshowprice", isShowPrice);
            // The count comes from this.orderData, not the copy. For example, a limit of 3 with 1
            // print so far gives times 2, so printLimit is true. Once the count reaches 3,
            // printLimit is true only when the limit permission is off.
            int totalPrintTimes = AppUtil.toInt(this.orderData.get("打印次数"));
            int restrictPrintTime = AppUtil.toInt(PermissionManager.getConfigPasswords().get("启用打印次数限制"));
            int times = restrictPrintTime - totalPrintTimes;
            // Reprinting is allowed with the repeat-print permission, or when the order has never
            // been printed.
            orderData.putBoolean("reprint", AppUtil.isTrue(permissions.get("单据重复打印")) || totalPrintTimes == 0);
            orderData.putBoolean("printLimit", !AppUtil.isTrue(permissions.get("启用打印次数限制")) || times > 0);
            // The request code passed here is also used if Bluetooth setup has to be started, so
            // onActivityResult can recover the action and finishAfter from it.
            printManager.printOrder(this, orderData, !finishAfter, finishAfter ? printAction + 10 : printAction - 10, new PrintCallback() {
                @Override
                public void onPrintResult(String reason, Exception ex) {
                    DialogUtils.showToast(BaseOrderAdd.this, reason);
                    // The loading dismissal is posted to the UI thread, while the toast above is
                    // shown directly from the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingLater(true);
                        }
                    });
                    // An IOException sends the user to BluetoothMain with the prepared copy left
                    // in pendingBundle; onActivityResult then retries or reports. Other outcomes
                    // return to the list only when finishAfter is set.
                    if (ex instanceof IOException) {
                        Intent intent = new Intent(BaseOrderAdd.this, BluetoothMain.class);
                        StringUtils.pendingBundle = orderData;
                        startActivityForResult(intent, finishAfter ? printAction + 10 : printAction - 10);
                    } else if (finishAfter) {
                        goBackToList();
                    }
                }
            });
        }
    }

    /**
     * Shows at most one confirm dialog at a time, and doAction runs only on confirm. A call made
     * while a dialog is open is dropped, not queued.
     */
    private void showMessageOnce(String message, final Runnable doAction) {
        if (dialogShowing) {
            dialogShowing = false;
            DialogUtils.showConfirmDialog(this, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doAction.run();
                }
            }, null, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogShowing = true;
                }
            }, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 6) {
            boolean printSuccess = (data != null && data.getBooleanExtra("Ok", false));
            // Codes 75 and 76 give 10 and 11 here, so true means the list should follow; 55 and 56
            // give -10 and -9, so false.
            boolean printAction = (requestCode - 65) >= 10;
            if (printAction) {
                if (!printSuccess) {
                    // Both dialog buttons return to the list; the message only tells the user to
                    // reprint from the order details.
                    DialogUtils.showConfirmDialog(this, "提交成功,但打印失败，请在单据详情里重试打印！", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goBackToList();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goBackToList();
                        }
                    }, false);
                } else {
                    goBackToList();
                }
            } else {
                if (!printSuccess) {
                    DialogUtils.showToast(BaseOrderAdd.this, "打印失败,请检查蓝牙相关设置!");
                }
            }
        } else if (Math.abs(requestCode - 66) == 10 || Math.abs(requestCode - 65) == 10) {
            // Only 55, 56, 75 and 76 reach here. For example, 76 gives true and retries
            // printOrder(66, true), while 55 gives false and retries printOrder(65, false).
            final boolean printAction = (requestCode - 65) >= 10;
            if (resultCode == Activity.RESULT_OK) {
                printOrder(printAction ? requestCode - 10 : requestCode + 10, printAction);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // After a submit, a refused Bluetooth setup closes the activity without printing.
                // Before a submit it only shows a toast and the order stays open.
                if (printAction) {
                    DialogUtils.showToast(BaseOrderAdd.this, "打开蓝牙失败,请在单据详情里重试打印！");
                    StringUtils.pendingBundle = null;
                    finish();
                } else {
                    DialogUtils.showToastRes(BaseOrderAdd.this, R.string.bluetoothopenmsg);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes through confirmExit, so unsaved work is not lost silently.
        confirmExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty saved state is tried first; when it has no "saved" bundle, orderData stays
        // null and falls through to the next source.
        if (savedInstanceState != null && !savedInstanceState.isEmpty())
            orderData = savedInstanceState.getBundle("saved");
        if (orderData == null) {
            // After saved state, pendingBundle takes precedence over the intent extras, and an
            // empty Bundle is used when neither exists.
            orderData = StringUtils.pendingBundle == null ? getIntent().getExtras() : StringUtils.pendingBundle;
            orderData = orderData == null ? new Bundle() : orderData;
        }
        initialTab = 0;
        actionVisible = true;
        actionIcon = R.drawable.editok;
        actionButtonVisible = false;
        // With no "ordertypeid", the order type defaults to 1, and the type decides the tab titles
        // below.
        orderType = orderData.getInt("ordertypeid", 1);
        if (orderType == 14) {
            tabTitles = getResources().getStringArray(R.array.orders_exchange);
        } else if (orderType == 101) {
            tabTitles = getResources().getStringArray(R.array.orders_skd);
        } else {
            tabTitles = getResources().getStringArray(R.array.orders_add);
        }
        if (orderData.getBoolean("isedit", false)) {
            title = orderData.getString("ordertypename") + "编辑";
        } else {
            title = orderData.getString("ordertypename") + "录入";
        }

        // An existing array is kept, for example one already created by setFragment.
        if (fragments == null)
            fragments = new SparseArray<Fragment>(tabTitles.length);
        presenter = new OrderSubmitPresenter(this);
        presenter.setListener(this);
        offlineMode = orderData.getBoolean("offline", false);
        if (offlineMode) {
            offlineSyncer = new OrderDatabase(this, BaseApplication.getFile());
        }

        // Three loaders for different permission groups each merge into the same map, so a key
        // loaded later overwrites an earlier one. Nothing here orders their completion.
        PermissionManager orderPerm = new PermissionManager(this, "order_type_conf");
        orderPerm.setOrderTypeId(orderType);
        orderPerm.setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> permissions) {
                BaseOrderAdd.this.permissions.putAll(permissions);
            }
        });
        orderPerm = new PermissionManager(this, "ordergoods");
        orderPerm.setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> permissions) {
                BaseOrderAdd.this.permissions.putAll(permissions);
            }
        });

        orderPerm = new PermissionManager(this, "systemconfig");
        orderPerm.setOrderTypeId(orderType);
        orderPerm.setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> permissions) {
                BaseOrderAdd.this.permissions.putAll(permissions);
                // Automatic payment recalculation follows the systemconfig setting only for orders
                // carrying "orders" that are new or whose status string contains the draft marker.
                if (BaseOrderAdd.this.orderData.containsKey("orders") && (!BaseOrderAdd.this.orderData.getBoolean("isedit", false) || BaseOrderAdd.this.orderData.getString("单据状态", "").contains("草稿"))) {
                    BaseOrderAdd.this.autoCalcPayment =
                            permissions.get("修改草稿，收（付）款金额自动重新计算(单账户支付有效)").booleanValue();
                }
            }
        });
        // One cache file per account name, user name and order type, so a different order type or
        // user never sees this crash data.
        cacheFile = new File(getFilesDir(), BaseApplication.getZtName() + BaseApplication.getUserName() + orderType + "crashBundle");
        // Recovery is offered only when editing and only if the file loads; declining deletes the
        // file.
        if (cacheFile.exists() && orderData.getBoolean("isedit")) {
            final Bundle crashBundle = StringUtils.loadBundle(cacheFile);
            if (crashBundle != null) {
                DialogUtils.showConfirmDialog(this, "是否恢复上次崩溃数据?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restoreFromBundle(crashBundle);
                        // Tells the presenter that the recovered data is now loaded.
                        presenter.setDraftLoaded(true);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cacheFile.delete();
                    }
                }, false);
            }
        }

        // Scanned barcodes come back through onScanResult.
        initScanner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps a pending bundle from leaking into the next activity that reads it.
        StringUtils.pendingBundle = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);

        // Replaces the map instance; the permission listeners write through
        // BaseOrderAdd.this.permissions, so later results land in the restored map.
        Serializable permissionsSer = bundle.getSerializable("permiss");
        if (permissionsSer != null && permissionsSer instanceof HashMap) {
            permissions = (HashMap<String, Boolean>) permissionsSer;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The cast holds because the field starts as a HashMap and is only replaced by a HashMap
        // on restore.
        outState.putSerializable("permiss", (HashMap<String, Boolean>) permissions);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        clearInputFocus();
        if (!isLoadingShown()) {
            if (position == 0) {
                calcChangeAmount();
            }
        }
    }

    /**
     * An order without a positive id simply closes. Otherwise the list screen opens filtered to
     * this order number, with offline set from the presenter's local-save flag. The list fragment
     * and title depend on whether the type is 950, a non-platform type, or a platform type.
     */
    public void goBackToList() {
        if (orderData.getInt("orderid", 0) <= 0) {
            finish();
        } else {
            StringUtils.pendingBundle = null;
            Intent intent = new Intent(this, BaseFragmentActivity.class);
            Bundle result = new Bundle();
            result.putString("startdate", "");
            result.putString("enddate", orderData.getString("orderdate", ""));
            result.putString("ordertypename", orderData.getString("ordertypename"));
            result.putInt("ordertypeid", orderType);
            result.putString("orderno", "");
            result.putInt("staffid", 0);
            result.putInt("partnerid", 0);
            result.putInt("stockid", 0);
            result.putString("additional", "");
            result.putString("notes", "");
            result.putString("filter", orderData.getString("orderno", ""));
            result.putBoolean("offline", presenter.isSaveLocal());
            if (orderType == 950) {
                result.putInt("billState", -1);
                result.putString("title", "盘点采集单列表");
                intent.putExtra("className", OrderListFragment2.class.getCanonicalName());
            } else if (!StringUtils.isPlatformOrderType(orderType)) {
                result.putInt("billState", -1);
                result.putInt("auditStatus", 0);
                result.putString("title", StringUtils.concat(new String[]{orderData.getString("ordertypename"), "列表"}));
                intent.putExtra("className", BillListFragment.class.getCanonicalName());
            } else {
                result.putInt("auditStatus", 0);
                result.putBoolean("isDD", true);
                result.putString("title", "订单管理");
                intent.putExtra("className", OrderListFragment.class.getCanonicalName());
            }
            intent.putExtras(result);
            startActivity(intent);
            // The crash file is no longer needed once the order reaches the list screen.
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            finish();
        }
    }

    @Override
    public Fragment createFragment(int index) {
        final Fragment fragment;
        if (fragments.get(index) != null) {
            fragment = fragments.get(index);
        } else {
            if (index == 0) {
                fragment = BillOrderFragment.newInstance(orderData, orderType);
            } else {
                fragment = OrderGoodsFragment.newInstance(orderData, index);
            }
            fragments.put(index, fragment);
        }
        return fragment;
    }

    /**
     * A negative itemId applies the filter to every goods tab, and any other id applies it to that
     * tab alone.
     */
    public void filterFragments(int itemId, Function1<Map<String, String>, Boolean> capture) {
        if (itemId < 0) {
            for (int i = 1; i < fragments.size(); i++) {
                ((OrderGoodsFragment) fragments.get(i)).setDataCapture(capture);
            }
        } else {
            ((OrderGoodsFragment) fragments.get(itemId)).setDataCapture(capture);
        }
    }

    /**
     * Recomputes the amount to pay on the header. It runs only with auto-calculation on, a
     * positive account id, flagpay set (true when absent), and at least one goods tab.
     */
    public void calcChangeAmount() {
        if (autoCalcPayment && orderData.getInt("accountid", 0) > 0 && orderData.getBoolean("flagpay", true) && fragments.size() > 1) {
            // Example: tab 1 totals 100 and tab 2 totals 20; with preferential 5, pointmoney 0 and
            // cardpayvalue 10, the result is 65, which is formatted onto the header. A result of 0
            // or below clears the field.
            BigDecimal corrected = (BigDecimal) ((OrderGoodsFragment) fragments.get(1)).getSystemConfig().get("incTaxmoney");
            if (fragments.get(2) != null)
                corrected = corrected.subtract((BigDecimal) ((OrderGoodsFragment) fragments.get(2)).getSystemConfig().get("incTaxmoney"));
            corrected = corrected.subtract(AppUtil.toBigDecimal(orderData.get("preferential")));
            corrected = corrected.subtract(AppUtil.toBigDecimal(orderData.get("pointmoney")));
            corrected = corrected.subtract(AppUtil.toBigDecimal(orderData.get("cardpayvalue")));
            if (corrected.compareTo(BigDecimal.ZERO) > 0) {
                ((BillOrderFragment) fragments.get(0)).setPaymoney(AppUtil.formatAmount(corrected));
            } else {
                ((BillOrderFragment) fragments.get(0)).setPaymoney("");
            }
        }
    }

    @Override
    public void clearInputFocus() {
        super.clearInputFocus();
        for (int i = 1; i < fragments.size(); i++) {
            if (OrderGoodsFragment.class.isInstance(fragments.get(i))) {
                ((OrderGoodsFragment) fragments.get(i)).clearStockFields();
            }
        }
    }

    @Override
    public void onButtonClick() {
        clearInputFocus();
        prepareOrderData();
        printOrder(65, false);
    }

    /**
     * Recomputes totals only when that tab exists and is a goods tab.
     */
    public void refreshFragment(int fid) {
        if (fragments.get(fid) != null && OrderGoodsFragment.class.isInstance(fragments.get(fid))) {
            ((OrderGoodsFragment) fragments.get(fid)).updateTotals();
        }
    }

    /**
     * Reloads prices on each goods tab, or only tab fid, that has a row with a ListID of 0 or
     * more. A fid of -1 means every goods tab.
     */
    public void checkItems(final int fid) {
        Function1<Map<String, String>, Boolean> capture = new Function1<Map<String, String>, Boolean>() {
            @Override
            public Boolean invoke(Map<String, String> object) {
                return AppUtil.toInt(object.get("ListID")) >= 0;
            }
        };
        if (fid == -1) {
            for (int i = 1; i < fragments.size(); i++) {
                if (hasCheckedItem(i, capture)) {
                    ((OrderGoodsFragment) fragments.get(i)).reloadPrices();
                }
            }
        } else {
            if (hasCheckedItem(fid, capture)) {
                ((OrderGoodsFragment) fragments.get(fid)).reloadPrices();
            }
        }
    }

    /**
     * Offers one price-reset prompt when any targeted tab has rows with a ListID of 0 or more. The
     * break and showMessageOnce both keep it to a single dialog.
     */
    public void confirmPriceReset(final int fid) {
        final Runnable updatePrices = new Runnable() {
            @Override
            public void run() {
                if (fid == -1) {
                    for (int i = 1; i < fragments.size(); i++) {
                        resetItemIds(i);
                    }
                } else {
                    resetItemIds(fid);
                }
            }
        };
        Function1<Map<String, String>, Boolean> capture = new Function1<Map<String, String>, Boolean>() {
            @Override
            public Boolean invoke(Map<String, String> object) {
                return AppUtil.toInt(object.get("ListID")) >= 0;
            }
        };
        if (fid == -1) {
            for (int i = 1; i < fragments.size(); i++) {
                if (hasCheckedItem(i, capture)) {
                    showMessageOnce("基本信息改变，是否重新提价", updatePrices);
                    break;
                }
            }
        } else {
            if (hasCheckedItem(fid, capture)) {
                showMessageOnce("基本信息改变，是否重新提价", updatePrices);
            }
        }
    }

    /**
     * Asks the goods tab to refresh the rows that pass this filter: rows not flagged 赠品, with a
     * ListID of 0 or more, and with no positive 订单单据ID.
     */
    public void resetItemIds(int fid) {
        ((OrderGoodsFragment) fragments.get(fid)).refreshGoodsByFilter(new Function1<Map<String, String>, Boolean>() {
            @Override
            public Boolean invoke(Map<String, String> object) {
                int listId = AppUtil.toInt(object.get("ListID"));
                return !AppUtil.isTrue(object.get("赠品")) && listId >= 0 && AppUtil.toInt(object.get("订单单据ID")) <= 0;
            }
        });
    }

    /**
     * Snapshots the header and goods lists into one Bundle, using the same "vipCard" HashMap and
     * "list"+i ArrayList forms that restoreFromBundle reads back.
     */
    public Bundle updateCursorWidth() {
        Bundle cursorBundle = ((BillOrderFragment) fragments.get(0)).getDataBundle();
        if (!((BillOrderFragment) fragments.get(0)).getVipCard().isEmpty()) {
            cursorBundle.putSerializable("vipCard", (HashMap<String, String>) ((BillOrderFragment) fragments.get(0)).getVipCard());
        }
        for (int i = 1; i < fragments.size(); i++) {
            cursorBundle.putSerializable("list" + i, (ArrayList<Map<String, String>>) ((OrderGoodsFragment) fragments.get(i)).getGoodsList());
        }
        return cursorBundle;
    }

    @Override
    protected void showHelp() {
        super.showHelp();
        if (presenter.isReady()) {
            clearInputFocus();
            prepareOrderData();
            calcChangeAmount();
            submitOrder();
        } else {
            DialogUtils.showToast(this, "单据正在提交处理中...");
        }
    }

    /**
     * Creates the array on first use, so it can run before onCreate sets it up.
     */
    public void setFragment(int order, Fragment fragment) {
        if (fragments == null) {
            fragments = new SparseArray<>();
        }
        fragments.put(order, fragment);
    }

    @Override
    public void onItemsChanged(final int fid, List<Map<String, String>> list, List<Map<String, String>> menuList) {
        ((BillOrderFragment) fragments.get(0)).setOrderid(fid);
        orderData.putBoolean("isedit", true);
        ((OrderGoodsFragment) fragments.get(1)).setList(list, true);
        if (fragments.get(2) != null && menuList != null) {
            ((OrderGoodsFragment) fragments.get(2)).setList(menuList, true);
        }
    }

    /**
     * Handles a change of partner on tab fid. Rows linked to an order (ListID of 0 or more and a
     * positive 订单单据ID) are either kept or removed by field, and the ids are reset. Without such
     * rows it falls back to confirmPriceReset.
     */
    public void modifyItem(final int fid, final String[] fields) {
        final Function1<Map<String, String>, Boolean> capture = new Function1<Map<String, String>, Boolean>() {
            @Override
            public Boolean invoke(Map<String, String> object) {
                return AppUtil.toInt(object.get("ListID")) >= 0
                        && AppUtil.toInt(object.get("订单单据ID")) > 0;
            }
        };

        if (hasCheckedItem(fid, capture)) {
            // For order type 0 the user chooses: both buttons reset ids, but only the second also
            // removes the linked rows. Other types remove the rows at once and show a toast.
            if (orderType == 0) {
                DialogUtils.showConfirmDialog(this, "更改往来单位后继续执行订单?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetItemIds(fid);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OrderGoodsFragment) fragments.get(fid)).removeFiltered(capture, fields);
                        resetItemIds(fid);
                    }
                }, false);
            } else {
                ((OrderGoodsFragment) fragments.get(fid)).removeFiltered(capture, fields);
                resetItemIds(fid);
                DialogUtils.showToast(BaseOrderAdd.this, "往来单位更改，订单的执行情况不会改变！");
            }
        } else {
            confirmPriceReset(fid);
        }
    }

    /**
     * Loads a snapshot, such as crash data, into the fragments after clearing every goods list.
     */
    public void restoreFromBundle(Bundle orderInfo) {
        orderData = orderInfo;
        for (int i = 1; i < fragments.size(); i++) {
            ((OrderGoodsFragment) fragments.get(i)).setList(new ArrayList<Map<String, String>>(), false);
        }
        Object data = orderInfo.get("vipCard");
        // The first setDataBundle call sees flagadd as false. The saved value is put back for the
        // second call and stays in orderInfo afterwards.
        boolean validate = orderInfo.getBoolean("flagadd", false);
        orderInfo.putBoolean("flagadd", false);
        ((BillOrderFragment) fragments.get(0)).setDataBundle(orderInfo);
        if (HashMap.class.isInstance(data)) {
            HashMap<String, String> vipCard = (HashMap<String, String>) data;
            ((BillOrderFragment) fragments.get(0)).setVipCard(vipCard);
        }

        orderInfo.putBoolean("flagadd", validate);
        ((BillOrderFragment) fragments.get(0)).setDataBundle(orderInfo);
        // Only ArrayList values are loaded back into the goods tabs, but every tab still gets the
        // full bundle.
        for (int i = 1; i < fragments.size(); i++) {
            Serializable values = orderInfo.getSerializable("list" + i);
            if (values != null && values instanceof ArrayList) {
                ((OrderGoodsFragment) fragments.get(i)).setList((ArrayList<Map<String, String>>) values, false);
            }
            ((OrderGoodsFragment) fragments.get(i)).setDataBundle(orderInfo);
        }
    }

    @Override
    protected void onScanResult(String barcode) {
        super.onScanResult(barcode);
        if (viewPager.getCurrentItem() != 2 && fragments.get(1) != null) {
            ((OrderGoodsFragment) fragments.get(1)).searchGoods(barcode);
        } else if (viewPager.getCurrentItem() == 2 && fragments.get(2) != null) {
            ((OrderGoodsFragment) fragments.get(2)).searchGoods(barcode);
        }
    }

    @Override
    public void onSubmitFinished(boolean isOk, String message, int orderId, String orderNo, final boolean isDraft, String orderRules) {
        printAfterSave = isDraft;
        if (isOk) {
            // A successful submit makes the crash data obsolete.
            if (cacheFile.exists() && cacheFile.delete()) {
                System.out.println("cache file delete");
            }
            orderData.putString("orderno", orderNo);
            orderData.putInt("orderid", orderId);
            if (isDraft || presenter.isSaveLocal()) {
                DialogUtils.showToast(BaseOrderAdd.this, message);
            } else {
                DialogUtils.showToast(BaseOrderAdd.this, message + ",请到审核中心进行审核");
            }
            // Only offline-opened edits that were sent to the server, not saved locally, are
            // reported back through the syncer with their s_ID.
            if (offlineMode && AppUtil.isTrue(orderData.getBoolean("isedit")) && !presenter.isSaveLocal()) {
                offlineSyncer.reportOrderResult(String.valueOf(orderId), orderData.getString("s_ID"), false, orderNo, orderRules);
            }
            // Platform order types go straight to the list screen, or close when the permission
            // for it is missing. Printing applies only to other types.
            if (StringUtils.isPlatformOrderType(orderType)) {
                if (AppUtil.isTrue(permissions.get("订单查询"))) {
                    goBackToList();
                } else {
                    DialogUtils.showToast(BaseOrderAdd.this, "您尚未被授权执行该功能！");
                    StringUtils.pendingBundle = null;
                    finish();
                }
            } else {
                // Choice 2 prints after saving, with finishAfter true, so the request codes are 75
                // and 76. Type 7 prints at once; other types first load print fields and the
                // running receivable.
                if (presenter.getChoice() == 2) {
                    if (orderType == 7) {
                        printOrder(isDraft ? 66 : 65, true);
                    } else {
                        PriceProviderFactory.createPriceProvider(this, 3).queryMapped(new DataCallback() {
                            @Override
                            public void onRequestError(String reason, Exception ex) {
                                DialogUtils.showToast(BaseOrderAdd.this, "获取打印信息失败,请在单据详情里打印");
                                goBackToList();
                            }

                            @Override
                            public void onDataLoaded(List<Map<String, String>> result, String[] fields, boolean empty) {
                                if (!empty) {
                                    request.query(new DataCallback() {
                                        @Override
                                        public void onRequestError(String reason, Exception ex) {
                                            DialogUtils.showToast(BaseOrderAdd.this, "获取累计应收付信息失败,请在单据详情里打印");
                                            goBackToList();
                                        }

                                        @Override
                                        public void onDataLoaded(List<Map<String, String>> result, String[] fields, boolean empty) {
                                            if (!empty) {
                                                // This local bundle is tab 0's data bundle, not
                                                // this.orderData. The figure is receivable balance
                                                // minus payable balance; for example, 300 minus 120
                                                // is written as 180.
                                                Bundle orderData = ((BillOrderFragment) fragments.get(0)).getDataBundle();
                                                Map<String, String> account = result.get(0);
                                                orderData.putString("累计应收", AppUtil.formatAmount(AppUtil.toBigDecimal((Object) account.get("应收余额"))
                                                        .subtract(AppUtil.toBigDecimal((Object) account.get("应付余额")))));
                                                printOrder(isDraft ? 66 : 65, true);
                                            } else {
                                                goBackToList();
                                            }
                                        }
                                    }, 11, AppUtil.toInt(((BillOrderFragment) fragments.get(0)).getDataBundle().get("partnerid")), BaseApplication.getLoginUserId());
                                } else {
                                    goBackToList();
                                }
                            }
                        }, new Function1<DataResult, DataResult>() {
                            @Override
                            public DataResult invoke(DataResult data) {
                                List<Map<String, String>> rows = data.getRows();
                                if (!rows.isEmpty()) {
                                    for (Map.Entry<String, String> kv : rows.get(0).entrySet()) {
                                        orderData.putString(kv.getKey(), kv.getValue());
                                    }
                                }
                                return data;
                            }
                        }, new Object[]{57, orderType, isDraft ? 1 : 3, orderId, BaseApplication.getLoginUserId()});
                    }
                } else {
                    goBackToList();
                }
            }
        } else if (orderId > 0) {
            DialogUtils.showToast(BaseOrderAdd.this, message);
            ((BillOrderFragment) (fragments.get(0))).setOrderid(orderId);
        } else {
            DialogUtils.showToast(BaseOrderAdd.this, message);
        }
    }

    /**
     * Returns true at the first goods row that capture accepts. A missing tab, a non-goods tab, an
     * empty list, or order type 101 always gives false.
     */
    public boolean hasCheckedItem(int fid, Function1<Map<String, String>, Boolean> capture) {
        if (fragments.get(fid) == null || orderType == 101) {
            return false;
        }
        if (fragments.get(fid) instanceof OrderGoodsFragment) {
            if (!((OrderGoodsFragment) fragments.get(fid)).getGoodsList().isEmpty()) {
                for (Map<String, String> fields : ((OrderGoodsFragment) fragments.get(fid)).getGoodsList()) {
                    if (capture.invoke(fields)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
