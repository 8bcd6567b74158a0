/*
 * Holds one order document's header values and its goods and payment rows, and moves them between
 * Android bundles, parcels and Java serialization. Factory.fromBundle builds an instance from a
 * bundle whose keys are the Chinese field labels, choosing some keys by order type. writeToParcel
 * and Factory.fromParcel are a matched pair that write and read every parcelled field in one fixed
 * sequence, and CREATOR routes parcel reads through the shared FACTORY. toBundle exports most
 * header fields under lower-case English keys, so its output is not the format fromBundle reads.
 */
package app.order;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.collections.ArraysKt;
import app.order3.AppUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Fields change only through setters; the only getters are for the type id and the two row lists.
 */
public final class OrderData implements Parcelable, Serializable {
    /**
     * Single shared factory; its private constructor keeps other code from making more.
     */
    public final static Factory FACTORY = new Factory();

    @Override
    public int describeContents() {
        // Zero declares that the parcelled form carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here must match Factory.fromParcel read for read; parcels hold no field
        // names, so adding, removing or swapping a write without the same change there shifts
        // every later value. The type id and name go first because fromParcel passes them straight
        // to the constructor.
        parcel.writeInt(orderTypeId);
        parcel.writeString(orderTypeName);
        parcel.writeInt(priceLevel);
        parcel.writeString(orderNo);
        parcel.writeString(orderDate);
        parcel.writeString(partner);
        parcel.writeInt(partnerId);
        parcel.writeString(depart);
        parcel.writeInt(departId);
        parcel.writeString(staff);
        parcel.writeInt(staffId);
        parcel.writeString(settle);
        parcel.writeInt(settleId);
        parcel.writeString(account);
        parcel.writeInt(accountId);
        parcel.writeString(audit);
        parcel.writeInt(auditId);
        parcel.writeString(stock);
        parcel.writeInt(storeId);
        parcel.writeString(outStock);
        parcel.writeInt(outStockId);
        parcel.writeString(notes);
        parcel.writeString(additional);
        // Decimals travel as plain strings so no digit is lost and no exponent appears, e.g. a
        // payMoney of 1E+3 is written as "1000"; a null decimal field would throw here.
        parcel.writeString(payMoney.toPlainString());
        parcel.writeString(arriveDate);
        parcel.writeString(alreadyPay.toPlainString());
        parcel.writeString(alreadyPrePay.toPlainString());
        parcel.writeString(contractNo);
        parcel.writeString(pointMoney.toPlainString());
        parcel.writeString(pointValue.toPlainString());
        parcel.writeString(cardPayValue.toPlainString());
        parcel.writeString(preferential.toPlainString());
        // The timestamp goes as epoch milliseconds and is rebuilt into a Date on read, so
        // orderDateTime must not be null.
        parcel.writeLong(orderDateTime.getTime());
        // Booleans are written as 1 or 0 and turned back by isOne in fromParcel.
        parcel.writeInt(priceTracked?1:0);
        parcel.writeInt(printCount);
        parcel.writeString(deliveryMan);
        parcel.writeString(deliveryAddress);
        parcel.writeInt(settled?1:0);
        parcel.writeString(remark);
        // The two row lists go last; fromParcel appends them into the new instance's own lists.
        parcel.writeList(goodsList);
        parcel.writeList(paymentList);
    }

    private int orderTypeId; //单据类型
    /**
     * This default applies only to the no-argument constructor; the two-argument one replaces it.
     */
    private String orderTypeName = "进货单"; //单据类型名称
    private int priceLevel; //价格等级
    /**
     * Text fields start empty rather than null, so unset ones parcel and bundle as empty strings.
     */
    private String orderNo=""; //单据编号
    private String orderDate=""; //单据日期
    private String partner=""; //往来单位
    private int partnerId; //往来单位ID
    private String depart=""; //部门
    private int departId; //部门ID
    private String staff=""; //经手人
    private int staffId; //经手人ID
    private String settle=""; //结算单位
    private int settleId; //结算单位ID
    private String account=""; //账户
    private int accountId; //账户ID
    private String audit=""; //审核人
    private int auditId; //审核人ID
    private String stock=""; //库房
    private int storeId; //库房ID
    private String outStock=""; //出货仓库
    private int outStockId; //出货仓库ID
    private String notes=""; //摘要
    private String additional=""; //附加说明
    /**
     * Decimal fields start at ZERO and must stay non-null, since writeToParcel and toBundle call
     * toPlainString on each.
     */
    private BigDecimal payMoney = BigDecimal.ZERO; //收付款金额
    private String arriveDate=""; //到货日期or收/付款日期
    private BigDecimal alreadyPay = BigDecimal.ZERO; //此前应收or此前应付
    private BigDecimal alreadyPrePay = BigDecimal.ZERO; //此前预收or此前预付
    private String contractNo=""; //合同编号
    private BigDecimal pointMoney = BigDecimal.ZERO; //积分抵现
    private BigDecimal pointValue = BigDecimal.ZERO; //兑换积分
    private BigDecimal cardPayValue = BigDecimal.ZERO; //储值卡支付
    private BigDecimal preferential = BigDecimal.ZERO; //整单折让
    /**
     * Set to the construction time; fromBundle never overwrites it, so a bundle-built order
     * carries the moment it was built.
     */
    private Date orderDateTime = new Date(); //实际时间
    /**
     * Starts true, but fromBundle and fromParcel both replace it.
     */
    private boolean priceTracked=true;
    /**
     * Defaults to one print; only fromParcel sets another count.
     */
    private int printCount = 1;
    private boolean settled;
    private String deliveryMan="";
    private String deliveryAddress="";
    private String remark="";
    private String memo="";
    private String footer="";
    /**
     * Both lists are created once and handed out live by their getters, so callers and fromParcel
     * fill them in place rather than replacing them.
     */
    private List<Map<String, String>> goodsList=new ArrayList<Map<String, String>>();
    private List<Map<String, String>> paymentList=new ArrayList<Map<String, String>>();

    public OrderData() {
    }

    /**
     * Sets only the type id and name; every other field keeps its default.
     */
    public OrderData(int typeId, String ordertypename) {
        orderTypeId = typeId;
        orderTypeName = ordertypename;
    }

    public final int getOrderTypeId() {
        return orderTypeId;
    }

    /**
     * Returns the held list itself, so changes made by the caller change this order.
     */
    public final List<Map<String, String>> getPaymentList() {
        return paymentList;
    }

    public final void setOutStock(String value) {
        outStock = value;
    }

    public final void setAccount(String value) {
        account = value;
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * Reads text values from a bundle keyed by Chinese labels; ids go through AppUtil.toInt
         * and amounts through DecimalsKt.toDecimal, with an empty string as the default for
         * missing text. A missing type id becomes 1 and a missing type name an empty string. Price
         * level, contract number, remark, print count, settled flag and date-time are not read and
         * keep their defaults.
         */
        public final OrderData fromBundle(Bundle bundle) {
            OrderData data = new OrderData(bundle.getInt("ordertypeid", 1),
                    bundle.getString("ordertypename", ""));
            data.setPartner(bundle.getString("往来单位名称",""));
            data.setPartnerId(AppUtil.toInt(bundle.getString("往来单位ID")));
            data.setOrderDate(bundle.getString("单据日期",""));
            int typeId = data.getOrderTypeId();
            // Types 0 and 1 take the date from the collection-date key and all others from the
            // arrival/pick-up key; e.g. type 1 reads 收款日期, while type 2 or -1 reads 到货/取货日期.
            data.setArriveDate(bundle.getString(typeId <= 1 && 0 <= typeId ? "收款日期" : "到货/取货日期",""));
            data.setOrderNo(bundle.getString("单据编号",""));
            // For types 1 and 6 the outgoing store name and id come from the first-store keys, the
            // same ones read into stock below, so both fields match; any other type, e.g. 2, reads
            // the second-store keys.
            data.setOutStock(bundle.getString(ArraysKt.contains(new int[]{1,6}, data.getOrderTypeId())?"库房1":"库房2",""));
            data.setOutStockId(AppUtil.toInt(bundle.getString(ArraysKt.contains(new int[]{1,6}, data.getOrderTypeId())?"库存1ID":"库存2ID")));
            // stock always comes from the first-store keys, whatever the type.
            data.setStock(bundle.getString("库房1",""));
            data.setStoreId(AppUtil.toInt(bundle.getString("库存1ID")));
            data.setStaff(bundle.getString("经手人",""));
            data.setStaffId(AppUtil.toInt(bundle.getString("经手人ID")));
            data.setSettle(bundle.getString("结算单位名称",""));
            data.setSettleId(AppUtil.toInt(bundle.getString("结算单位ID")));
            data.setAlreadyPay(DecimalsKt.toDecimal(bundle.getString("此前应收/付","")));
            data.setAlreadyPrePay(DecimalsKt.toDecimal(bundle.getString("此前预收/付","")));
            data.setNotes(bundle.getString("摘要",""));
            data.setAdditional(bundle.getString("附加说明", ""));
            data.setAccount(bundle.getString("收/付款账户",""));
            data.setAccountId(AppUtil.toInt(bundle.getString("收/付款账户id")));
            data.setAudit(bundle.getString("审核人",""));
            data.setAuditId(AppUtil.toInt(bundle.getString("审核人ID")));
            data.setPayMoney(DecimalsKt.toDecimal(bundle.getString("收/付款金额","")));
            data.setDepartId(AppUtil.toInt(bundle.getString("部门ID")));
            data.setDepart(bundle.getString("部门名称",""));
            data.setPointValue(DecimalsKt.toDecimal(bundle.getString("兑换积分","")));
            data.setPointMoney(DecimalsKt.toDecimal(bundle.getString("积分抵现","")));
            data.setCardPayValue(DecimalsKt.toDecimal(bundle.getString("储值卡支付", "")));
            data.setDeliveryMan(bundle.getString("送货人",""));
            data.setDeliveryAddress(bundle.getString("送货地址",""));
            // The tracking flag arrives as an int string and is converted through isOne, the same
            // test fromParcel applies to its 1/0 value.
            data.setPriceTracked(DecimalsKt.isOne(AppUtil.toInt(bundle.getString("价格跟踪本单"))));
            data.setPreferential(DecimalsKt.toDecimal(bundle.getString("整单折让","")));
            return data;
        }


        /**
         * Must read in exactly the order writeToParcel writes. Java evaluates constructor
         * arguments left to right, so the int type id is read before the type name, matching the
         * write order.
         */
        public final OrderData fromParcel(Parcel parcel) {
            OrderData data = new OrderData(parcel.readInt(), parcel.readString());
            data.setPriceLevel(parcel.readInt());
            data.setOrderNo(parcel.readString());
            data.setOrderDate(parcel.readString());
            data.setPartner(parcel.readString());
            data.setPartnerId(parcel.readInt());
            data.setDepart(parcel.readString());
            data.setDepartId(parcel.readInt());
            data.setStaff(parcel.readString());
            data.setStaffId(parcel.readInt());
            data.setSettle(parcel.readString());
            data.setSettleId(parcel.readInt());
            data.setAccount(parcel.readString());
            data.setAccountId(parcel.readInt());
            data.setAudit(parcel.readString());
            data.setAuditId(parcel.readInt());
            data.setStock(parcel.readString());
            data.setStoreId(parcel.readInt());
            data.setOutStock(parcel.readString());
            data.setOutStockId(parcel.readInt());
            data.setNotes(parcel.readString());
            data.setAdditional(parcel.readString());
            data.setPayMoney(DecimalsKt.toDecimal(parcel.readString()));
            data.setArriveDate(parcel.readString());
            data.setAlreadyPay(DecimalsKt.toDecimal(parcel.readString()));
            data.setAlreadyPrePay(DecimalsKt.toDecimal(parcel.readString()));
            data.setContractNo(parcel.readString());
            data.setPointMoney(DecimalsKt.toDecimal(parcel.readString()));
            data.setPointValue(DecimalsKt.toDecimal(parcel.readString()));
            data.setCardPayValue(DecimalsKt.toDecimal(parcel.readString()));
            data.setPreferential(DecimalsKt.toDecimal(parcel.readString()));
            data.setOrderDateTime(new java.util.Date(parcel.readLong()));
            data.setPriceTracked(DecimalsKt.isOne(parcel.readInt()));
            data.setPrintCount(parcel.readInt());
            data.setDeliveryMan(parcel.readString());
            data.setDeliveryAddress(parcel.readString());
            data.setSettled(DecimalsKt.isOne(parcel.readInt()));
            data.setRemark(parcel.readString());
            // readList appends into the fresh, empty lists of the new instance, using List's class
            // loader to resolve the elements.
            parcel.readList(data.getGoodsList(), List.class.getClassLoader());
            parcel.readList(data.getPaymentList(), List.class.getClassLoader());
            return data;
        }
    }

    /**
     * Parcelable requires this static CREATOR; it hands parcel reads to FACTORY.fromParcel.
     */
    public static final Creator<OrderData> CREATOR = new Creator() {
        public OrderData create(Parcel parcel) {
            return FACTORY.fromParcel(parcel);
        }

        // Every slot is filled with a new default OrderData, so the array holds no nulls.
        public OrderData[] createArray(int size) {
            OrderData[] array = new OrderData[size];
            for (int i = 0; i<size; i++) {
                array[i] = new OrderData();
            }
            return array;
        }

        @Override
        public Object[] newArray(int size) {
            // The framework's array request is served by createArray.
            return (OrderData[]) createArray(size);
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return create(parcel);
        }
    };

    public final void setAdditional(String value) {
        this.additional = value;
    }

    public final void setAlreadyPay(BigDecimal value) {
        this.alreadyPay = value;
    }

    public final void setAlreadyPrePay(BigDecimal value) {
        this.alreadyPrePay = value;
    }

    public final void setAuditId(int value) {
        this.auditId = value;
    }

    public final void setArriveDate(String value) {
        this.arriveDate = value;
    }

    public final void setAccountId(int value) {
        this.accountId = value;
    }

    public final void setPayMoney(BigDecimal value) {
        this.payMoney = value;
    }

    public final void setPartner(String value) {
        this.partner = value;
    }

    public final void setOutStockId(int value) {
        this.outStockId = value;
    }

    public final void setNotes(String value) {
        this.notes = value;
    }

    public final void setPrintCount(int value) {
        this.printCount = value;
    }

    public final void setStaffId(int value) {
        this.staffId = value;
    }

    public final void setStaff(String value) {
        this.staff = value;
    }

    public final void setOrderDate(String value) {
        this.orderDate = value;
    }

    public final void setSettleId(int value) {
        this.settleId = value;
    }

    public final void setOrderNo(String value) {
        this.orderNo = value;
    }

    public final void setDepart(String value) {
        this.depart = value;
    }

    public final void setPointValue(BigDecimal value) {
        this.pointValue = value;
    }

    public final void setPointMoney(BigDecimal value) {
        this.pointMoney = value;
    }

    public final void setCardPayValue(BigDecimal value) {
        this.cardPayValue = value;
    }

    public final void setDeliveryMan(String value) {
        this.deliveryMan = value;
    }

    public final void setDeliveryAddress(String value) {
        this.deliveryAddress = value;
    }

    /**
     * The settled flag is set only from the parcel; neither bundle path reads or writes it.
     */
    public final void setSettled(boolean value) {
        this.settled = value;
    }

    public final void setAudit(String value) {
        this.audit = value;
    }

    public final void setPreferential(BigDecimal value) {
        this.preferential = value;
    }

    public final void setStoreId(int value) {
        this.storeId = value;
    }

    /**
     * Writes header fields under lower-case English keys, ids as ints and amounts as plain decimal
     * strings. It omits the type id and name, price level, contract number, print count, settled
     * flag, remark and both row lists.
     */
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("partner",partner);
        bundle.putInt("partnerid", partnerId);
        bundle.putString("orderdate",orderDate);
        bundle.putString("arrivedate", arriveDate);
        bundle.putString("orderno",orderNo);
        bundle.putString("outstock", outStock);
        bundle.putInt("outstockid", outStockId);
        bundle.putString("stock",stock);
        bundle.putInt("storeid", storeId);
        bundle.putString("staff", staff);
        bundle.putInt("staffid", staffId);
        bundle.putString("settle",settle);
        bundle.putInt("settleid",settleId);
        bundle.putString("alreadypay",alreadyPay.toPlainString());
        bundle.putString("alreadyprepay",alreadyPrePay.toPlainString());
        bundle.putString("notes",notes);
        bundle.putString("additional",additional);
        bundle.putString("account",account);
        bundle.putInt("accountid",accountId);
        bundle.putString("audit",audit);
        bundle.putInt("auditid",auditId);
        bundle.putString("paymoney",payMoney.toPlainString());
        bundle.putInt("departid",departId);
        bundle.putString("depart",depart);
        bundle.putString("pointvalue",pointValue.toPlainString());
        bundle.putString("pointmoney", pointMoney.toPlainString());
        bundle.putString("cardpayvalue", cardPayValue.toPlainString());
        bundle.putString("deliveryman",deliveryMan);
        bundle.putString("deliveryadd",deliveryAddress);
        // The tracking flag is stored as 1 or 0 rather than as a boolean.
        bundle.putInt("pricetracked",priceTracked?1:0);
        // The date is stored as a Serializable object, not as text.
        bundle.putSerializable("orderdatetime", orderDateTime);
        bundle.putString("preferential",preferential.toPlainString());

        return bundle;
    }

    /**
     * Live list, filled in place by fromParcel.
     */
    public final List<Map<String, String>> getGoodsList() {
        return goodsList;
    }

    public final void setPartnerId(int value) {
        this.partnerId = value;
    }

    public final void setPriceTracked(boolean value) {
        priceTracked = value;
    }

    public final void setStock(String value) {
        stock = value;
    }

    public final void setSettle(String value) {
        settle = value;
    }

    public final void setDepartId(int value) {
        departId = value;
    }

    /**
     * The remark travels only through the parcel; neither bundle path reads or writes it.
     */
    public final void setRemark(String value) {
        remark = value;
    }

    /**
     * Must stay non-null, because writeToParcel calls getTime on it.
     */
    public final void setOrderDateTime(Date value) {
        orderDateTime = value;
    }

    /**
     * Only fromParcel sets the price level; fromBundle leaves it at zero.
     */
    public final void setPriceLevel(int value) {
        priceLevel = value;
    }

    /**
     * Within this class only fromParcel sets the contract number; fromBundle and toBundle skip it.
     */
    public final void setContractNo(String value) {
        contractNo = value;
    }
}
