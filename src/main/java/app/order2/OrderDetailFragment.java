/*
 * Shows the full header of one order, filling text views from a Bundle whose keys are the Chinese
 * field labels it displays. On creation, onCreate restores any saved bundle and captions, and
 * onCreateView picks a data provider from the "offline" argument. bindViews then looks up the
 * views and waits for the asynchronous "ordergoods" permission load. Once permissions arrive,
 * amountVisible is set and the order is either drawn at once (captions already present) or fetched
 * by loadDetail. loadDetail merges the first result row into orderData, hands it to the host
 * activity and draws. Clicks on the customer card open popups for texting or dialling the
 * counterparty.
 */
package app.order2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;
import com.fensatra.t1fy.activity.Orders_Detail;

import app.order3.AppUtil;
import app.order3.PopupHelper;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;
import pricing.DataCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener, so both the customer card and the rows inside the popup it opens
 * arrive in onClick.
 */
public class OrderDetailFragment extends BigDecimalFragment implements View.OnClickListener {
    private TextView payAccount, vendorTel, vendorContact, orderMoney, payMoney, alreadyPrepay, priceTracked;
    private TextView orderDate, deliveryDate, orderTime, vendor, telphone, vendorName, vendorNote;
    private TextView outStore, outStoreNum;
    private TextView number, docNo, handIn, store, additions, orderDiscount, alreadyPay, inStoreMoney, outStockMoney, deliveryAddress, cardPay, deliveryMen;
    private TextView docName;
    /**
     * Captions returned by the detail query. A non-null value means orderData already holds the
     * merged detail row, which lets a restored fragment draw without querying again.
     */
    private String[] keywords;
    /**
     * Read from the "type" argument. It selects the branch in showOrder and is sent as the bill
     * type in loadDetail's request.
     */
    private int orderType;
    /**
     * The fragment arguments, later extended with detail fields. It is saved in
     * onSaveInstanceState and read by the click handlers for phone numbers.
     */
    private Bundle orderData;
    private PopupHelper popup;
    private CardView custLayout;
    /**
     * Decided in the permission callback. When false, every money field shows "***" instead of a
     * formatted amount.
     */
    private boolean amountVisible;

    /**
     * Writes the fields shared by all types first, then lets the switch on orderType relabel,
     * fill, hide or show type-specific views. It needs bindViews to have run and orderData to be
     * non-null.
     */
    private void showOrder() {

        docNo.setText(StringUtils.concat("单据编号:", orderData.getString("单据编号")));
        orderDate.setText(StringUtils.concat("单据日期:", orderData.getString("单据日期")));
        handIn.setText(StringUtils.concat("经手人:", orderData.getString("经手人")));
        orderTime.setText(StringUtils.concat("单据时间:", orderData.getString("单据时间")));
        // The amount is masked unless the permission callback allowed amounts. Case 14 may later
        // replace this text, but only when amounts are visible.
        orderMoney.setText(StringUtils.concat("金额:",
                amountVisible ? AppUtil.formatAmount(orderData.getString("金额")) : "***"));
        vendorContact.setText(StringUtils.concat("联系人:", orderData.getString("联系人")));
        vendorTel.setText(StringUtils.concat("联系电话:", orderData.getString("电话")));
        vendorNote.setText(StringUtils.concat("摘要:", orderData.getString("摘要")));
        telphone.setText(StringUtils.concat("手机号:", orderData.getString("往来单位手机")));
        number.setText(StringUtils.concat("数量:", AppUtil.formatAmount(orderData.getString("数量"), StringUtils.QTY_SCALE)));
        vendorName.setText(StringUtils.concat("名称:", orderData.getString("往来单位名称")));
        additions.setText(StringUtils.concat("附加说明:", orderData.getString("附加说明")));
        docName.setText(StringUtils.concat(orderData.getString("单据类型"), "信息"));

        // A type with no case here keeps the layout's default visibility and only the common
        // fields written above.
        switch (orderType) {
            case 0:
                deliveryDate.setText(StringUtils.concat("预付款日期:", orderData.getString("收款日期")));
                // For types 0, 5 and 6, a super user gets the payment account and payment amount
                // rows hidden. Everyone else sees them, with the amount masked per amountVisible.
                if (BaseApplication.isSuperUser()) {
                    payAccount.setVisibility(View.GONE);
                    payMoney.setVisibility(View.GONE);
                } else {
                    payAccount.setText(StringUtils.concat("付款账户:", orderData.getString("收/付款账户")));
                    if (amountVisible)
                        payMoney.setText(StringUtils.concat("付款金额:", AppUtil.formatAmount(orderData.getString("收/付款金额"))));
                    else
                        payMoney.setText("付款金额:***");
                }
                vendor.setText("供应商信息");
                store.setText(StringUtils.concat("仓库:", orderData.getString("库房1")));
                break;
            // Same as type 0 except the date label and its source key, "到货/取货日期" instead of
            // "收款日期".
            case 5:
                deliveryDate.setText(StringUtils.concat("到货日期:", orderData.getString("到货/取货日期")));
                if (BaseApplication.isSuperUser()) {
                    payAccount.setVisibility(View.GONE);
                    payMoney.setVisibility(View.GONE);
                } else {
                    payAccount.setText(StringUtils.concat("付款账户:", orderData.getString("收/付款账户")));
                    if (amountVisible)
                        payMoney.setText(StringUtils.concat("付款金额:", AppUtil.formatAmount(orderData.getString("收/付款金额"))));
                    else
                        payMoney.setText("付款金额:***");
                }
                vendor.setText("供应商信息");
                store.setText(StringUtils.concat("仓库:", orderData.getString("库房1")));
                break;
            // Receipt-side type: it shows customer info, delivery address, deliverer, stored-value
            // payment, the price-tracking flag and prior balances. The last three may still be
            // hidden by the rule after the switch.
            case 1:
                deliveryDate.setText(StringUtils.concat("预收款日期:", orderData.getString("收款日期")));
                payAccount.setText(StringUtils.concat("收款账户:", orderData.getString("收/付款账户")));
                if (amountVisible)
                    payMoney.setText(StringUtils.concat("收款金额:", AppUtil.formatAmount(orderData.getString("收/付款金额"))));
                else
                    payMoney.setText("收款金额:***");
                vendor.setText("客户信息");
                alreadyPay.setVisibility(View.VISIBLE);
                alreadyPrepay.setVisibility(View.VISIBLE);
                orderDiscount.setVisibility(View.VISIBLE);
                deliveryAddress.setVisibility(View.VISIBLE);
                deliveryAddress.setText(StringUtils.concat("送货地址:", orderData.getString("送货地址")));
                // Whichever branch runs, it writes the final text of all four balance rows, so
                // their shown value depends only on amountVisible.
                if (amountVisible) {
                    payMoney.setText(StringUtils.concat("收款金额:", AppUtil.formatAmount(orderData.getString("收/付款金额"))));
                    orderDiscount.setText(StringUtils.concat("整单优惠:", AppUtil.formatAmount(orderData.getString("整单折让"))));
                    alreadyPay.setText(StringUtils.concat("此前应收:", AppUtil.formatAmount(orderData.getString("此前应收/付"))));
                    alreadyPrepay.setText(StringUtils.concat("此前预收:",
                            AppUtil.formatAmount(orderData.getString("此前预收/付"))));
                } else {
                    payMoney.setText("收款金额:***");
                    orderDiscount.setText("整单优惠:***");
                    alreadyPay.setText("此前应收:***");
                    alreadyPrepay.setText("此前预收:***");
                }
                // AppUtil.isTrue turns the stored string into a yes/no label, so any value it
                // rejects is shown as "否".
                priceTracked.setText(StringUtils.concat("价格跟踪本单:",
                        AppUtil.isTrue(orderData.getString("价格跟踪本单"))?"是":"否"));
                store.setText(StringUtils.concat("仓库:", orderData.getString("库房1")));
                cardPay.setVisibility(View.VISIBLE);
                priceTracked.setVisibility(View.VISIBLE);
                deliveryMen.setText(StringUtils.concat("送货人:", orderData.getString("送货人")));
                deliveryMen.setVisibility(View.VISIBLE);
                cardPay.setText(String.format("储值支付:%s", amountVisible ?
                        AppUtil.formatAmount(orderData.getString("储值卡支付")): "***"));
                break;
            // Like type 1 but labelled as a payment, with the date and price-tracking rows hidden
            // and no delivery address or deliverer.
            case 4:
                payAccount.setText(StringUtils.concat("付款账户:", orderData.getString("收/付款账户")));
                if (amountVisible)
                    payMoney.setText(StringUtils.concat("付款金额:", AppUtil.formatAmount(orderData.getString("收/付款金额"))));
                else
                    payMoney.setText("付款金额:***");
                vendor.setText("客户信息");
                deliveryDate.setVisibility(View.GONE);
                alreadyPay.setVisibility(View.VISIBLE);
                alreadyPrepay.setVisibility(View.VISIBLE);
                orderDiscount.setVisibility(View.VISIBLE);
                if (amountVisible) {
                    payMoney.setText(StringUtils.concat("付款金额:", AppUtil.formatAmount(orderData.getString("收/付款金额"))));
                    orderDiscount.setText(StringUtils.concat("整单优惠:", AppUtil.formatAmount(orderData.getString("整单折让"))));
                    alreadyPay.setText(StringUtils.concat("此前应收:", AppUtil.formatAmount(orderData.getString("此前应收/付"))));
                    alreadyPrepay.setText(StringUtils.concat("此前预收:",
                            AppUtil.formatAmount(orderData.getString("此前预收/付"))));
                } else {
                    payMoney.setText("付款金额:***");
                    orderDiscount.setText("整单优惠:***");
                    alreadyPay.setText("此前应收:***");
                    alreadyPrepay.setText("此前预收:***");
                }
                priceTracked.setVisibility(View.GONE);
                store.setText(StringUtils.concat("仓库:", orderData.getString("库房1")));
                cardPay.setVisibility(View.VISIBLE);
                cardPay.setText(String.format("储值支付:%s", amountVisible ?
                        AppUtil.formatAmount(orderData.getString("储值卡支付")): "***"));
                break;
            // Two-warehouse type: "库房2" feeds the outbound rows and "库房1" the inbound rows, and
            // the shared quantity row is relabelled as the inbound quantity.
            case 14:
                payAccount.setText(StringUtils.concat("收款账户:", orderData.getString("收/付款账户")));
                outStore.setText(StringUtils.concat("出库仓库:", orderData.getString("库房2")));
                outStoreNum.setText(StringUtils.concat("出库数量:", AppUtil.formatAmount(orderData.getString("出库数量"), StringUtils.QTY_SCALE)));
                store.setText(StringUtils.concat("入库仓库:", orderData.getString("库房1")));
                number.setText(StringUtils.concat("入库数量:", AppUtil.formatAmount(orderData.getString("入库数量"), StringUtils.QTY_SCALE)));
                vendor.setText("客户信息");
                deliveryDate.setVisibility(View.GONE);
                alreadyPay.setVisibility(View.VISIBLE);
                alreadyPrepay.setVisibility(View.VISIBLE);
                outStoreNum.setVisibility(View.VISIBLE);
                inStoreMoney.setVisibility(View.VISIBLE);
                outStore.setVisibility(View.VISIBLE);
                outStockMoney.setVisibility(View.VISIBLE);
                if (amountVisible) {
                    // orderMoney becomes the difference taken from "含税金额" only here. With amounts
                    // hidden it keeps the "金额:***" text set earlier, and orderDiscount keeps its
                    // layout visibility.
                    orderMoney.setText(StringUtils.concat("差额:", AppUtil.formatAmount(orderData.getString("含税金额"))));
                    inStoreMoney.setText(StringUtils.concat("入库金额:", AppUtil.formatAmount(orderData.getString("入库金额"))));
                    outStockMoney.setText(StringUtils.concat("出库金额:", AppUtil.formatAmount(orderData.getString("出库金额"))));
                    orderDiscount.setText(StringUtils.concat("整单优惠:",
                            AppUtil.formatAmount(orderData.getString("整单折让"))));
                    orderDiscount.setVisibility(View.VISIBLE);
                    alreadyPay.setText(StringUtils.concat("此前应收:", AppUtil.formatAmount(orderData.getString("此前应收/付"))));
                    alreadyPrepay.setText(StringUtils.concat("此前预收:",
                            AppUtil.formatAmount(orderData.getString("此前预收/付"))));
                    payMoney.setText(StringUtils.concat("收款金额:", AppUtil.formatAmount(orderData.getString("收/付款金额"))));
                } else {
                    inStoreMoney.setText("入库金额:***");
                    payMoney.setText("收款金额:***");
                    alreadyPay.setText("此前应收:***");
                    alreadyPrepay.setText("此前预收:***");
                    outStockMoney.setText("出库金额:***");
                }
                break;
            // Mirrors types 0 and 5 with receipt labels and the customer info heading.
            case 6:
                deliveryDate.setText(StringUtils.concat("取货日期:", orderData.getString("到货/取货日期")));
                if (BaseApplication.isSuperUser()) {
                    payAccount.setVisibility(View.GONE);
                    payMoney.setVisibility(View.GONE);
                } else {
                    payAccount.setText(StringUtils.concat("收款账户:", orderData.getString("收/付款账户")));
                    if (amountVisible)
                        payMoney.setText(StringUtils.concat("收款金额:", AppUtil.formatAmount(orderData.getString("收/付款金额"))));
                    else
                        payMoney.setText("收款金额:***");
                }
                vendor.setText("客户信息");
                store.setText(StringUtils.concat("仓库:", orderData.getString("库房1")));
                break;
            // Two-warehouse type with no payment rows and no customer card.
            case 7:
                outStore.setText(StringUtils.concat("出库仓库:", orderData.getString("库房2")));
                store.setText(StringUtils.concat("入库仓库:", orderData.getString("库房1")));
                outStore.setVisibility(View.VISIBLE);
                deliveryDate.setVisibility(View.GONE);
                payAccount.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                // move the quantity line into the stock section
                ((ViewGroup)number.getParent()).removeView(number);
                ((ViewGroup)outStore.getParent()).addView(number, 9);
                // With the card gone, the customer popup in onClick cannot be opened for this
                // type.
                custLayout.setVisibility(View.GONE);
                break;
            // Hides stock, date, quantity and payment rows, and shows only the whole-order
            // discount. Its masked form carries a trailing space.
            case 101:
                store.setVisibility(View.GONE);
                deliveryDate.setVisibility(View.GONE);
                number.setVisibility(View.GONE);
                payAccount.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                orderDiscount.setText(StringUtils.concat("整单优惠:",
                        amountVisible ? AppUtil.formatAmount(orderData.getString("整单折让")) : "*** "));
                orderDiscount.setVisibility(View.VISIBLE);
                vendor.setText("客户信息");
                break;
            // Hides the customer card, payment rows, order amount and date.
            case 950:
                custLayout.setVisibility(View.GONE);
                payAccount.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                orderMoney.setVisibility(View.GONE);
                deliveryDate.setVisibility(View.GONE);
                store.setText(StringUtils.concat("仓库:", orderData.getString("仓库")));
                // The warehouse id and name are copied into "库存2ID" and "库房2". Because this
                // happens inside showOrder, the copies are written after loadDetail has passed
                // orderData to the activity. They are still included when the bundle is saved.
                orderData.putString("库存2ID", orderData.getString("仓库ID"));
                orderData.putString("库房2", orderData.getString("仓库"));
                vendorNote.setText(StringUtils.concat("摘要:", orderData.getString("摘要")));
                additions.setText(StringUtils.concat("附加说明:", orderData.getString("附加说明")));
                break;
        }
        // Runs after every case: unless the user is a super user or on platform/demo, these three
        // rows are hidden even where types 1 and 4 made them visible.
        if (!BaseApplication.isSuperUser() && !BaseApplication.isPlatformOrDemo()) {
            cardPay.setVisibility(View.GONE);
            deliveryAddress.setVisibility(View.GONE);
            deliveryMen.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up all the views, wires clicks, then starts the permission load whose callback decides
     * what is shown. It must run after dataCapture is set, because that callback may call
     * loadDetail.
     */
    private void bindViews(View view) {
        custLayout = (CardView)view.findViewById(R.id.custlayout);
        docName = (TextView) view.findViewById(R.id.docname);
        vendor = (TextView) view.findViewById(R.id.vendor);
        docNo = (TextView) view.findViewById(R.id.docno);
        orderTime = (TextView) view.findViewById(R.id.order_time);
        orderDate = (TextView) view.findViewById(R.id.order_date);
        deliveryDate = (TextView) view.findViewById(R.id.delivery_date);

        orderMoney = (TextView) view.findViewById(R.id.order_money);
        store = (TextView) view.findViewById(R.id.store);
        payAccount = (TextView) view.findViewById(R.id.pay_account);
        payMoney = (TextView) view.findViewById(R.id.pay_money);

        handIn = (TextView) view.findViewById(R.id.handin);
        vendorName = (TextView) view.findViewById(R.id.v_name);
        vendorContact = (TextView) view.findViewById(R.id.v_contact);
        vendorTel = (TextView) view.findViewById(R.id.v_tel);
        vendorNote = (TextView) view.findViewById(R.id.v_note);
        telphone = (TextView) view.findViewById(R.id.telphone);
        number = (TextView) view.findViewById(R.id.number);
        additions = (TextView) view.findViewById(R.id.additions);
        orderDiscount = (TextView) view.findViewById(R.id.orderdiscount);
        alreadyPay = (TextView) view.findViewById(R.id.alreadypay);
        alreadyPrepay = (TextView) view.findViewById(R.id.alreadyprepay);
        priceTracked = (TextView) view.findViewById(R.id.pricetracked);
        outStore = (TextView) view.findViewById(R.id.outstore);
        outStoreNum = (TextView) view.findViewById(R.id.outstorenum);
        inStoreMoney = (TextView) view.findViewById(R.id.instoremoney);
        outStockMoney = (TextView) view.findViewById(R.id.outstockmoney);
        deliveryAddress = (TextView) view.findViewById(R.id.deliveryadd);
        cardPay = (TextView) view.findViewById(R.id.cardpay);
        deliveryMen = (TextView) view.findViewById(R.id.deliverymen);

        // Only the card is registered directly. The popup gets the same listener so its inner rows
        // reach onClick too.
        custLayout.setOnClickListener(this);
        popup = PopupHelper.create();
        popup.setClickListener(this);

        // The callback fires later, so no order data is drawn until the "ordergoods" permissions
        // have been loaded.
        new PermissionManager(getActivity(), "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> permissions) {
                // This replaces any bundle restored in onCreate with the arguments object itself.
                // Later putString calls in loadDetail and showOrder therefore write into the
                // fragment's arguments. With no arguments, orderType keeps its previous value.
                orderData = getArguments();
                if (orderData != null)
                    orderType = orderData.getInt("type");
                // The map must contain this key, since booleanValue is called on the looked-up
                // value.
                amountVisible = permissions.get("查看金额权限").booleanValue();
                // Types 5 and 0 also need the cost permission. For example, amount permission true
                // and cost permission false gives amountVisible false, so every money field shows
                // "***".
                if ((orderType == 5 || orderType == 0) && amountVisible) {
                    amountVisible = permissions.get("查看成本权限").booleanValue();
                }
                // keywords is only non-null after a restore of a state saved once details had
                // loaded, so the saved fields are drawn without a new request.
                if (keywords != null)
                    showOrder();
                else
                    loadDetail();
            }
        });
    }

    /**
     * The bundle should carry "type" and "单据ID" and may carry "billState" and "offline".
     * onCreateView reads getArguments() without a null check, so a bundle must be supplied.
     */
    public static OrderDetailFragment newInstance(Bundle bundle) {
        OrderDetailFragment fragment = new OrderDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sends an asynchronous detail query built from the order's identifiers. The callback either
     * reports an error toast or merges the result and draws.
     */
    private void loadDetail() {
        DataCallback callback = new DataCallback() {
            @Override
            public void onRequestError(String message, Exception e) {
                DialogUtils.showToast(getActivity(), message);
            }

            @Override
            public void onDataLoaded(List<Map<String, String>> dataList, String[]
                    caption, boolean empty) {
                // keywords is set only on a non-empty result, so a later restore treats the order as loaded.
                if (empty || getActivity() == null) {
                    // keywords stays null in this branch, so a later recreation queries again
                    // instead of drawing partial data.
                    DialogUtils.showToast(getActivity(), "没有找到单据的明细数据");
                } else {
                    keywords = caption;
                    // A non-empty result has at least one row, so get(0) is safe. Only the
                    // first row is used. Its keys overwrite bundle entries with the same name.
                    Map<String, String> map = dataList.get(0);
                    // For example, a row {"摘要": "x"} replaces any existing "摘要" in orderData,
                    // while keys the row lacks keep their bundle values.
                    for (String key : map.keySet()) {
                        orderData.putString(key, map.get(key));
                    }
                    ((Orders_Detail) getActivity()).onOrderLoaded(orderData);
                    // The host must be an Orders_Detail, or the cast throws ClassCastException. It
                    // receives orderData before showOrder runs.
                    showOrder();
                }
            }
        };
        // request id, bill type, bill state, bill id, user id
        List<Object> params = new ArrayList<>();
        params.add(57);
        params.add(orderType);
        // When the bundle has no "billState", the value 2 is sent.
        params.add(orderData.getInt("billState", 2));
        // The order id is stored as a string and converted with AppUtil.toInt before sending.
        params.add(AppUtil.toInt(orderData.getString("单据ID")));
        params.add(BaseApplication.getLoginUserId());
        // The provider chosen in onCreateView answers through the callback above.
        dataCapture.queryList(callback, params);
    }

    @Override
    public void onClick(View view) {
        // The card opens the customer popup. Its rows then either start an SMS, switch to the
        // phone popup, or dial one of the two stored numbers.
        switch (view.getId()) {
            case R.id.custlayout:
                popup.inflateContent(getActivity(), R.layout.popcustomer);
                popup.show(custLayout);
                break;
            case R.id.mmslayout:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // "电话" is texted only when the unit's mobile fails AppUtil.isMobilePhone and "电话"
                // passes it. For example, a blank mobile and a valid "电话" send to "电话"; in every
                // other case the unit mobile is used.
                if (!AppUtil.isMobilePhone(orderData.getString("往来单位手机")) &&
                        AppUtil.isMobilePhone(orderData.getString("电话")))
                    intent.setData(Uri.parse("smsto:" + orderData.getString("电话")));
                else
                    intent.setData(Uri.parse("smsto:" + orderData.getString("往来单位手机")));
                // ACTION_VIEW with an smsto URI opens a messaging app. If none is installed,
                // startActivity throws ActivityNotFoundException.
                startActivity(intent);
                popup.dismiss();
                break;
            case R.id.tellayout:
                // The same popup instance is reused, so it is dismissed before new content is
                // inflated and shown at the card again.
                popup.dismiss();
                popup.inflateContent(getActivity(), R.layout.poptelphone);
                popup.show(custLayout);
                break;
            case R.id.tel_layout:
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" +
                        orderData.getString("往来单位手机"))));
                popup.dismiss();
                break;
            case R.id.phone_layout:
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" +
                        orderData.getString("电话"))));
                popup.dismiss();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle is saved even before details load. onCreate restores it only if keywords was
        // saved as well.
        outState.putBundle("bundle", orderData);
        outState.putStringArray("keyword", keywords);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.orderdetailmain, container, false);
        // offline orders use a different data source
        if (getArguments().getBoolean("offline", false)) {
            dataCapture = PriceProviderFactory.createPriceProvider(getActivity(), 2);
        } else {
            dataCapture = PriceProviderFactory.createPriceProvider(getActivity(), 3);
        }
        // dataCapture is assigned first because the permission callback started here may reach
        // loadDetail.
        bindViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on first creation, leaving keywords null so the detail is
        // always fetched.
        if (savedInstanceState != null) {
            keywords = savedInstanceState.getStringArray("keyword");
            // The bundle is taken only together with captions, so a state saved before loading
            // finished starts over from the arguments. The permission callback later reassigns
            // orderData from getArguments() in any case.
            if (keywords != null)
                orderData = savedInstanceState.getBundle("bundle");
            // A restored bundle without "type" falls back to 0, which selects the first case in
            // showOrder.
            if (orderData != null)
                orderType = orderData.getInt("type", 0);
        }
    }
}
