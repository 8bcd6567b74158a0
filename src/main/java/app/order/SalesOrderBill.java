package app.order;

import android.os.Bundle;

import com.fensatra.t1fy.activity.BaseApplication;

import org.jetbrains.annotations.NotNull;

import java.math.BigDecimal;
import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import util.BuildTools;

import static util.BillUtils.cleanBundle;
import static util.BillUtils.dateFormat;
import static util.BillUtils.priceDigits;
import static util.BillUtils.quantityDigits;

/**
 * Sales order payload: a call name, one header row, one repeated detail row and a trailing amount
 * call, all read from the bill's bundle.
 */
public final class SalesOrderBill extends BillOrder {
    public SalesOrderBill(Bundle bundle) {
        super(bundle);
    }

    @Override
    public JsonBuilder buildResult() {
        // Value fields carry no key, so the order of the add calls is the layout of the payload.
        return JsonBuilders.buildJson(this.getBundle(), new Function1<JsonBuilder, Unit>() {
            @Override
            public Unit invoke(@NotNull JsonBuilder $receiver) {
                $receiver.addCall(new Function1<JsonStringField, String>() {
                    @Override
                    public String invoke(@NotNull JsonStringField $receiver) {
                        // Submitted bills use the bare call name, and drafts get "dft" appended.
                        return "XSTHD" + (isSubmit() ? "" : "dft");
                    }
                });
                $receiver.addData(new Function1<JsonRowBuilder, Unit>() {
                    @Override
                    public Unit invoke(@NotNull JsonRowBuilder $receiver) {
                        $receiver.addIntField("orderid", getQuantityCalculator());
                        JsonRowBuilder.addStringField$default($receiver, "orderno", null, 2, null);
                        JsonRowBuilder.addValueField$default($receiver, 0, null, 2, null);
                        JsonRowBuilder.addValueField$default($receiver, getOrderTypeId(), null, 2, null);
                        JsonRowBuilder.addStringField$default($receiver, "orderdate", null, 2, null);
                        // The same "orderdatetime" key feeds two entries, time-only and then full
                        // date-time. Removing either one shifts every later entry.
                        $receiver.addAnyField("orderdatetime", SalesOrderTime.INSTANCE);
                        $receiver.addAnyField("orderdatetime", SalesOrderDateTime.INSTANCE);
                        // Not read from the bundle: this is the current time, formatted with the
                        // shared dateFormat when the payload is built.
                        JsonRowBuilder.addValueField$default($receiver, dateFormat.format(new Date()), null, 2, null);
                        // -1 and 100 are constants sent with every sales bill.
                        JsonRowBuilder.addValueField$default($receiver, -1, null, 2, null);
                        JsonRowBuilder.addValueField$default($receiver, 100, null, 2, null);
                        // The second argument is the decimal digit count, the same slot that takes
                        // quantityDigits and priceDigits below. These amounts therefore go out
                        // with 0 digits.
                        JsonRowBuilder.addDoubleField$default($receiver, "preferential", 0, null, 6, null);
                        JsonRowBuilder.addIntField$default($receiver, "partnerid", null, 2, null);
                        JsonRowBuilder.addIntField$default($receiver, "storeid", null, 2, null);
                        JsonRowBuilder.addIntField$default($receiver, "staffid", null, 2, null);
                        JsonRowBuilder.addStringField$default($receiver, "additional", null, 2, null);
                        JsonRowBuilder.addStringField$default($receiver, "notes", null, 2, null);
                        JsonRowBuilder.addValueField$default($receiver, getMoneyCount(), null, 2, null);
                        // If loadLists has already run, this value has the preferential amount
                        // taken off.
                        JsonRowBuilder.addValueField$default($receiver, getTotalDisMoney(), null, 2, null);
                        JsonRowBuilder.addValueField$default($receiver, getIncTaxMoney(), null, 2, null);
                        JsonRowBuilder.addValueField$default($receiver, getNumber(), null, 2, null);
                        JsonRowBuilder.addIntField$default($receiver, "accountid", null, 2, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "paymoney", 0, null, 6, null);
                        // auditid goes through the calculator shared at BillOrder companion level,
                        // not a bill-specific one.
                        $receiver.addIntField("auditid", BillOrder.Companion.getAuditIdCalculator());
                        JsonRowBuilder.addIntField$default($receiver, "pricetracked", null, 2, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "alreadypay", 0, null, 6, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "alreadyprepay", 0, null, 6, null);
                        JsonRowBuilder.addIntField$default($receiver, "卡ID", null, 2, null);
                        JsonRowBuilder.addStringField$default($receiver, "卡号", null, 2, null);
                        JsonRowBuilder.addStringField$default($receiver, "持卡人", null, 2, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "有效积分", 0, null, 6, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "储值余额", 0, null, 6, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "累计消费金额", 0, null, 6, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "pointvalue", 0, null, 6, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "pointmoney", 0, null, 6, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "cardpayvalue", 0, null, 6, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "gooodspoint", 0, null, 6, null);
                        // The user id comes from the application, not from the bundle.
                        JsonRowBuilder.addValueField$default($receiver, BaseApplication.getUserId(), null, 2, null);
                        // ordersource is reduced to 1 or 2 by SalesOrderSource.
                        $receiver.addIntField("ordersource", SalesOrderSource.INSTANCE);
                        JsonRowBuilder.addValueField$default($receiver, getGoodsCount(), null, 2, null);
                        JsonRowBuilder.addValueField$default($receiver, 1, null, 2, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "抵现金额", 0, null, 6, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "抵现积分", 0, null, 6, null);
                        JsonRowBuilder.addStringField$default($receiver, "会员卡名称", null, 2, null);
                        JsonRowBuilder.addIntField$default($receiver, "TeamNo", null, 2, null);
                        JsonRowBuilder.addIntField$default($receiver, "DZSign", null, 2, null);
                        JsonRowBuilder.addStringField$default($receiver, "prefixCode", null, 2, null);
                        JsonRowBuilder.addStringField$default($receiver, "UUID", null, 2, null);
                        return Unit.INSTANCE;
                    }
                });
                // The index argument is unused, so every repeated row reads the same field names.
                $receiver.addRepeatedData(1, new Function2<JsonRowBuilder, Integer, Unit>() {
                    @Override
                    public Unit invoke(@NotNull JsonRowBuilder $receiver, Integer index) {
                        $receiver.addIntField("ListID", getQuantityCalculator());
                        $receiver.addValueField(getOrderId(), getQuantityCalculator());
                        // a missing warehouse falls back to the bill's store
                        $receiver.addIntField("仓库ID", new Function2<Integer, ValueLookup<?>, Integer>() {
                            @Override
                            public Integer invoke(Integer value, ValueLookup<?> $lookup) {
                                // Zero and negative ids both count as missing. The value is
                                // unboxed here, so a null id throws.
                                return value <= 0 ? getStoreId() : value;
                            }
                        });
                        JsonRowBuilder.addIntField$default($receiver, "商品ID", null, 2, null);
                        JsonRowBuilder.addIntField$default($receiver, "单位ID", null, 2, null);
                        JsonRowBuilder.addStringField$default($receiver, "批号", null, 2, null);
                        JsonRowBuilder.addStringField$default($receiver, "出厂日期", null, 2, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "数量", quantityDigits, null, 4, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "单价", priceDigits, null, 4, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "金额", 0, null, 6, null);
                        // Rates and the derived difference use a fixed 8 digits rather than the
                        // shared quantity and price settings.
                        JsonRowBuilder.addDoubleField$default($receiver, "换算率", 8, null, 4, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "数量*换算率", quantityDigits, null, 4, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "折扣", 0, null, 6, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "折后单价", priceDigits, null, 4, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "折后金额", 0, null, 6, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "数量*单价-折后金额", 8, null, 4, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "税率", 8, null, 4, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "折后单价*(1+税率/100)", priceDigits, null, 4, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "折后金额*(1+税率/100)", 0, null, 6, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "折后金额*(1+税率/100)-折后金额", 0, null, 6, null);
                        // "赠品" is added raw, with no int, double or string conversion.
                        $receiver.addRawField("赠品");
                        JsonRowBuilder.addStringField$default($receiver, "notes", null, 2, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "成本价?:成本单价", 8, null, 4, null);
                        JsonRowBuilder.addStringField$default($receiver, "保质期截止日期", null, 2, null);
                        return Unit.INSTANCE;
                    }
                });
                // The amount calculator call is added after both data blocks.
                $receiver.addCall(getAmountCalculator());
                return Unit.INSTANCE;
            }
        });
    }


    @Override
    protected void loadLists() {
        // super must run first so the totals are loaded before the subtraction.
        super.loadLists();
        // the preferential amount is taken off the discounted total
        BigDecimal total = getTotalDisMoney();
        BigDecimal bigDecimal = BuildTools.toBigDecimal(getBundle().get("preferential"));
        // For example, a discounted total of 100.00 with a preferential of 5.50 leaves 94.50.
        setTotalDisMoney(total.subtract(bigDecimal));
    }

    @Override
    public void prepareLists() {
        // This only cleans the bundle. All list loading happens in loadLists.
        cleanBundle(getBundle());
    }
}
