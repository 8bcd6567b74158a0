/*
 * Drives submitting, drafting and saving one order bundle, then reports the outcome to an
 * OrderListener. loadOrder copies the bundle and its two line lists, loads the order type's
 * settings once, then either shows a choice dialog or, when editing, starts the submit chain at
 * once. That chain may query a member card, refresh each line's stock and price one request at a
 * time, fetch a bill number, run points and card checks, and ends in postOrder. The server's reply
 * arrives in onJsonLoaded, which can reload the lines, ask for a cost price or a low-price
 * confirmation, and then post again. All steps share orderData, goodsList, giftList, mode and the
 * ready flag, and failures and final results go through finishWithResult.
 */
package app.order3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.ArrayAdapter;

import com.fensatra.t1fy.activity.BaseActivity;
import com.fensatra.t1fy.activity.BaseApplication;
import com.fensatra.t1fy.activity.BaseOrderAdd;

import app.order.DataResult;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import pricing.DataCallback;
import pricing.DataRequest;
import pricing.ErrorListener;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ErrorListener so that the reply to requester.post in postOrder comes back to
 * onJsonLoaded or onRequestError of this same object.
 */
public class OrderSubmitPresenter implements ErrorListener {

    private final Context context;
    /**
     * Built in loadOrder whenever the order type changes; its settings feed checkSubmitPermission
     * and postOrder, and it shows the dialog for reply codes -5002 and -5003, so it must exist
     * before any submit path runs.
     */
    private LowPriceChecker permissions;
    /**
     * Per-line maps copied from the bundle's list1; loadOrderItems later replaces the list with
     * the lines the server returns.
     */
    private List<Map<String, String>> goodsList;
    private List<Map<String, String>> giftList;
    /**
     * A copy of the bundle given to loadOrder; each step reads its inputs from it and writes flags
     * into it, and postOrder sends it whole.
     */
    private Bundle orderData;
    private String prefixCode;
    /**
     * Starts at -1 so that the first loadOrder takes the settings-loading branch unless the
     * bundle's ordertypeid also reads as -1.
     */
    private int orderType = -1;
    /**
     * False while a flow runs; set back to true by finishWithResult, by cancelling the choice
     * dialog and in some callbacks, and exposed through isReady.
     */
    private volatile boolean ready = true;
    private DataRequest<DataResult> requester;
    /**
     * Set by the choice dialog or by setMode; 1 and 2 count as saving locally, and values above 2
     * make submitBill fetch a bill number and allow the points check.
     */
    private int mode;
    private boolean offline = false;
    /**
     * When true, the stock and price refresh over all lines runs before submitBill.
     */
    private volatile boolean autoSubmit;
    private String orderNo = "";
    /**
     * When true, loadOrder skips the choice dialog and postOrder marks ordersource as 2.
     */
    private boolean editing;
    /**
     * Set after a draft is restored; it makes resetListIds clear line ids, and a later successful
     * submit deletes the draft file.
     */
    private boolean draftLoaded;
    /**
     * Row index last picked in the choice dialog; it is kept between dialogs and used as the row
     * checked at first.
     */
    private int selectedAction;
    private OrderListener listener;


    /**
     * The context is cast to BaseActivity on every finish and to BaseOrderAdd for drafts, so it
     * must be such an activity.
     */
    public OrderSubmitPresenter(Context context) {
        editing = false;
        draftLoaded = false;
        this.context = context;
        prefixCode = PrefsUtil.getString(PrefsUtil.getAppPrefs(context), "prefixCode", "");
        createRequester();
    }

    /**
     * With mode above 2 and either reGetNo set or no orderno, a new number is fetched with request
     * 96 first; otherwise the chain goes straight to checkMemberThenPost.
     */
    private void submitBill() {
        ((BaseActivity)context).showLoading(false);
        if (mode > 2 &&
                (AppUtil.isTrue(orderData.get("reGetNo")) || StringUtils.isEmpty((Object) orderData.getString("orderno", "")))) {
            // Fetch a new bill number before posting.
            List<Object> values = new ArrayList<>();
            // Request code 96 followed by its parameters; the server reads them by position, so
            // the order must stay.
            values.add(96);
            values.add(orderType);
            values.add(orderData.get("orderdate"));
            values.add(BaseApplication.getLoginUserId());
            values.add(prefixCode);
            // A local provider of kind 3 built for this call only; the field requester is neither
            // used nor changed here.
            DataRequest<DataResult> requester =
                    PriceProviderFactory.createPriceProvider(context, 3);
            DataCallback callback = new DataCallback() {
                @Override
                public void onRequestError(String message, Exception e) {
                    finishWithResult(false, message, -1, null, false, null);
                }

                @Override
                public void onDataLoaded(List<Map<String, String>> resList, String[] schema, boolean empty) {
                    // Only row 0 is read, so resList must have at least one row. When no number
                    // comes back, an orderno already in the bundle is still used.
                    if (!empty && !StringUtils.isEmpty((Object) resList.get(0).get("单据编号"))) {
                        orderData.putString("orderno", resList.get(0).get("单据编号"));
                        checkMemberThenPost();
                    } else {
                        if (!StringUtils.isEmpty((Object) orderData.getString("orderno", ""))) {
                            checkMemberThenPost();
                        } else {
                            // Reached only when the reply gave no number and the bundle holds none
                            // either, so the bill cannot be posted.
                            finishWithResult(false, "网络连接失败,提取提取编号未能成功", -1, null, false, null);
                        }
                    }
                }
            };
            requester.queryList(callback, values);
        } else
            checkMemberThenPost();
    }

    /**
     * Starts the stock refresh at the list's first line with billType 1; a null or empty list does
     * nothing.
     */
    private void refreshItems(List<Map<String, String>> goodsList) {
        if (goodsList != null && !goodsList.isEmpty())
            fetchItemStock(goodsList, 1);
    }

    /**
     * Blank input and input over the limit ask again by calling this method again. Valid input is
     * divided by the line's 换算率 at PRICE_SCALE, rounded half up, and stored as 成本价 with iscost set
     * to 1, then the whole order is posted again. For example, input 12 with 换算率 4 stores 3.
     * Cancelling ends the flow with billId attached.
     */
    private void promptCostPrice(final Map<String, String> item, final int billId) {
        if (context != null) {
            // The item title prefers 名称 and falls back to 商品名称 when 名称 is null.
            DialogUtils.showInputDialog(context, StringUtils.join(new String[]{"请输入", orderNo, "的商品“", item.get("名称") == null ? item.get("商品名称") : item.get("名称"), "”的成本价"}),
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, false, new DialogUtils.InputCallback() {
                        @Override
                        public void onInput(String data, boolean isCanceled) {
                            if (!isCanceled)
                                if (data.trim().equals("")) {
                                    DialogUtils.showToast(context, "输入不能为空");
                                    promptCostPrice(item, billId);
                                } else {
                                    if (AppUtil.exceedsLimit(data, context, true)) {
                                        promptCostPrice(item, billId);
                                    } else {
                                        item.put("成本价", AppUtil.formatAmount(AppUtil.toBigDecimal((Object) data).divide(AppUtil.toBigDecimal((Object) item.get("换算率")), StringUtils.PRICE_SCALE, BigDecimal.ROUND_HALF_UP), StringUtils.PRICE_SCALE));
                                        item.put("iscost", "1");
                                        postOrder();
                                    }
                                }
                            else {
                                finishWithResult(false, "单据需要录入成本价", billId, null, false, null);
                            }
                        }
                    });
        }
    }

    /**
     * Uses storeid by default and outstockid for order types 6, 1 and 7, and for type 14 only when
     * billType is 1. For example, type 14 with billType 2 keeps storeid.
     */
    private int getStockId(int billType) {
        int stockId = AppUtil.toInt(orderData.get("storeid"));
        if (orderType == 6 || orderType == 1 || orderType == 7 || (orderType == 14 && billType == 1)) {
            stockId = AppUtil.toInt(orderData.get("outstockid"));
        }
        return stockId;
    }

    private void createRequester() {
        // Provider kind 2 in offline mode, kind 0 otherwise.
        this.requester = PriceProviderFactory.createPriceProvider(context,
                BaseApplication.isOfflineMode() ? 2 : 0);
    }

    /**
     * When any listed condition holds, lines with a negative ListID are removed, and every other
     * line has its ListID set to null in both lists. orderid is also set to 0. For example,
     * ListIDs -3, 0 and 5 leave two lines, both with a null ListID.
     */
    private void resetListIds(boolean byForca) {
        Iterator<Map<String, String>> itemIterator = goodsList.listIterator();
        // byForca only counts for an offline bundle; editing, a restored draft, or an edited bill
        // saved locally while online trigger the reset on their own.
        if ((offline && byForca) || editing || draftLoaded ||
                (orderData.getBoolean("isedit", false) && !offline && isSaveLocal())) {
            while (itemIterator.hasNext()) {
                Map<String, String> item = itemIterator.next();
                if (AppUtil.toInt(item.get("ListID")) < 0)
                    itemIterator.remove();
                else if (AppUtil.toInt(item.get("ListID")) >= 0)
                    item.put("ListID", null);
            }
            // The gift list may be null or empty, so it is only walked when it has lines.
            if (!StringUtils.isEmpty(giftList)) {
                itemIterator = giftList.listIterator();
                while (itemIterator.hasNext()) {
                    Map<String, String> item = itemIterator.next();
                    if (AppUtil.toInt(item.get("ListID")) < 0)
                        itemIterator.remove();
                    else if (AppUtil.toInt(item.get("ListID")) >= 0)
                        item.put("ListID", null);
                }
            }
            orderData.putInt("orderid", 0);
        }
    }

    private void checkMemberThenPost() {
        // The points check runs only for types that are not platform types, with mode above 2 and
        // a context; otherwise the order is posted at once.
        if (!StringUtils.isPlatformOrderType(orderType) && mode > 2 && context != null)
            checkPoints();
        else
            postOrder();
    }

    /**
     * Runs only when memcardno is set and the stored vipCard says 积分类型 is true; otherwise the
     * order is posted directly. The computed points are stored under the key gooodspoint. Order
     * type 1 goes through requestCardCalc before posting, but after onTotalCalculated only when
     * submit is also set.
     */
    private void checkPoints() {
        if (!StringUtils.isEmpty(orderData.get("memcardno"))) {
            Parcelable vipCard = orderData.getParcelable("vipCard");
            // A missing vipCard, or one of another type, gives an empty map, so the order skips
            // the points step.
            Map cardInfo = vipCard instanceof ParcelableMap ? ((ParcelableMap) vipCard).getMap() : Collections.EMPTY_MAP;
            if (AppUtil.isTrue(cardInfo.get("积分类型"))) {
                OrderSubmitTask task = new OrderSubmitTask(context) {

                    @Override
                    public void showError(String message) {
                        finishWithResult(false, message, -1, null, false, null);
                    }

                    @Override
                    public void onTotalCalculated(double total) {
                        orderData.putDouble("gooodspoint", total);
                        if (AppUtil.isTrue(orderData.get("submit"))
                                && orderType == 1)
                            requestCardCalc();
                        else
                            postOrder();
                    }

                    @Override
                    public void onServerMessage(String message) {
                        if (orderType == 1)
                            requestCardCalc();
                        else
                            postOrder();
                    }
                };
                Map<String, Object> arguments = new HashMap<>();
                arguments.put("memcardno", orderData.get("memcardno"));
                arguments.put("preferential", AppUtil.toBigDecimal(orderData.get("preferential")));
                arguments.put("pointmoney", orderData.get("pointmoney"));
                arguments.put("orderdate", orderData.get("orderdate"));
                arguments.put("ordertypeid", orderType);
                task.setMemberCard(arguments);
                task.setOrderItems(goodsList);
                task.run();
            } else
                postOrder();
        } else
            postOrder();
    }

    /**
     * Request 302 checks the member card against the order totals. A first row with a negative
     * 返回代码 fails with its 返回信息; any other reply, empty ones included, goes on to postOrder.
     */
    private void requestCardCalc() {
        DataCallback callback = new DataCallback() {
            @Override
            public void onRequestError(String message, Exception e) {
                if (e != null)
                    e.printStackTrace();
                finishWithResult(false, message, -1, null, false, null);
            }

            @Override
            public void onDataLoaded(List<Map<String, String>> resList, String[] schema, boolean empty) {
                if (!empty && AppUtil.toInt(resList.get(0).get("返回代码")) < 0) {
                    finishWithResult(false, resList.get(0).get("返回信息"), -1, null, false, null);
                } else
                    postOrder();
            }
        };
        // Totals are summed over goodsList only, and incTaxmoney is taken from them.
        Map totals = AppUtil.summarizeOrders(goodsList);
        List<Object> values = new ArrayList<>();
        values.add(302);
        values.add(orderType);
        values.add(orderData.get("memcardno"));
        values.add(orderData.get("orderdate"));
        values.add(totals.get("incTaxmoney"));
        values.add(100);
        values.add(AppUtil.toBigDecimal(orderData.get("preferential")));
        values.add(AppUtil.toBigDecimal(orderData.get("cardpayvalue")).doubleValue());
        values.add(AppUtil.toBigDecimal(orderData.get("pointmoney")).doubleValue());
        values.add(AppUtil.toBigDecimal(orderData.get("pointvalue")).doubleValue());
        values.add(BaseApplication.getLoginUserId());
        requester.queryList(callback, values);
    }

    /**
     * Request 300 looks up the card for today's date. If row 0 has s_Syb equal to 1, that row is
     * stored as vipCard for checkPoints. Either way the chain continues: through the stock refresh
     * when autoSubmit is set, otherwise through submitBill.
     */
    private void queryMemberCard() {
        DataCallback callback = new DataCallback() {
            @Override
            public void onRequestError(String message, Exception e) {
                finishWithResult(false, message, -1, null, false, null);
            }

            @Override
            public void onDataLoaded(List<Map<String, String>> resList, String[] schema, boolean empty) {
                if (!empty && AppUtil.toInt(resList.get(0).get("s_Syb")) == 1) {
                    Map<String, String> item = resList.get(0);
                    ParcelableMap value = new ParcelableMap();
                    value.setMap(item);
                    orderData.putParcelable("vipCard", value);
                }
                if (autoSubmit) {
                    if (!StringUtils.isEmpty(goodsList))
                        refreshItems(goodsList);
                    else if (!StringUtils.isEmpty(giftList))
                        refreshItems(giftList);
                } else
                    submitBill();

            }
        };
        List<Object> values = new ArrayList<>();
        values.add(300);
        values.add(orderData.get("memcardno"));
        values.add("");
        values.add("");
        values.add(BaseApplication.getCurrentDate());
        values.add(BaseApplication.getLoginUserId());
        requester.queryList(callback, values);
    }

    /**
     * Sets the flags the server reads, then posts orderData. The reply comes back to this
     * presenter through onJsonLoaded.
     */
    private void postOrder() {
        // ordersource is 1 only for a new order made online; editing or an offline bundle gives 2.
        orderData.putInt("ordersource", (!editing && !offline) ? 1 : 2);
        orderData.putBoolean("saveLocal", isSaveLocal());
        // For order types 0 and 1, the matching setting is copied into the bundle under its own
        // name, so the server gets the rule with the order.
        if (orderType == 0 || orderType == 1) {
            String name = orderType == 0 ? "必须使用订单进货" : "必须使用订单销售";
            orderData.putBoolean(name, AppUtil.isTrue(permissions.getSettings().get(name)));
        }
        orderData.putInt("type", 0);
        // The URL's UID segment joins the uid, an X, the pt code, a slash and the ZtName.
        String url = String.format("%s/Bill2.api?UID=%sX%s/%s", BaseApplication.getUrl(), BaseApplication.getUid(), BaseApplication.getPtCode(), BaseApplication.getZtName());
        // list1 and list2 are written only for non-empty lists; otherwise the key keeps whatever
        // the bundle held before.
        if (!StringUtils.isEmpty(goodsList)) {
            ParcelableList list = new ParcelableList();
            list.setItems(goodsList);
            orderData.putParcelable("list1", list);
        }
        if (!StringUtils.isEmpty(giftList)) {
            ParcelableList list = new ParcelableList();
            list.setItems(giftList);
            orderData.putParcelable("list2", list);
        }
        requester.post(this, url, orderData);
    }

    /**
     * Checks run only when submit is set; platform types and type 950 skip both. A missing
     * approver fails when approval is required before posting and the type has no multi-level
     * setting. A user without the posting right also fails. Each failure reports through
     * finishWithResult and returns false. On a pass, the production-date rule is copied into the
     * bundle.
     */
    private boolean checkSubmitPermission() {
        if (orderData.getBoolean("submit", false)) {
            if (!StringUtils.isPlatformOrderType(orderType)
                    && AppUtil.toInt(orderData.get("auditid")) <= 0
                    && orderType != 950
                    && !AppUtil.isTrue(permissions.getSettings().get("多级审核" + orderType))
                    && AppUtil.isTrue(permissions.getSettings().get("必须审核后才能过账"))) {
                finishWithResult(false, "请先选择审核人", (int)-1, "", false, null);
                return false;
            } else if (!StringUtils.isPlatformOrderType(orderType)
                    && (orderType != 950)
                    && !AppUtil.isTrue(permissions.getSettings().get("过账"))) {
                finishWithResult(false, "你没有过账权限", (int)-1, "", false, null);
                return false;
            }
            orderData.putBoolean("保质期不为空的商品入库时必须录入生产日期", AppUtil.isTrue(permissions.getSettings().get("保质期不为空的商品入库时必须录入生产日期")));
        }
        return true;
    }

    /**
     * Builds one of two menus. Platform types and type 950 get: 0 提交, then 1 保存本地 or 暂存本地, then 2
     * 提取暂存. Other types get: 0 保存草稿, 1 过账, 2 过账打印, then 3 保存本地 or 暂存本地, then 4 提取暂存. The draft
     * rows appear only while online and not for a retrieved edit.
     */
    private void showActionDialog() {
        // A retrieved edit is a bundle flagged isedit that also holds orders; such bills do not
        // offer the draft rows.
        final boolean isRetrieved = AppUtil.isTrue(orderData.get("isedit")) && orderData.containsKey("orders");
        OnClickListener listener;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1);
        if (StringUtils.isPlatformOrderType(orderType) || orderType == 950) {
            // The submit flag is set early here and replaced on click by whether row 0 was picked.
            orderData.putBoolean("submit", true);
            adapter.add("提交");
            if (BaseApplication.isOfflineMode() || offline)
                adapter.add("保存本地");
            else if (!isRetrieved) {
                adapter.add("暂存本地");
                adapter.add("提取暂存");
            }

            listener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The row comes from selectedAction, set by the row listener; which here only
                    // names the button.
                    ready = false;
                    orderData.putBoolean("submit", (selectedAction == 0));
                    if (checkSubmitPermission()) {
                        ((BaseActivity)context).showLoadingDialog();
                        // Offline, row 1 gives mode 1 and the rest give 3; online, row 1 gives 2
                        // and the rest give 4. For example, 提交 picked online gives mode 4, so
                        // submitBill may fetch a bill number.
                        if (BaseApplication.isOfflineMode())
                            mode = selectedAction == 1 ? 1 : 3;
                        else
                            mode = selectedAction == 1 ? 2 : 4;
                        if (selectedAction == 1 && !BaseApplication.isOfflineMode()) {
                            requester = PriceProviderFactory.createPriceProvider(context, 2);
                        } else if (!BaseApplication.isOfflineMode() || selectedAction == 1) {
                            createRequester();
                        } else
                            requester = PriceProviderFactory.createPriceProvider(context, 3);
                        // byForca is true only for row 0, so an offline bundle clears its line ids
                        // only when submitting.
                        if (isRetrieved)
                            resetListIds(selectedAction < 1);
                        // Draft rows are handled here only while online with a bundle that is not
                        // offline; offline, row 1 goes through submitBill with mode 1 and saves
                        // locally.
                        if (selectedAction != 0 && !BaseApplication.isOfflineMode() && !offline) {
                            if (selectedAction == 1) {
                                if (!StringUtils.isEmpty(goodsList) || !StringUtils.isEmpty(giftList)) {
                                    // The draft file is keyed by account, user and order type.
                                    File file = new File(context.getFilesDir(), BaseApplication.getZtName() + BaseApplication.getUserName() + orderType);
                                    StringUtils.saveBundle(file, ((BaseOrderAdd) context).updateCursorWidth());
                                    finishWithResult(true, "暂存单据保存成功", 0, "", false, null);
                                } else {
                                    finishWithResult(false, "没有明细条目不能暂存", -1, "", false, null);
                                }
                            } else if (selectedAction == 2) {
                                File file = new File(context.getFilesDir(), BaseApplication.getZtName() + BaseApplication.getUserName() + orderType);
                                if (file.exists() && context instanceof BaseOrderAdd) {
                                    Bundle data = StringUtils.loadBundle(file);
                                    if (data != null) {
                                        ((BaseOrderAdd) context).restoreFromBundle(data);
                                        // A restored draft is reported with success false and
                                        // billId 0, then the presenter remembers it so a later
                                        // submit deletes the file.
                                        finishWithResult(false, "提取暂存单据成功", 0, "", false, null);
                                        draftLoaded = true;
                                        return;
                                    }
                                }
                                finishWithResult(false, "你没有暂存本地的单据", 0, "", false, null);
                            }
                        } else {
                            submitBill();
                        }
                    }
                }
            };
        } else {
            adapter.add("保存草稿");
            adapter.add("过账");
            adapter.add("过账打印");
            if (BaseApplication.isOfflineMode() || offline) {
                adapter.add("保存本地");
            } else if (!isRetrieved) {
                adapter.add("暂存本地");
                adapter.add("提取暂存");
            }
            listener = new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ready = false;
                    // Same mapping as the other menu, keyed on row 3: offline, row 3 gives mode 1
                    // and the rest give 3; online, row 3 gives 2 and the rest give 4.
                    if (BaseApplication.isOfflineMode())
                        mode = selectedAction == 3 ? 1 : 3;
                    else
                        mode = selectedAction == 3 ? 2 : 4;
                    if (selectedAction == 3 && !BaseApplication.isOfflineMode()) {
                        requester = PriceProviderFactory.createPriceProvider(context, 2);
                    } else if (selectedAction >= 3 || !BaseApplication.isOfflineMode()) {
                        createRequester();
                    } else
                        requester = PriceProviderFactory.createPriceProvider(context, 3);

                    if (isRetrieved) {
                        // byForca is true for rows 0 to 2, meaning draft, post and post-and-print.
                        resetListIds(selectedAction < 3);
                    }
                    // Rows 0 to 2, and every row when offline, go into the submit chain. submit is
                    // true only for rows 1 and 2; for example, row 0 saves a server draft, and
                    // offline row 3 saves locally with submit false.
                    if (selectedAction < 3 || BaseApplication.isOfflineMode() || offline) {
                        orderData.putBoolean("submit", (selectedAction != 0 && selectedAction != 3));
                        if (checkSubmitPermission()) {
                            // With a card number, queryMemberCard runs first and then continues
                            // the chain itself.
                            if (!StringUtils.isEmpty((Object) orderData.get("memcardno")))
                                queryMemberCard();
                            else
                                submitBill();
                        }
                    } else {
                        if (selectedAction == 3) {
                            if (!StringUtils.isEmpty(goodsList) || !StringUtils.isEmpty(giftList)) {
                                File file = new File(context.getFilesDir(), BaseApplication.getZtName() + BaseApplication.getUserName() + orderType);
                                StringUtils.saveBundle(file, ((BaseOrderAdd)context).updateCursorWidth());
                                // Here mode is 2, so isSaveLocal holds, and an edited bill has its
                                // ids cleared after the draft is written.
                                resetListIds(true);
                                finishWithResult(true, "暂存单据保存成功", 0, "", false, null);
                            } else {
                                finishWithResult(false, "没有明细条目不能暂存", -1, "", false, null);
                            }
                        } else if (selectedAction == 4) {
                            File file = new File(context.getFilesDir(), BaseApplication.getZtName() + BaseApplication.getUserName() + orderType);
                            // The bundle is read before the file's existence is checked, and both
                            // must succeed for a restore.
                            Bundle data = StringUtils.loadBundle(file);
                            if (file.exists() && data != null) {
                                ((BaseOrderAdd) context).restoreFromBundle(data);
                                finishWithResult(false, "提取暂存单据成功", 0, "", false, null);
                                draftLoaded = true;
                            } else {
                                finishWithResult(false, "你没有暂存本地的单据", 0, "", false, null);
                            }
                        }
                    }
                }
            };
        }
        // The dialog opens with the previous choice already checked.
        showChoiceDialog(adapter, selectedAction, listener);
    }


    /**
     * Builds the parameters for request 94 for one line, in the fixed order the server expects.
     * The staff slot takes the bundle's staffid for a super user and BaseApplication.getId() for
     * others.
     */
    private List<Object> buildStockParams(Map<String, String> item, int billType) {
        List<Object> values = new ArrayList<>();
        values.add(94);
        values.add(orderType);
        values.add(AppUtil.toInt(item.get("商品ID")));
        values.add(orderData.get("partnerid"));
        values.add(AppUtil.toInt(item.get("单位ID")));
        values.add(getStockId(billType));
        if (BaseApplication.isSuperUser())
            values.add(orderData.getInt("staffid"));
        else
            values.add(BaseApplication.getId());
        values.add(0);
        values.add(orderData.get("orderdate"));
        values.add(BaseApplication.getLoginUserId());
        values.add(AppUtil.classifyCode(orderType));
        values.add(orderData.get("memcardno"));
        values.add(orderData.get("departid"));
        return values;
    }

    /**
     * Tapping a row only records selectedAction and clears isdelete; the real work runs on the
     * positive button. The negative button and cancelling set ready back to true so the caller can
     * start again.
     */
    private void showChoiceDialog(ArrayAdapter<String> adapter, int which, OnClickListener listener) {
        OnClickListener splitListener = new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectedAction = which;
                orderData.putBoolean("isdelete", false);
            }
        };
        OnCancelListener cancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ready = true;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setSingleChoiceItems(adapter, which, splitListener)
                .setPositiveButton("确定", listener)
                .setNegativeButton("取消", new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ready = true;
                    }
                })
                .setOnCancelListener(cancelListener);
        builder.show();
    }

    /**
     * A new BillCostCallback is made for each list, and the list's first line is queried; the same
     * callback then carries the walk through the rest.
     */
    private void fetchItemStock(List<Map<String, String>> list, int how) {
        DataCallback callback = new BillCostCallback(list, how);
        requester.queryList(callback, buildStockParams(list.get(0), how));
    }

    /**
     * Recomputes 金额 as 单价 times 数量 and 折后金额 as 折后单价 times 数量, at AMOUNT_SCALE. For example, 单价
     * 2.5, 折后单价 2 and 数量 4 give 10 and 8. A quantity over the limit becomes 0 first. A 折后金额 over
     * the limit zeroes all three fields.
     */
    private void computeLineAmount(Map<String, String> item) {
        BigDecimal price = AppUtil.toBigDecimal((Object) item.get("单价"));
        BigDecimal prodPrice = AppUtil.toBigDecimal((Object) item.get("折后单价"));
        BigDecimal quantity = AppUtil.toBigDecimal((Object) item.get("数量"));
        if (AppUtil.exceedsLimit(quantity, context, true)) {
            item.put("数量", "0");
            quantity = BigDecimal.ZERO;
        }
        item.put("金额", AppUtil.formatAmount(price.multiply(quantity), StringUtils.AMOUNT_SCALE));
        item.put("折后金额", AppUtil.formatAmount(prodPrice.multiply(quantity), StringUtils.AMOUNT_SCALE));
        if (AppUtil.exceedsLimit((Comparable) item.get("折后金额"), context, true)) {
            item.put("数量", "0");
            item.put("金额", "0");
            item.put("折后金额", "0");
        }
    }

    /**
     * Request 58 rebuilds the lines from the server. The transformer runs before onDataLoaded, so the
     * lists are fresh when the listener and the code handling see them.
     */
    private void loadOrderItems(final JSONObject data, final int billId, String msg) {
        final DataCallback loadCallback = new DataCallback() {

            @Override
            public void onDataLoaded(List<Map<String, String>> resList, String[] strings, boolean empty) {

                // A non-empty reply tells the listener about the new lists, then re-examines the
                // original post result for a code needing action. An unhandled code reports msg
                // with the bill id.
                if (!empty) {
                    if (listener != null) {
                        listener.onItemsChanged(billId, goodsList, giftList);
                    }
                    try {
                        if (!handleServerCode(data, billId))
                            finishWithResult(false, msg, billId, null, false, null);
                    } catch (JSONException e) {
                        // A JSON error while handling the code is only printed, so no result is
                        // reported for it.
                        e.printStackTrace();
                    }
                } else {
                    finishWithResult(false, msg, (int) -1, null, false, null);
                }
            }

            @Override
            public void onRequestError(String message, Exception e) {
                if (e != null)
                    e.printStackTrace();
                ready = true;
                // A blank error message falls back to the msg of the post reply.
                finishWithResult(false, StringUtils.isEmpty((Object) message) ? msg : message, (int) -1, null, false, null);
            }
        };
        Function1<DataResult, DataResult> transformer = new Function1<DataResult, DataResult>() {
            @Override
            public DataResult invoke(DataResult result) {
                List<Map<String, String>> resList = result.getRows();
                // The fields get new lists here, so lists handed out before this point are no
                // longer the ones the presenter edits.
                goodsList = new ArrayList<>();
                // Order type 14 splits lines by 显示类型: 出库商品 lines go to goodsList and the rest to
                // giftList.
                if (orderType == 14) {
                    giftList = new ArrayList<>();
                    for (Map<String, String> item : resList) {
                        item.put("名称", item.get("商品名称"));
                        item.put("单位名称", item.get("单位"));
                        item.put("成本单价", item.get("成本价"));
                        item.put("notes", item.get("备注"));
                        if ("出库商品".equals(item.get("显示类型")))
                            goodsList.add(item);
                        else
                            giftList.add(item);
                    }
                } else {
                    for (Map<String, String> item : resList) {
                        item.put("notes", item.get("备注"));
                        item.put("名称", item.get("商品名称"));
                        item.put("单位名称", item.get("单位"));
                        item.put("成本单价", item.get("成本价"));
                        item.put("notes", item.get("备注"));
                        // Type 101 lines become a single unit priced at their 折后金额, with discount
                        // 100.
                        if (orderType == 101) {
                            item.put("单价", item.get("折后金额"));
                            item.put("折后单价", item.get("折后金额"));
                            item.put("折扣", "100");
                            item.put("数量", "1");
                        }
                        goodsList.add(item);
                    }
                }
                // orderid is set to the server's bill id, so the next post targets that bill.
                orderData.putInt("orderid", billId);
                ready = true;
                ParcelableList list = new ParcelableList();
                list.setItems(goodsList);
                orderData.putParcelable("list1", list);
                if (!StringUtils.isEmpty(giftList)) {
                    list = new ParcelableList();
                    list.setItems(giftList);
                    orderData.putParcelable("list2", list);
                }
                return result;
            }
        };

        // Reload the bill's detail lines from the server.
        requester.queryMapped(loadCallback, transformer, 58,
                orderType, StringUtils.isPlatformOrderType(orderType) ? 2 : 0, billId, BaseApplication.getLoginUserId());
    }

    /**
     * Resets ready before notifying, so a listener can start another submit from its callback.
     */
    private void finishWithResult(boolean success, String message, int billId, String billSn, boolean needAudit, String guid) {
        ready = true;
        if (listener != null)
            listener.onSubmitFinished(success, message, billId, billSn, needAudit, guid);
        ((BaseActivity)context).dismissLoadingLater(true);
    }

    private boolean promptCostForItem(int listId, boolean negative, int newId) {
        boolean found = false;
        if (negative) {
            for (Map<String, String> row : goodsList)
                if (listId == Math.abs(AppUtil.toInt(row.get("ListID")))) {
                    // Prompt for cost price.
                    DialogUtils.showToast(context, "请输入成本价");
                    promptCostPrice(row, newId);
                    found = true;
                    break;
                }
            if (!found && orderType == 14 && giftList != null) {
                for (Map<String, String> row : giftList) {
                    if (listId == Math.abs(AppUtil.toInt(row.get("ListID")))) {
                        // Prompt for cost price.
                        DialogUtils.showToast(context, "请输入成本价");
                        promptCostPrice(row, newId);
                        found = true;
                        break;
                    }
                }
            }
        } else {
            if (goodsList.size() > listId) {
                // Prompt for cost price.
                DialogUtils.showToast(context, "请输入成本价");
                promptCostPrice(goodsList.get(listId), -1);
                found = true;
            } else if (giftList != null) {
                listId -= goodsList.size();
                if (listId < giftList.size()) {
                    // Prompt for cost price.
                    DialogUtils.showToast(context, "请输入成本价");
                    promptCostPrice(giftList.get(listId), -1);
                    found = true;
                }
            }
        }
        ready = true;
        return found;
    }

    /**
     * A ListID of 0 marks a line with no server id, which makes onJsonLoaded reload the lines
     * before handling the code.
     */
    private static boolean hasUnassignedItem(List<Map<String, String>> itemList) {
        if (!StringUtils.isEmpty(itemList)) {
            for (Map<String, String> details : itemList) {
                if (AppUtil.toInt(details.get("ListID")) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Code -102 asks for a cost price for the line in ListID, failing when no line matches. Codes
     * -5002 and -5003 open the low-price dialog. When the dialog reports 1, TeamNo or DZSign is
     * set to 1, depending on the flag, and the order posts again. A 0 cancels. Any other value
     * fails only when the flag is set. Returns whether the code was one of these.
     */
    private boolean handleServerCode(final JSONObject result, final int billId) throws JSONException {
        boolean handled = false;
        int code = result.getInt("Re");
        if (code == -102) {
            handled = true;
            if (!promptCostForItem(result.getInt("ListID"), true, (int) billId))
                finishWithResult(false, "未定位到成本价商品，请重试！", (int) -1, null, false, null);
        } else if (code == -5002 || code == -5003) {
            handled = true;
            permissions.setResultCallback(new Function2<Integer, Boolean, Unit>() {

                @Override
                public Unit invoke(Integer result, Boolean flag) {
                    if (result == 1) {
                        orderData.putInt(flag ? "TeamNo" : "DZSign", 1);
                        postOrder();
                    } else if (result == 0) {
                        finishWithResult(false, "提交流程已被取消！", billId, "", false, null);
                    } else if (flag) {
                        finishWithResult(false, "你没有低于最低售价过账权限", billId, "", false, null);
                    }
                    return null;
                }
            });
            permissions.showWarningDialog(billId, code == -5002);
        }
        return handled;
    }

    /**
     * Request 105 with the order type and bill id; its reply and errors are ignored.
     */
    public void sendStatusUpdate(int billId) {
        DataCallback mCallback = new DataCallback() {

            @Override
            public void onDataLoaded(List<Map<String, String>> resList, String[] strings, boolean empty) {
            }

            @Override
            public void onRequestError(String message, Exception e) {
            }
        };
        requester.query(mCallback, 105, orderType, billId);
    }

    /**
     * Also swaps the requester for a provider of kind 3 until a dialog choice or loadOrder path
     * replaces it.
     */
    public void setEditMode(boolean mode) {
        editing = mode;
        requester = PriceProviderFactory.createPriceProvider(context, 3);
    }

    // Modes 1 and 2 mean the bill is saved locally.
    public boolean isSaveLocal() {
        return mode == 2 || mode == 1;
    }

    /**
     * Read when the chain reaches the card lookup or the editing branch of loadOrder.
     */
    public void setAutoSubmit(boolean submit) {
        autoSubmit = submit;
    }

    public boolean isReady() {
        return ready;
    }

    public int getChoice() { return selectedAction; }

    /**
     * Used when no dialog picks the mode, as in the editing path of loadOrder, where mode 3 forces
     * a reset of line ids.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Entry point. The bundle and each line map are copied, so the chain's edits do not reach the
     * caller's maps. When the type changes, settings are loaded asynchronously. On success,
     * loadOrder runs again with the same bundle and now takes the other branch, because orderType
     * already matches.
     */
    public void loadOrder(final Bundle data) {
        // Immutable empty lists stand in until list1 or list2 are found; they are only read, never
        // added to.
        goodsList = Collections.emptyList();
        giftList = Collections.emptyList();
        orderNo = data.getString("orderno");
        offline = data.getBoolean("offline", false);
        orderData = new Bundle(data);
        Parcelable parcel1 = data.getParcelable("list1");
        List<Map<String, String>> list;
        if (parcel1 instanceof ParcelableList) {
            list = ((ParcelableList)parcel1).getItems();
            goodsList = new ArrayList<>(list.size());
            for (Map<String, String> item : list) {
                Map<String, String> copy = new HashMap<>(item);
                goodsList.add(copy);
            }
        }
        Parcelable parcel2 = data.getParcelable("list2");
        if (parcel2 instanceof ParcelableList) {
            list = ((ParcelableList)parcel2).getItems();
            giftList = new ArrayList<>(list.size());
            for (Map<String, String> item : list) {
                Map<String, String> copy = new HashMap<>(item);
                giftList.add(copy);
            }
        }
        if (orderType != AppUtil.toInt(data.get("ordertypeid"))) {
            orderType = AppUtil.toInt(data.get("ordertypeid"));
            permissions = new LowPriceChecker(context, orderType);
            permissions.loadSettings(orderType, new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean input) {
                    if (input)
                        loadOrder(data);
                    else
                        finishWithResult(false, "获取权限失败", -1, "", false, null);
                    return null;
                }
            });
        } else {
            if (editing) {
                // ready turns false before the checks; a failed permission check turns it true
                // again through finishWithResult.
                ready = false;
                if (checkSubmitPermission()) {
                    if (mode == 3)
                        resetListIds(true);
                    if (!StringUtils.isEmpty(orderData.get("memcardno")))
                        queryMemberCard();
                    else if (autoSubmit) {
                        if (!StringUtils.isEmpty(goodsList))
                            refreshItems(goodsList);
                        else if (!StringUtils.isEmpty(giftList))
                            refreshItems(giftList);
                    } else
                        submitBill();
                }
            } else {
                showActionDialog();
            }
        }
    }

    @Override
    public void onRequestError(String message, Exception e) {
        if (e != null)
            e.printStackTrace();
        finishWithResult(false, message, -1, null, false, null);
    }

    /**
     * Post replies arrive through onJsonLoaded instead.
     */
    @Override
    public void onDataLoaded(List<Map<String, String>> resList, String[] strings, boolean empty) {
    }

    public void setListener(OrderListener listener) {
        this.listener = listener;
    }

    /**
     * The bill id is taken from o_BillID when it is positive, otherwise from the top-level BillID,
     * otherwise 0. The message starts as the Result text and Mess replaces it when present. A
     * positive id with a negative Re means the server wants action; a positive id with a message
     * containing 成功 or GUID is success. Everything else fails with billId -1.
     */
    @Override
    public void onJsonLoaded(JSONObject response) {
        try {
            if (response.has("Result")) {
                int billId;
                // Result may be a plain value rather than an object, in which case it is reported
                // as the message.
                JSONObject result = response.has("Result") && (response.get("Result") instanceof JSONObject) ? response.getJSONObject("Result") : null;
                if (result != null) {
                    if (result.has("o_BillID") && AppUtil.toInt(result.get("o_BillID")) > 0)
                        billId = result.getInt("o_BillID");
                    else
                        billId = response.has("BillID") ? response.getInt("BillID") : 0;
                    String msg = response.getString("Result");
                    if (result.has("Mess"))
                        msg = result.getString("Mess");
                    if (billId > 0 && result.getInt("Re") < 0) {
                        // Lines without a server id are reloaded first, and the code is handled
                        // after the reload.
                        boolean loadNames = hasUnassignedItem(goodsList) || hasUnassignedItem(giftList);
                        int id = billId;
                        if (loadNames)
                            loadOrderItems(result, id, msg);
                        else if (!handleServerCode(result, id))
                            finishWithResult(false, msg, id, null, false, null);
                        // An edited offline bundle that is not marked isedit also sends a status
                        // update for the new bill.
                        if (editing && offline && !AppUtil.isTrue(orderData.get("isedit"))) {
                            sendStatusUpdate(id);
                        }
                    } else if (billId > 0 && (msg.contains("成功") || msg.contains("GUID"))) {
                        // needAudit is true when isMutAudit is 0 or absent.
                        int isAudit = result.has("isMutAudit") ? result.getInt("isMutAudit") : 0;
                        finishWithResult(true, "提交成功", (int) billId, result.getString("o_BillSN"), (isAudit == 0),
                                result.has("GUID") ? result.getString("GUID") : ""
                        );
                        // Only a successful submit of a restored draft removes its draft file.
                        if (draftLoaded) {
                            File file = new File(context.getFilesDir(), BaseApplication.getZtName() + BaseApplication.getUserName() + orderType);
                            if (file.exists())
                                file.delete();
                        }
                    } else {
                        finishWithResult(false, msg, (int) -1, null, false, null);
                    }
                } else {
                    if (response.has("Result"))
                        finishWithResult(false, response.getString("Result"), (int) -1, null, false, null);
                    else if (response.has("错误"))
                        finishWithResult(false, response.getString("错误"), (int) -1, null, false, null);
                    else
                        finishWithResult(false, "未知错误", (int) -1, null, false, null);
                }
            } else {
                // Without Result, 错误 is used, then 消息; if neither exists, the exception lands in
                // the catch below.
                finishWithResult(false, response.has("错误") ? response.getString("错误") : response.getString("消息"), (int) -1, null, false, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            finishWithResult(false, "数据处理失败", (int) -1, null, false, null);
        }
    }

    public void setDraftLoaded(boolean flag) {
        draftLoaded = flag;
    }


    /**
     * Walks one list a line at a time, sending the next request only after the previous reply.
     * Each reply is merged into its line, prices are reformatted, and amounts are recomputed.
     * After the goods list it moves on to a non-empty gift list, and after that list it calls
     * submitBill.
     */
    private class BillCostCallback implements DataCallback {

        private final List<Map<String, String>> list;
        /**
         * The billType passed to buildStockParams and so to getStockId; refreshItems passes 1.
         */
        private final int mode;
        /**
         * Starts at 0, the line fetchItemStock already queried.
         */
        private volatile int position;
        private int index;

        public BillCostCallback(List<Map<String, String>> list, int mode) {
            this.list = list;
            this.mode = mode;
            index = 0;
        }

        private void fetchNext() {
            if (position + 1 < list.size()) {
                position++;
                if (AppUtil.isTrue(list.get(position).get("赠品"))) {
                    fetchNext();
                } else {
                    index = 0;
                    requester.queryList(BillCostCallback.this, buildStockParams(list.get(position), mode));
                }
            } else {
                // The reference check tells the goods walk from the gift walk. The gift walk
                // starts its own callback, so submitBill runs once, after the last list.
                if (list == goodsList && !StringUtils.isEmpty(giftList))
                    refreshItems(giftList);
                else
                    submitBill();
            }
        }

        @Override
        public void onDataLoaded(List<Map<String, String>> resList,
                             String[] strings, boolean empty) {
            // An empty reply advances nothing, so the chain and the submit stop there.
            if (!empty && position < list.size()) {
                // Every field of row 0 is copied over the line, so returned values replace the
                // line's own.
                Map<String, String> result = resList.get(0);
                for (String str : result.keySet()) {
                    list.get(position).put(str, result.get(str));
                }
                // 折后单价 is taken from the returned 折扣单价, and both prices are rounded to PRICE_SCALE
                // before the amounts are recomputed.
                list.get(position).put("折后单价", AppUtil.formatAmount((Object) list.get(position).get("折扣单价"), StringUtils.PRICE_SCALE));
                list.get(position).put("单价", AppUtil.formatAmount((Object) list.get(position).get("单价"), StringUtils.PRICE_SCALE));
                computeLineAmount(list.get(position));
                fetchNext();
            }
        }

        @Override
        public void onRequestError(String message, Exception e) {
            // A failed line shows a toast and the walk moves on, so one error does not stop the
            // submit.
            DialogUtils.showToast(context, "获取商品库存信息失败");
            fetchNext();
        }
    }

    /**
     * onSubmitFinished fires once per finishWithResult call; onItemsChanged fires after the lines
     * are reloaded from the server, with the new lists.
     */
    public interface OrderListener {

        void onSubmitFinished(boolean success, String message, int billId, String billSn, boolean needAudit, String guid);

        void onItemsChanged(int billId, List<Map<String, String>> goodsList, List<Map<String, String>> giftList);
    }

}
