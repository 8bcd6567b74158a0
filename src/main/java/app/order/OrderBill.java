/*
 * Defines how an order bill becomes JSON through the builder DSL. buildResult writes four parts in
 * order: a Call string whose suffix depends on isSubmit, one M_Data header row, one D_Data1 detail
 * block read from bundle entry list1, and whatever addCall builds from getAmountCalculator.
 * prepareLists hands the bundle to StringUtils. loadLists runs the parent's loading, then
 * subtracts the bundle's preferential amount from the total discount. Several header values come
 * from this object's getters, so they reflect whatever loadLists has set by the time buildResult
 * runs.
 */
package app.order;

import android.os.Bundle;

import app.order3.AppUtil;
import app.order3.StringUtils;

import com.fensatra.t1fy.activity.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class OrderBill extends BillOrder {
    @Override
    public JsonBuilder buildResult() {
        return JsonBuilderKt.buildJson(getBundle(), new Function1<JsonBuilder, Unit>() {
            @Override
            public Unit invoke(final JsonBuilder builder) {
                builder.addCall(new Function1<JsonStringField, String>() {
                    @Override
                    public String invoke(JsonStringField field) {
                        // Gives JHD when isSubmit is true and JHDdft otherwise.
                        return "JHD" + (isSubmit() ? "" : "dft");
                    }
                });
                builder.addData(new Function1<JsonRowBuilder, Unit>() {
                    @Override
                    public Unit invoke(JsonRowBuilder row) {
                        row.addIntField("orderid", getQuantityCalculator());
                        row.addStringField("orderno");
                        row.addValueField(Integer.valueOf(0));
                        row.addValueField(Integer.valueOf(getOrderTypeId()));
                        row.addStringField("orderdate");
                        // orderdatetime is read twice: first formatted as a time only, then as a
                        // full date-time, both through BillOrder's shared formatter. Each call
                        // creates its own SimpleDateFormat, which is not thread-safe to share.
                        row.addAnyField("orderdatetime", new Function2<Object, ValueLookup<?>, Object>() {
                            @Override
                            public Object invoke(Object d, ValueLookup<?> lookup) {
                                return BillOrder.Companion.getFormatter()
                                        .invoke(new SimpleDateFormat("HH:mm:ss", Locale.CHINA), d);
                            }
                        });
                        row.addAnyField("orderdatetime", new Function2<Object, ValueLookup<?>, Object>() {
                            @Override
                            public Object invoke(Object d, ValueLookup<?> lookup) {
                                return BillOrder.Companion.getFormatter()
                                        .invoke(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA), d);
                            }
                        });
                        // Evaluated once while buildResult runs, so it records the build time in
                        // StringUtils.DATE_FORMAT, not a value from the bundle.
                        row.addValueField(StringUtils.DATE_FORMAT.format(new Date()));
                        row.addValueField(Integer.valueOf(-1));
                        row.addValueField(Integer.valueOf(100));
                        row.addDoubleField("preferential");
                        row.addIntField("partnerid");
                        row.addIntField("storeid");
                        row.addIntField("staffid");
                        row.addStringField("additional");
                        row.addStringField("notes");
                        // These totals come from this bill's getters, not the bundle.
                        // getTotalDisMoney includes the preferential subtraction only if loadLists
                        // has already run.
                        row.addValueField(getMoneyCount());
                        row.addValueField(getTotalDisMoney());
                        row.addValueField(getIncTaxMoney());
                        row.addValueField(getNumber());
                        row.addIntField("accountid");
                        row.addDoubleField("paymoney");
                        // auditid goes through BillOrder's shared id normalizer, as do the two
                        // order-id entries in the detail block.
                        row.addIntField("auditid", BillOrder.Companion.getIdNormalizer());
                        row.addDoubleField("alreadypay");
                        row.addDoubleField("alreadyprepay");
                        // The logged-in user id is read from BaseApplication when this callback
                        // runs.
                        row.addValueField(Integer.valueOf(BaseApplication.getLoginUserId()));
                        row.addIntField("ordersource", new Function2<Integer, ValueLookup<?>, Integer>() {
                            @Override
                            public Integer invoke(Integer value, ValueLookup<?> lookup) {
                                // Only 2 is kept, and any other value, for example 0 or 3, is sent
                                // as 1. A null value fails on unboxing.
                                return value != 2 ? 1 : value;
                            }
                        });
                        row.addValueField(getGoodsCount());
                        row.addValueField(Integer.valueOf(1));
                        row.addIntField("TeamNo");
                        row.addIntField("DZSign");
                        row.addStringField("arrivedate");
                        row.addIntField("pricetracked");
                        row.addStringField("prefixCode");
                        row.addStringField("UUID");
                        return Unit.INSTANCE;
                    }
                });
                // A count of 1 means one block whose rows come from bundle entry list1. The index
                // is always 0 here and this callback ignores it.
                builder.addRepeatedData(1, new Function2<JsonRowBuilder, Integer, Unit>() {
                    @Override
                    public Unit invoke(JsonRowBuilder row, Integer index) {
                        row.addIntField("ListID", getQuantityCalculator());
                        // Passes getOrderId with the same getQuantityCalculator argument that
                        // ListID receives.
                        row.addValueField(Integer.valueOf(getOrderId()), getQuantityCalculator());
                        // falls back to the default warehouse when none is set
                        row.addIntField("\u4ed3\u5e93ID", new Function2<Integer, ValueLookup<?>, Integer>() {
                            @Override
                            public Integer invoke(Integer value, ValueLookup<?> lookup) {
                                // A value of zero or below is replaced, e.g. 0 or -1 ->
                                // getStoreId(), 7 -> 7. A null value fails on unboxing.
                                return value <= 0 ? getStoreId() : value;
                            }
                        });
                        row.addIntField("\u5546\u54c1ID");
                        row.addIntField("\u5355\u4f4dID");
                        row.addStringField("\u6279\u53f7");
                        row.addStringField("\u51fa\u5382\u65e5\u671f");
                        // Quantity-style entries share StringUtils.QTY_SCALE and price-style
                        // entries share PRICE_SCALE. Change the shared constants, not single
                        // calls, to keep them aligned.
                        row.addDoubleField("\u6570\u91cf", StringUtils.QTY_SCALE);
                        row.addDoubleField("\u5355\u4ef7", StringUtils.PRICE_SCALE);
                        row.addDoubleField("\u91d1\u989d");
                        // These entries pass the literal 8 where others pass a shared StringUtils
                        // scale.
                        row.addDoubleField("\u6362\u7b97\u7387", 8);
                        row.addDoubleField("\u6570\u91cf*\u6362\u7b97\u7387", StringUtils.QTY_SCALE);
                        row.addDoubleField("\u6298\u6263");
                        row.addDoubleField("\u6298\u540e\u5355\u4ef7", StringUtils.PRICE_SCALE);
                        row.addDoubleField("\u6298\u540e\u91d1\u989d");
                        row.addDoubleField("\u6570\u91cf*\u5355\u4ef7-\u6298\u540e\u91d1\u989d", 8);
                        row.addDoubleField("\u7a0e\u7387", 8);
                        row.addDoubleField("\u6298\u540e\u5355\u4ef7*(1+\u7a0e\u7387/100)", StringUtils.PRICE_SCALE);
                        row.addDoubleField("\u6298\u540e\u91d1\u989d*(1+\u7a0e\u7387/100)");
                        row.addDoubleField("\u6298\u540e\u91d1\u989d*(1+\u7a0e\u7387/100)-\u6298\u540e\u91d1\u989d");
                        row.addRawField("\u8d60\u54c1");
                        row.addStringField("notes");
                        row.addDoubleField("\u6298\u540e\u5355\u4ef7/\u6362\u7b97\u7387", 8);
                        row.addStringField("\u4fdd\u8d28\u671f\u622a\u6b62\u65e5\u671f");
                        row.addIntField("\u8ba2\u5355\u660e\u7ec6ID", BillOrder.Companion.getIdNormalizer());
                        row.addIntField("\u8ba2\u5355\u5355\u636eID", BillOrder.Companion.getIdNormalizer());
                        row.addStringField("\u5907\u6ce8\u4e00");
                        return Unit.INSTANCE;
                    }
                });
                // Added last, so its keys are written after D_Data1, and any key it shares with an
                // earlier part overwrites that part.
                builder.addCall(getAmountCalculator());
                return Unit.INSTANCE;
            }
        });
    }

    public OrderBill(Bundle bundle) {
        super(bundle);
    }

    @Override
    public void prepareLists() {
        // List preparation is delegated entirely to StringUtils.prepareBundle on this bill's
        // bundle.
        StringUtils.prepareBundle(getBundle());
    }

    @Override
    protected void loadLists() {
        super.loadLists();
        // Runs after the parent's load, so the total discount is already set. For example, a total
        // of 10 with a preferential entry parsed to 2 leaves 8.
        setTotalDisMoney(this.getTotalDisMoney().subtract(AppUtil.parse(getBundle().get("preferential"))));
    }
}
