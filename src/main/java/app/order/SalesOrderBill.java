/*
 * Builds the sales-order payload from the bill's bundle. It has a call name that depends on
 * isSubmit(), one header row of bundle fields, constants and computed totals, one detail row of
 * item fields, and a closing call from getAmountCalculator(). loadLists() lowers the discounted
 * total by the bundle's "preferential" value, and the header reads that total through
 * getTotalDisMoney(). prepareLists() hands the bundle to the shared prepareBundle. Bundle-key
 * reads and the value transforms SalesOrderTime, SalesOrderDateTime and SalesOrderSource are
 * passed into the builder rather than applied here.
 */
package app.order;

import android.os.Bundle;

import com.fensatra.t1fy.activity.BaseApplication;

import org.jetbrains.annotations.NotNull;

import java.math.BigDecimal;
import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import app.order3.AppUtil;

import static app.order3.StringUtils.prepareBundle;
import static app.order3.StringUtils.DATE_FORMAT;
import static app.order3.StringUtils.PRICE_SCALE;
import static app.order3.StringUtils.QTY_SCALE;

public final class SalesOrderBill extends BillOrder {
    public SalesOrderBill(Bundle bundle) {
        super(bundle);
    }

    @Override
    public JsonBuilder buildResult() {
        return JsonBuilderKt.buildJson(this.getBundle(), new Function1<JsonBuilder, Unit>() {
            @Override
            public Unit invoke(@NotNull JsonBuilder $receiver) {
                $receiver.addCall(new Function1<JsonStringField, String>() {
                    @Override
                    public String invoke(@NotNull JsonStringField $receiver) {
                        // When isSubmit() is true the name is "XSTHD"; when it is false the name
                        // is "XSTHDdft".
                        return "XSTHD" + (isSubmit() ? "" : "dft");
                    }
                });
                $receiver.addData(new Function1<JsonRowBuilder, Unit>() {
                    @Override
                    public Unit invoke(@NotNull JsonRowBuilder $receiver) {
                        // Each call adds the next entry of the header row. JsonArrayTask writes a
                        // block's entries in its list order, so inserting or removing a call
                        // shifts every later position for a consumer that reads entries by index.
                        $receiver.addIntField("orderid", getQuantityCalculator());
                        $receiver.addStringField("orderno");
                        // Entries added with addValueField carry a value computed here, such as
                        // constants, totals or the login user id, instead of a bundle key.
                        $receiver.addValueField(0);
                        $receiver.addValueField(getOrderTypeId());
                        $receiver.addStringField("orderdate");
                        // The same "orderdatetime" value is added twice: first reduced to its time
                        // of day by SalesOrderTime, then as a full date-time by
                        // SalesOrderDateTime.
                        $receiver.addAnyField("orderdatetime", SalesOrderTime.INSTANCE);
                        $receiver.addAnyField("orderdatetime", SalesOrderDateTime.INSTANCE);
                        // Not read from the bundle: this is the current time, formatted with the
                        // shared DATE_FORMAT when the payload is built.
                        $receiver.addValueField(DATE_FORMAT.format(new Date()));
                        $receiver.addValueField(-1);
                        $receiver.addValueField(100);
                        // The second argument is the decimal digit count, the same slot that takes
                        // QTY_SCALE and PRICE_SCALE below. These amounts therefore go out
                        // with 0 digits.
                        $receiver.addDoubleField("preferential");
                        $receiver.addIntField("partnerid");
                        $receiver.addIntField("storeid");
                        $receiver.addIntField("staffid");
                        $receiver.addStringField("additional");
                        $receiver.addStringField("notes");
                        // These totals come from the bill's getters. getTotalDisMoney() already
                        // has "preferential" subtracted once loadLists() has run.
                        $receiver.addValueField(getMoneyCount());
                        $receiver.addValueField(getTotalDisMoney());
                        $receiver.addValueField(getIncTaxMoney());
                        $receiver.addValueField(getNumber());
                        $receiver.addIntField("accountid");
                        $receiver.addDoubleField("paymoney");
                        // "auditid" goes through the shared getIdNormalizer from
                        // BillOrder.Companion, while "orderid" and "ListID" use
                        // getQuantityCalculator.
                        $receiver.addIntField("auditid", BillOrder.Companion.getIdNormalizer());
                        $receiver.addIntField("pricetracked");
                        $receiver.addDoubleField("alreadypay");
                        $receiver.addDoubleField("alreadyprepay");
                        $receiver.addIntField("卡ID");
                        $receiver.addStringField("卡号");
                        $receiver.addStringField("持卡人");
                        $receiver.addDoubleField("有效积分");
                        $receiver.addDoubleField("储值余额");
                        $receiver.addDoubleField("累计消费金额");
                        $receiver.addDoubleField("pointvalue");
                        $receiver.addDoubleField("pointmoney");
                        $receiver.addDoubleField("cardpayvalue");
                        $receiver.addDoubleField("gooodspoint");
                        $receiver.addValueField(BaseApplication.getLoginUserId());
                        // SalesOrderSource keeps 2 and sends any other source as 1.
                        $receiver.addIntField("ordersource", SalesOrderSource.INSTANCE);
                        $receiver.addValueField(getGoodsCount());
                        $receiver.addValueField(1);
                        $receiver.addDoubleField("抵现金额");
                        $receiver.addDoubleField("抵现积分");
                        $receiver.addStringField("会员卡名称");
                        $receiver.addIntField("TeamNo");
                        $receiver.addIntField("DZSign");
                        $receiver.addStringField("prefixCode");
                        $receiver.addStringField("UUID");
                        return Unit.INSTANCE;
                    }
                });
                // One detail row is requested and the index argument is not used, so every row
                // built from this lambda has the same layout.
                $receiver.addRepeatedData(1, new Function2<JsonRowBuilder, Integer, Unit>() {
                    @Override
                    public Unit invoke(@NotNull JsonRowBuilder $receiver, Integer index) {
                        $receiver.addIntField("ListID", getQuantityCalculator());
                        // The order id goes through the same getQuantityCalculator transform as
                        // ListID above.
                        $receiver.addValueField(getOrderId(), getQuantityCalculator());
                        // a missing warehouse falls back to the bill's store
                        $receiver.addIntField("仓库ID", new Function2<Integer, ValueLookup<?>, Integer>() {
                            @Override
                            public Integer invoke(Integer value, ValueLookup<?> $lookup) {
                                // Example: a stored warehouse id of 0 or -1 is replaced by
                                // getStoreId(), while 7 is kept. The value is unboxed for the
                                // comparison, so it must not be null.
                                return value <= 0 ? getStoreId() : value;
                            }
                        });
                        $receiver.addIntField("商品ID");
                        $receiver.addIntField("单位ID");
                        $receiver.addStringField("批号");
                        $receiver.addStringField("出厂日期");
                        $receiver.addDoubleField("数量", QTY_SCALE);
                        $receiver.addDoubleField("单价", PRICE_SCALE);
                        $receiver.addDoubleField("金额");
                        // Rates and the derived difference and cost fields ask for 8 decimal
                        // digits, so small fractions are kept.
                        $receiver.addDoubleField("换算率", 8);
                        $receiver.addDoubleField("数量*换算率", QTY_SCALE);
                        $receiver.addDoubleField("折扣");
                        $receiver.addDoubleField("折后单价", PRICE_SCALE);
                        $receiver.addDoubleField("折后金额");
                        $receiver.addDoubleField("数量*单价-折后金额", 8);
                        $receiver.addDoubleField("税率", 8);
                        $receiver.addDoubleField("折后单价*(1+税率/100)", PRICE_SCALE);
                        $receiver.addDoubleField("折后金额*(1+税率/100)");
                        $receiver.addDoubleField("折后金额*(1+税率/100)-折后金额");
                        $receiver.addRawField("赠品");
                        $receiver.addStringField("notes");
                        $receiver.addDoubleField("成本价?:成本单价", 8);
                        $receiver.addStringField("保质期截止日期");
                        return Unit.INSTANCE;
                    }
                });
                // A second call is added after both data sections, with its content supplied by
                // getAmountCalculator().
                $receiver.addCall(getAmountCalculator());
                return Unit.INSTANCE;
            }
        });
    }


    /**
     * super.loadLists() must run first, because the subtraction below works on the total that call
     * leaves.
     */
    @Override
    protected void loadLists() {
        super.loadLists();
        // the preferential amount is taken off the discounted total
        BigDecimal total = getTotalDisMoney();
        // Example: a discounted total of 120.50 and a "preferential" value of 20 leave 100.50.
        BigDecimal bigDecimal = AppUtil.toBigDecimal(getBundle().get("preferential"));
        setTotalDisMoney(total.subtract(bigDecimal));
    }

    /**
     * InspectionBill's prepareLists is empty, but here the bundle is passed to the shared
     * prepareBundle before use.
     */
    @Override
    public void prepareLists() {
        prepareBundle(getBundle());
    }
}
