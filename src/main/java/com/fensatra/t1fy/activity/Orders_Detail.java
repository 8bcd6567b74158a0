/*
 * Shows one order's details in tabs and runs its print, copy, edit and delete actions, each gated
 * by permissions loaded asynchronously through PermissionManager callbacks. The Bundle args starts
 * as the intent extras, gains derived keys, and is replaced by onOrderLoaded. The permissions map
 * merges two async loads, and the dataLoaded flag blocks actions until the order has arrived. The
 * first-tab fragment supplies the item rows used for printing, copying and deleting. Printing runs
 * through onButtonClick, then an optional balance query, then updateCursorWidth and the printer; a
 * Bluetooth failure opens BluetoothMain, and onActivityResult prints again.
 */
package com.fensatra.t1fy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fensatra.resources.R;

import app.order2.BigDecimalFragment;
import app.order2.OrderDetailFragment;
import app.order2.PurchaseProductFragment;
import app.order2.VendorDetailFragment;

import app.order3.AppUtil;
import app.order3.BluetoothPrinter;
import app.order3.DialogUtils;
import app.order3.ParcelableList;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;

import pricing.DataCallback;
import pricing.PrintCallback;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单信息页
 */
public class Orders_Detail extends BaseTabActivity {

    /**
     * First-tab fragment, assigned only when createFragment builds position 0; its getDisplayItems
     * rows are read by printing, the editor hand-off and deleteOrder, while onPageSelected checks
     * it for null before use.
     */
    private PurchaseProductFragment orderSource;

    /**
     * Holds the intent extras plus keys derived in onCreate and createFragment; onOrderLoaded
     * swaps in a new Bundle, and deleteOrder writes its request keys into whichever Bundle is
     * current.
     */
    private Bundle args;
    private int orderType;
    private boolean offline;
    private boolean showAmount;
    /**
     * Union of the "ordergoods" result from onCreate and the "systemconfig" result from
     * onOrderLoaded; either may arrive first, so both callbacks merge rather than assign blindly,
     * and both prefer the system-config value on a shared key.
     */
    private Map<String, Boolean> permissions;
    private BluetoothPrinter printer;
    /**
     * Set only in onOrderLoaded; print, delete and openOrderEditor show a toast and stop while it
     * is false.
     */
    private boolean dataLoaded;

    public Orders_Detail() {
        // The printer is a shared instance fetched once per activity object and reused for every
        // print from this page.
        printer = BluetoothPrinter.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionIcon = R.drawable.order_editbtn;
        title = getIntent().getStringExtra("title");
        // The action button is hidden when the intent marks the order "complete"; a missing extra
        // counts as not complete.
        actionVisible = !getIntent().getBooleanExtra("complete", false);
        showExtraButtons = true;
        actionText = "复制";

        args = getIntent().getExtras();
        orderType = args.getInt("type");
        offline = args.getBoolean("offline", false);

        // Offline orders and type 950 use the purchasecs_tabs titles; every other case uses
        // orders_tabs.
        if (offline || (950 == orderType)) {
            tabTitles = getResources().getStringArray(R.array.purchasecs_tabs);
        } else {
            tabTitles = getResources().getStringArray(R.array.orders_tabs);
        }

        if (101 == orderType) {
            // Type 101 overrides only the first tab's title, writing into the array just loaded
            // from resources.
            tabTitles[0] = "账户明细";
        }

        // billState is derived for the fragments: types 5 and 6 always get 2, otherwise "草稿" gives
        // 0, "已过账" gives 1, and any other value gives 3, including a missing status, which
        // defaults to "". For example, type 1 with "单据状态" = "已过账" gives billState 1.
        if ((5 == orderType) || (6 == orderType)) {
            args.putInt("billState", 2);
        }
        else {
            switch (args.getString("单据状态", "")) {
                case "草稿":
                    args.putInt("billState", 0);
                    break;
                case "已过账":
                    args.putInt("billState", 1);
                    break;
                default:
                    args.putInt("billState", 3);
            }
        }

        // 商品相关权限
        new PermissionManager(this, "ordergoods")
                .setPermissionListener(new PermissionManager.PermissionListener() {
                    @Override
                    public void onLoaded(Map<String, Boolean> checkedItems) {
                    	// 注1: 显示/隐藏单据金额的权限
                        String permission = "查看金额权限";
                        // For type 5 the cost permission is also required, so amount true with
                        // cost false gives showAmount false; updateCursorWidth passes this as
                        // "isshowprice".
                        showAmount = AppUtil.isTrue(checkedItems.get(permission));

                        if (5 == orderType) {
                            permission = "查看成本权限";
                            showAmount = showAmount && AppUtil.isTrue(checkedItems.get(permission));
                        }

                        // checkedItems is copied first and any existing permissions are put on
                        // top, so a key already loaded by the system-config listener keeps that
                        // value.
                        Map<String, Boolean> merged = new HashMap<>(checkedItems);
                        if (permissions != null) {
                            merged.putAll(permissions);
                        }
                        permissions = merged;
                    }
                });

        // The provider is built with 2 when offline and 3 otherwise; the inherited request field
        // serves the balance query in onButtonClick and the post in deleteOrder.
        request = PriceProviderFactory.createPriceProvider(
                this, offline ? 2 : 3);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static reference that openOrderEditor or a failed print left in pendingBundle
        // once this page goes away.
        StringUtils.pendingBundle = null;
    }

    @Override
    public void onPageSelected(int index) {
        super.onPageSelected(index);

        // The first tab is refreshed every time it becomes the current page; the null check covers
        // selection before that fragment has been created.
        if (index == 0 && orderSource != null)
            orderSource.refresh();
    }

    @Override
    public Fragment createFragment(int pos) {
        BigDecimalFragment fragment;
        // Only the position-0 fragment is kept in a field, because later actions read its rows.
        if (0 == pos) {
            orderSource = PurchaseProductFragment.newInstance(args);
            fragment = orderSource;
        } else if (1 == pos) {
            fragment = OrderDetailFragment.newInstance(args);
        } else {
            // The last tab writes extra keys into the shared args before building its fragment;
            // "DraftID" is the parsed "单据ID".
            args.putString("auditstat", args.getString("审核状态"));
            args.putInt("category", orderType);
            args.putInt("DraftID", AppUtil.toInt(args.getString("单据ID")));
            fragment = VendorDetailFragment.newInstance(args);
        }
        return fragment;
    }

    /**
     * "打印"按钮
     */
    @Override
    public void onButtonClick() {
        super.onButtonClick();

        // A new permission load scoped to this order type runs on each press, and all printing
        // decisions happen inside its callback.
        PermissionManager permissionManager = new PermissionManager(this, "order_type_conf");
        permissionManager.setOrderTypeId(orderType);
        permissionManager.setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> checkedItems) {
                // 如果没获取到, 先不让动
                if (!dataLoaded) {
                    DialogUtils.showToast(Orders_Detail.this, "请退出重进获取单据信息");
                    return;
                }

                // String.valueOf turns a missing status into the text "null", so the contains
                // checks below return false instead of throwing.
                String auditStatus = String.valueOf(args.getString("审核状态"));
                String billStatus = String.valueOf(args.getString("单据状态"));

                // Type 950 reads its print right from the merged permissions map. Otherwise, an
                // audit status containing "已审" together with a bill status containing "已过账"
                // selects "打印已过账", and anything else selects "打印未过账". For example, audit "未审核"
                // with bill "已过账" uses "打印未过账".
                boolean mPrintPermission =  (950 == orderType) ?
                        AppUtil.isTrue(permissions.get("移动端盘点采集单打印")) :
                        (auditStatus.contains("已审") && billStatus.contains("已过账")) ?
                                AppUtil.isTrue(checkedItems.get("打印已过账")) : AppUtil.isTrue(checkedItems.get("打印未过账"));

                if (mPrintPermission) {
                    // Type 1 orders that are not drafts fetch the partner's current balance before
                    // printing, so printing starts inside the query callback and only when that
                    // query returns rows.
                    if ((1 == orderType) && !billStatus.contains("草稿")) {
                        request.query(new DataCallback() {
                                               @Override
                                               public void onDataLoaded(List<Map<String, String>> result, String[] orderInfo, boolean empty) {
                                                   if (!empty) {
                                                       Map<String, String> dat = result.get(0);
                                                       // The running total is the first row's "应收余额" minus
                                                       // its "应付余额"; for example, 1200.50 − 200.00 gives
                                                       // 1000.50, which is formatted and stored in args
                                                       // before printing.
                                                       BigDecimal total = AppUtil.toBigDecimal((Object) dat.get("应收余额"))
                                                               .subtract(AppUtil.toBigDecimal((Object) dat.get("应付余额")));
                                                       args.putString("累计应收", AppUtil.formatAmount(total));
                                                       updateCursorWidth();
                                                   } else {
                                                       DialogUtils.showToast(Orders_Detail.this, "获取累计应收付信息失败!");
                                                   }
                                               }

                                               @Override
                                               public void onRequestError(String message, Exception e) {
                                                   DialogUtils.showToast(Orders_Detail.this, "获取累计应收付信息失败!");
                                               }
                                           }
                                , 11, AppUtil.toInt(args.getString("往来单位ID")), BaseApplication.getLoginUserId());
                    } else {
                        // Other types, and drafts of type 1, print the prior balance already
                        // carried in the bundle without a network call.
                        BigDecimal totalDebit = AppUtil.toBigDecimal(args.get("此前应收/付"));
                        args.putString("累计应收", AppUtil.formatAmount(totalDebit));

                        updateCursorWidth();
                    }
                } else {
                    DialogUtils.showToastRes(Orders_Detail.this, R.string.author_forbidden);
                }
            }
        });
    }

    /**
     * 准备打印参数并打印当前单据
     */
    private void updateCursorWidth() {
        // Print-only keys go into a copy of args, so "ordertypeid", "isshowprice" and the item
        // lists stay out of the shared bundle.
        final Bundle params = new Bundle(args);
        params.putInt("ordertypeid", params.getInt("type", 0));
        params.putInt("orderid", AppUtil.toInt(params.getString("单据ID")));
        params.putBoolean("isshowprice", showAmount);

        // 以第一个入库商品为界, 商品分成两部分
        if (14 == orderType) {
            // For type 14, pos becomes the index of the first row whose "显示类型" is "入库商品". Rows
            // before it go to list1 and rows from it onward go to list2. For example, [A, B, 入库C,
            // D] gives pos 2, list1 [A, B] and list2 [C, D]. If no row matches, pos equals the
            // size, list1 holds every row and list2 is empty.
            List<Map<String, String>> data1 = new ArrayList<>();
            int pos = 0;
            for (Map<String, String> curMap : orderSource.getDisplayItems()) {
                if ("入库商品".equals(curMap.get("显示类型"))) {
                    break;
                }
                pos++;
            }

            data1.addAll(orderSource.getDisplayItems().subList(0, pos));

            ParcelableList list1 = new ParcelableList();
            list1.setItems(data1);
            params.putParcelable("list1", list1);

            List<Map<String, String>> data2 = new ArrayList<>();
            data2.addAll(orderSource.getDisplayItems().subList(pos, orderSource.getDisplayItems().size()));
            ParcelableList list2 = new ParcelableList();
            list2.setItems(data2);
            params.putParcelable("list2", list2);
        }
        else {
            // Other types send all displayed rows as a single list1.
            ParcelableList list = new ParcelableList();
            list.setItems(orderSource.getDisplayItems());
            params.putParcelable("list1", list);
        }

        // 开始打印
        boolean printTips;
        // surplus is the configured limit minus prints so far; for example, a limit of 3 after 1
        // print leaves 2, so printLimit is true. printLimit is also true whenever the limit
        // permission is off. reprint is true when repeat printing is allowed or the order has
        // never been printed.
        int printCount = AppUtil.toInt(args.get("打印次数"));
        int surplus = AppUtil.toInt(PermissionManager.getConfigPasswords().get("启用打印次数限制")) - printCount;
        params.putBoolean("reprint", AppUtil.isTrue(permissions.get("单据重复打印")) || printCount == 0);
        params.putBoolean("printLimit", !AppUtil.isTrue(permissions.get("启用打印次数限制")) || surplus > 0);

        // 离线单据/草稿单据/平台订单未审核时为 true
        printTips = offline || String.valueOf(params.getString("单据状态")).contains("草稿") ||
                (StringUtils.isPlatformOrderType(orderType) && String.valueOf(params.getString("审核状态")).contains("未审核"));

        // 普通打印
        printer.printOrder(Orders_Detail.this, params, printTips, 0, new PrintCallback() {
            @Override
            public void onPrintResult(String message, Exception e) {
                DialogUtils.showToast(Orders_Detail.this, message);
                // runOnUiThread makes the loading dismissal run on the UI thread whichever thread
                // delivers the print result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                    }
                });

                // A failed print with an IOException opens the Bluetooth page and keeps params in
                // pendingBundle for it. When that page returns RESULT_OK, onActivityResult rebuilds
                // params from args and prints again.
                if ((e instanceof IOException) && !isFinishing()) {
                    Intent intent = new Intent(Orders_Detail.this, BluetoothMain.class);
                    StringUtils.pendingBundle = params;
                    startActivityForResult(intent, 0);
                }

                // 增加打印次数
                if ("打印任务已提交成功".equals(message)) {
                    // The count grows only when the message exactly matches the submitted text,
                    // and it is written back to args so the next print's reprint and printLimit
                    // see it; going from 0 to 1 makes reprint depend on "单据重复打印".
                    int currentCount = AppUtil.toInt(args.get("打印次数"));
                    args.putInt("打印次数", currentCount + 1);
                }
            }
        });
    }

    /**
     * "复制"
     */
    @Override
    public void onActionClick() {
        super.onActionClick();
        PermissionManager permissionManager = new PermissionManager(this, "order_type_conf");
        permissionManager.setOrderTypeId(orderType);
        permissionManager.setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> checkedItems) {
                // 无平台此操作无效
                if (StringUtils.isPlatformOrderType(orderType) && !BaseApplication.isSuperUser() && !BaseApplication.isPlatformOrDemo()) {
                    DialogUtils.showToastRes(Orders_Detail.this, R.string.platformwanning);
                } else if (args.getBoolean("importDD")) {
                    DialogUtils.showToast(Orders_Detail.this, "调入订单时不允许进行单据复制");
                } else {
                    boolean mOrderCopyPermission;

                    // Super users need both "单据复制" and "录入" and skip the status checks applied to
                    // other users.
                    if (BaseApplication.isSuperUser()) {
                        mOrderCopyPermission = AppUtil.isTrue(checkedItems.get("单据复制")) && AppUtil.isTrue(checkedItems.get("录入"));
                    } else {
                        String auditStatus = String.valueOf(args.getString("审核状态"));

                        // 离线单据直接能复制
                        if (!args.getBoolean("offline", false)) {
                            if (StringUtils.isPlatformOrderType(orderType)) {
                                // 未审/已审状态下单据允许复制
                                if (!auditStatus.contains("未审") && !auditStatus.contains("已审")) {
                                    DialogUtils.showToast(Orders_Detail.this, "该单据不能复制");
                                    return;
                                }
                            } else {
                                // 审核中的单据不能复制
                                String billStatus = String.valueOf(args.getString("单据状态"));
                                // Non-platform orders whose bill status contains "多级审核中" are
                                // refused; other statuses pass to the permission check.
                                if (billStatus.contains("多级审核中")) {
                                    DialogUtils.showToast(Orders_Detail.this, "该单据不能复制");
                                    return;
                                }
                            }
                        }

                        // 新增权限
                        mOrderCopyPermission = AppUtil.isTrue(checkedItems.get("录入"));

                        // 移动端盘点采集单复制
                        if (950 == orderType) {
                            // For type 950 the merged permissions map replaces the "录入" result
                            // computed just above.
                            mOrderCopyPermission = AppUtil.isTrue(permissions.get("移动端盘点采集单复制"));
                        }
                    }

                    if (mOrderCopyPermission) {
                        openOrderEditor(false);
                    } else {
                        DialogUtils.showToastRes(Orders_Detail.this, R.string.author_forbidden);
                    }
                }
            }
        });
    }

    /**
     * "编辑"
     */
    @Override
    protected void showHelp() {
        super.showHelp();

        // The same listener serves both paths below, so the edit checks and the editor launch are
        // identical whether or not a permission load runs.
        PermissionManager.PermissionListener listener = new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> checkedItems) {
                if (checkEditPermission(checkedItems)) {
                    openOrderEditor(true);
                    // openOrderEditor returns early with a toast while data is unloaded, so the
                    // page closes only when the editor was actually started.
                    if (dataLoaded) {
                        finish();
                    }
                }
            }
        };

        if (950 == orderType) {
            // Type 950 skips the permission load and calls the listener at once with an empty map,
            // because checkEditPermission's 950 branch reads only the merged permissions field.
            listener.onLoaded(Collections.<String, Boolean>emptyMap());
        } else {
            PermissionManager permissionManager = new PermissionManager(this, "order_type_conf");
            permissionManager.setOrderTypeId(orderType);
            permissionManager.setPermissionListener(listener);
        }
    }

    /**
     * "删除"
     */
    @Override
    public void onDeleteClick() {
        super.onDeleteClick();
        // Loading and import checks run before the confirmation dialog; permissions are fetched
        // only after the user confirms.
        if (!dataLoaded) {

            DialogUtils.showToast(Orders_Detail.this, "请退出重进获取单据信息");

        } else if (args.getBoolean("importDD")) {
            DialogUtils.showToast(this, "调入订单过程中不允许进行单据删除操作");
        }else {
            DialogUtils.showMessageDialog(this, "是否确认删除?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PermissionManager permissionManager = new PermissionManager(Orders_Detail.this, "order_type_conf");
                            permissionManager.setOrderTypeId(orderType);
                            permissionManager.setPermissionListener(new PermissionManager.PermissionListener() {
                                @Override
                                public void onLoaded(Map<String, Boolean> checkedItems) {
                                    boolean mOrderDelPermission = false;
                                    String auditStatus = String.valueOf(args.getString("审核状态"));

                                    // The status gate works as follows. Platform types pass when
                                    // the audit status contains "未审", "待审" or "退回". Type 950
                                    // always passes. Other types pass on an exact "草稿", or on an
                                    // exact "多级审核中" whose audit status contains "退回". Any other
                                    // bill status leaves the flag false.
                                    if (StringUtils.isPlatformOrderType(orderType)) {
                                        if (auditStatus.contains("未审") || auditStatus.contains("待审") || auditStatus.contains("退回")) {
                                            mOrderDelPermission = true;
                                        }

                                    } else if (950 == orderType) {
                                        mOrderDelPermission = true;
                                    } else {
                                        String billStatus = String.valueOf(args.getString("单据状态"));
                                        switch (billStatus) {
                                            case "草稿":
                                                mOrderDelPermission = true;
                                                break;
                                            case "多级审核中":
                                                mOrderDelPermission = auditStatus.contains("退回");
                                                break;
                                        }
                                    }

                                    // Offline orders bypass the status gate but still need the
                                    // delete permission below.
                                    if ((mOrderDelPermission || offline)) {
                                        // 删除权限
                                        if (950 == orderType) {
                                            // Type 950 reads its delete right from the merged map;
                                            // other types use "删除草稿" from this load.
                                            mOrderDelPermission = AppUtil.isTrue(permissions.get("移动端盘点采集单删除"));
                                        } else {
                                            mOrderDelPermission = AppUtil.isTrue(checkedItems.get("删除草稿"));
                                        }

                                        if (mOrderDelPermission) {
                                            deleteOrder();
                                        }
                                        else {
                                            DialogUtils.showToastRes(Orders_Detail.this, R.string.author_forbidden);
                                        }
                                    }
                                    else {
                                        DialogUtils.showToast(Orders_Detail.this, "该单据不能删除");
                                    }
                                }
                            });
                        }
                    });
        }
    }


    /**
     * 打开单据编辑页 (复制/编辑)
     */
    private void openOrderEditor(boolean edit) {
        if (!dataLoaded) {
            DialogUtils.showToast(this, "请退出重进获取单据信息");
            return;
        }

        // The editor gets a copy of args, so removing keys for a copy leaves this page's bundle
        // intact.
        Bundle data = new Bundle(args);
        Intent intent = new Intent();
        intent.setClass(Orders_Detail.this, BaseOrderAdd.class);

        List<Map<String, String>> over = new ArrayList<>(orderSource.getDisplayItems().size());
        // 复制单据
        if (!edit) {
            // A copy removes the header and per-row identifiers so they are not carried into the
            // new order; an edit keeps them and adds the numeric "orderid".
            data.remove("单据ID");
            data.remove("s_ID");
            data.remove("审核人ID");
            data.remove("UUID");
        }
        else {
            // 编辑单据
            data.putInt("orderid", AppUtil.toInt(data.get("单据ID")));
        }

        for (Map<String, String> itemMap : orderSource.getDisplayItems()) {
            // Each row is duplicated into a new map, so the removals never touch the rows held by
            // the first-tab fragment.
            Map<String, String> curMap = new HashMap<>(itemMap);
            // 复制单据
            if (!edit) {
                curMap.remove("ListID");
                curMap.remove("g.g_ID");
                curMap.remove("订单明细ID");
                curMap.remove("订单单据ID");
                curMap.remove("备注一");
            }

            over.add(curMap);
        }

        // "isedit" tells the editor whether this is an edit (true) or a copy (false).
        data.putBoolean("isedit", edit);

        ParcelableList list = new ParcelableList();
        list.setItems(over);
        data.putParcelable("orders", list);

        // Data goes to the editor through the static pendingBundle, not through intent extras.
        StringUtils.pendingBundle = data;
        startActivity(intent);
    }

    /**
     * Returns true only when editing is allowed, and shows a toast for every refusal, so callers
     * need no message of their own.
     */
    private boolean checkEditPermission(Map<String, Boolean> checkedItems) {
        boolean canEdit = false;

        if (StringUtils.isPlatformOrderType(orderType) && !BaseApplication.isSuperUser() && !BaseApplication.isPlatformOrDemo()) {
            DialogUtils.showToastRes(this, R.string.platformwanning);
        }
        else {
            if (950 == orderType) {
                // Type 950 requires "采集记录状态" to contain "未引用"; a missing value defaults to "" and
                // is refused.
                if (!args.getString("采集记录状态", "").contains("未引用")) {
                    DialogUtils.showToast(this, "已引用单据不允许编辑");
                } else {
                    canEdit = AppUtil.isTrue(permissions.get("移动端盘点采集单修改"));
                    if (!canEdit) {
                        DialogUtils.showToastRes(this, R.string.author_forbidden);
                    }
                }
            } else if ((null != args.getString("审核状态")) &&
                    (null != args.getString("单据状态"))) {
                String auditStatus = String.valueOf(args.getString("审核状态"));
                String billStatus = String.valueOf(args.getString("单据状态"));

                if (BaseApplication.isSuperUser()) {
                    // For super users, audit statuses containing "已审", "完成" or "审核中" are refused.
                    // Drafts need "草稿单据修改". Posted orders need an audit status containing "未审核" or
                    // "不通过" plus "审核中心单据修改". For example, "已过账" with "不通过" and that permission set
                    // allows editing.
                    if (auditStatus.contains("已审") || auditStatus.contains("完成") || auditStatus.contains("审核中")) {
                        DialogUtils.showToast(this, "此单据状态不允许编辑");
                    } else if ((billStatus.contains("草稿") && AppUtil.isTrue(checkedItems.get("草稿单据修改"))) ||
                            (billStatus.contains("已过账") && (auditStatus.contains("未审核") || auditStatus.contains("不通过")) && AppUtil.isTrue(checkedItems.get("审核中心单据修改")))) {
                        canEdit = true;
                    } else {
                        DialogUtils.showToastRes(this, R.string.author_forbidden);
                    }
                } else {
                    boolean isEditable;
                    // Other users first need an editable status: platform types accept "未审核", "待审"
                    // or offline, and the rest accept only drafts. After that, the single "修改"
                    // permission decides.
                    if (StringUtils.isPlatformOrderType(orderType)) {
                        // 未审核/待审/离线单据可以编辑
                        isEditable = auditStatus.contains("未审核") || auditStatus.contains("待审") || args.getBoolean("offline", false);
                    } else {
                        // 草稿状态下可以编辑
                        isEditable = billStatus.contains("草稿");
                    }

                    if (isEditable) {
                        if (AppUtil.isTrue(checkedItems.get("修改"))) {
                            canEdit = true;
                        } else {
                            DialogUtils.showToastRes(this, R.string.author_forbidden);
                        }
                    } else {
                        DialogUtils.showToast(this, "该单据不能编辑");
                    }
                }
            } else if (args.getBoolean("importDD")) {
                DialogUtils.showToast(this, "调入订单时不允许进行单据编辑操作");
            } else {
                DialogUtils.showToast(this, "此单据状态不允许编辑");
            }
        }

        return canEdit;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK reprints by rebuilding params from the current args through
        // updateCursorWidth; RESULT_CANCELED shows the Bluetooth prompt instead.
        if (resultCode == RESULT_OK) {
            updateCursorWidth();
        } else if (resultCode == RESULT_CANCELED) {
            DialogUtils.showToastRes(this, R.string.bluetoothopenmsg);
        }
    }

    /**
     * 单据删除
     */
    private void deleteOrder() {
        // The delete request is assembled in args itself. Keys written twice keep their last
        // value, so "storeid" ends as 2. "s_ID" is negated, so "37" becomes -37.
        args.putInt("storeid", -1);
        args.putInt("orderid", AppUtil.toInt(args.getString("单据ID")));
        args.putInt("s_ID", AppUtil.toInt(args.getString("s_ID")) * -1);
        args.putString("orderno", args.getString("单据编号"));
        args.putInt("ordertypeid", orderType);
        args.putString("orderdate", "2015-02-09");
        args.putSerializable("orderdatetime", new Date());
        args.putInt("partnerid", 1);
        args.putString("arrivedate", "2015-02-09");
        args.putString("additional", "");
        args.putString("notes", "");
        args.putInt("accountID", AppUtil.toInt(args.getString("收/付款账户ID")));
        args.putString("paymoney", "0");
        args.putBoolean("isedit", true);
        args.putString("ordertypename", args.getString("单据类型"));
        args.putInt("staffid", 1);
        args.putInt("departid", 1);
        args.putInt("storeid", 2);
        args.putInt("outstockid", 3);

        // "settleid" is 1 for every type except 5 and 6, and super users then replace it with the
        // parsed "结算单位ID".
        if ((5 != orderType) && (6 != orderType)) {
            args.putInt("settleid", 1);
        }

        if (BaseApplication.isSuperUser()) {
            args.putInt("settleid", AppUtil.toInt(args.getString("结算单位ID")));
        }

        args.putBoolean("isdelete", true);

        ParcelableList list = new ParcelableList();
        list.setItems(orderSource.getDisplayItems());
        args.putParcelable("list1", list);
        // Setting "type" to 0 changes only the bundle; the orderType field read in onCreate keeps
        // its value.
        args.putInt("type", 0);

        // The URL takes the form base URL, "/Bill2.api?UID=", uid, "X", platform code, "/",
        // account-set name. The activity is passed to post, and onJsonLoaded and onRequestError
        // handle the replies.
        String requestUrl = String.format("%s/Bill2.api?UID=%sX%s/%s",
                BaseApplication.getUrl(), BaseApplication.getUid(), BaseApplication.getPtCode(), BaseApplication.getZtName());
        request.post(this, requestUrl, args);
    }

    @Override
    public void onRequestError(String message, Exception e) {
        super.onRequestError(message, e);
        DialogUtils.showToast(this, message);
    }

    @Override
    public void onJsonLoaded(JSONObject jsonObject) {
        try {
            // A "Result" containing "成功" reports success, returns RESULT_OK to the caller and
            // closes the page. Any other "Result" text, or an "错误" value, is shown as is. A reply
            // with neither key gets a generic message.
            if (jsonObject.has("Result")) {
                if (jsonObject.getString("Result").contains("成功")) {
                    DialogUtils.showToast(Orders_Detail.this, "删除成功！");
                    setResult(RESULT_OK, new Intent());
                    finish();
                } else {
                    DialogUtils.showToast(Orders_Detail.this, jsonObject.getString("Result"));
                }
            } else if (jsonObject.has("错误")) {
                DialogUtils.showToast(Orders_Detail.this, jsonObject.getString("错误"));
            } else {
                DialogUtils.showToast(Orders_Detail.this, "发生未知错误");
            }
        } catch (JSONException e) {
            // A malformed reply rethrows the JSONException itself, unwrapped, through sneakyThrow.
            throw Orders_Detail.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * 不包装地重新抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception propagates
        // unchanged; the RuntimeException return type lets callers write throw, and the method
        // never returns normally.
        throw (T) thrown;
    }

    public void onOrderLoaded(Bundle data) {
        // Setting the flag before the permissions arrive means actions can proceed while the
        // merged map still lacks the system-config entries.
        dataLoaded = true;
        // The incoming bundle gets the same "ordertypeid" and "ordertypename" keys used by
        // printing and deleting before it replaces args.
        data.putInt("ordertypeid", data.getInt("type", 0));
        data.putString("ordertypename", data.getString("单据类型"));
        // 系统配置权限
        PermissionManager permissionManager;
        permissionManager = new PermissionManager(this, "systemconfig");
        permissionManager.setOrderTypeId(orderType);

        args = data;

        permissionManager.setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> checkedItems) {
                // Merges system-config permissions into the map built in onCreate, creating it
                // if that has not loaded yet.
                if (permissions == null) {
                    permissions = new HashMap<>();
                }
                // putAll lets system-config values replace same-named entries, matching the
                // precedence the onCreate merge gives them.
                permissions.putAll(checkedItems);
            }
        });
    }
}
