package app.order;

import android.os.Bundle;

import app.order3.Misc;
import app.order3.OrderUtils;

import com.fensatra.t1fy.activity.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import i.Unit;
import i.d.a.Function1;
import i.d.a.Function2;

/**
 * Assembles this bill's JSON from the bundle: a "Call" string, one master row, the D_Data1 row
 * list and the D_Data2 block, written in that order.
 */
public final class OrderBill extends BillOrder {
    @Override
    public JsonBuilder buildResult() {
        // The lambda runs at once against a new builder. The JSON text is only produced later, on
        // the first getJsonObject or toString.
        return JsonBuilderKt.buildJson(getBundle(), new Function1<JsonBuilder, Unit>() {
            @Override
            public Unit invoke(final JsonBuilder builder) {
                // Gives "JHD" for a confirmed bill and "JHDdft" otherwise.
                builder.call(new Function1<JsonStringField, String>() {
                    @Override
                    public String invoke(JsonStringField field) {
                        return "JHD" + (isConfirmed() ? "" : "dft");
                    }
                });
                // Detail rows are emitted by iterating each row's entries, so entry order sets the
                // column positions. Adding, removing or reordering an entry shifts every later
                // one.
                builder.masterData(new Function1<JsonRowBuilder, Unit>() {
                    @Override
                    public Unit invoke(JsonRowBuilder row) {
                        row.addInt("orderid", getBillIdMapper());
                        JsonRowBuilder.addString$default(row, "orderno", null, 2, null);
                        JsonRowBuilder.addValue$default(row, Integer.valueOf(0), null, 2, null);
                        JsonRowBuilder.addValue$default(row, Integer.valueOf(getCustomerId()), null, 2, null);
                        JsonRowBuilder.addString$default(row, "orderdate", null, 2, null);
                        // Time-of-day form; the entry below uses the same key with the full
                        // date-time pattern. Both use Locale.CHINA.
                        row.addDate("orderdatetime", new Function2<Object, ValueLookup<?>, Object>() {
                            @Override
                            public Object invoke(Object d, ValueLookup<?> lookup) {
                                return BillOrder.Companion.getDateFormatter()
                                        .format(new SimpleDateFormat("HH:mm:ss", Locale.CHINA), d);
                            }
                        });
                        row.addDate("orderdatetime", new Function2<Object, ValueLookup<?>, Object>() {
                            @Override
                            public Object invoke(Object d, ValueLookup<?> lookup) {
                                return BillOrder.Companion.getDateFormatter()
                                        .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA), d);
                            }
                        });
                        // The current time is taken when buildResult runs, not when the JSON is
                        // rendered.
                        JsonRowBuilder.addValue$default(row, OrderUtils.DATE_FORMAT.format(new Date()), null, 2, null);
                        JsonRowBuilder.addValue$default(row, Integer.valueOf(-1), null, 2, null);
                        JsonRowBuilder.addValue$default(row, Integer.valueOf(100), null, 2, null);
                        JsonRowBuilder.addDecimal$default(row, "preferential", 0, null, 6, null);
                        JsonRowBuilder.addInt$default(row, "partnerid", null, 2, null);
                        JsonRowBuilder.addInt$default(row, "storeid", null, 2, null);
                        JsonRowBuilder.addInt$default(row, "staffid", null, 2, null);
                        JsonRowBuilder.addString$default(row, "additional", null, 2, null);
                        JsonRowBuilder.addString$default(row, "notes", null, 2, null);
                        // The totals are read once here. Changes made after buildResult are not
                        // picked up.
                        JsonRowBuilder.addValue$default(row, getTotalMoney(), null, 2, null);
                        JsonRowBuilder.addValue$default(row, getTotalDisMoney(), null, 2, null);
                        JsonRowBuilder.addValue$default(row, getTotalTax(), null, 2, null);
                        JsonRowBuilder.addValue$default(row, getTotalTaxMoney(), null, 2, null);
                        JsonRowBuilder.addInt$default(row, "accountid", null, 2, null);
                        JsonRowBuilder.addDecimal$default(row, "paymoney", 0, null, 6, null);
                        // Uses the default id mapper, not the bill id mapper used for orderid.
                        row.addInt("auditid", BillOrder.Companion.getDefaultIdMapper());
                        JsonRowBuilder.addDecimal$default(row, "alreadypay", 0, null, 6, null);
                        JsonRowBuilder.addDecimal$default(row, "alreadyprepay", 0, null, 6, null);
                        JsonRowBuilder.addValue$default(row, Integer.valueOf(BaseApplication.getClientType()), null, 2, null);
                        // Any source value other than 2 becomes 1, e.g. 0 -> 1, 3 -> 1, 2 -> 2. A
                        // null value fails on unboxing.
                        row.addInt("ordersource", new Function2<Integer, ValueLookup<?>, Integer>() {
                            @Override
                            public Integer invoke(Integer value, ValueLookup<?> lookup) {
                                return value != 2 ? 1 : value;
                            }
                        });
                        JsonRowBuilder.addValue$default(row, getOrderFlag(), null, 2, null);
                        JsonRowBuilder.addValue$default(row, Integer.valueOf(1), null, 2, null);
                        JsonRowBuilder.addInt$default(row, "TeamNo", null, 2, null);
                        JsonRowBuilder.addInt$default(row, "DZSign", null, 2, null);
                        JsonRowBuilder.addString$default(row, "arrivedate", null, 2, null);
                        JsonRowBuilder.addInt$default(row, "pricetracked", null, 2, null);
                        JsonRowBuilder.addString$default(row, "prefixCode", null, 2, null);
                        JsonRowBuilder.addString$default(row, "UUID", null, 2, null);
                        return Unit.INSTANCE;
                    }
                });
                // A count of 1 makes exactly one block, which fillRows feeds from the bundle entry
                // "list1".
                builder.detailData(1, new Function2<JsonRowBuilder, Integer, Unit>() {
                    @Override
                    public Unit invoke(JsonRowBuilder row, Integer index) {
                        // Same mapper as the master row's orderid.
                        row.addInt("ListID", getBillIdMapper());
                        row.addValue(Integer.valueOf(getBillTypeId()), getBillIdMapper());
                        // falls back to the default warehouse when none is set
                        row.addInt("\u4ed3\u5e93ID", new Function2<Integer, ValueLookup<?>, Integer>() {
                            @Override
                            public Integer invoke(Integer value, ValueLookup<?> lookup) {
                                // A value of zero or below is replaced, e.g. 0 or -1 ->
                                // getDefaultStoreId(), 7 -> 7. A null value fails on unboxing.
                                return value <= 0 ? getDefaultStoreId() : value;
                            }
                        });
                        JsonRowBuilder.addInt$default(row, "\u5546\u54c1ID", null, 2, null);
                        JsonRowBuilder.addInt$default(row, "\u5355\u4f4dID", null, 2, null);
                        JsonRowBuilder.addString$default(row, "\u6279\u53f7", null, 2, null);
                        JsonRowBuilder.addString$default(row, "\u51fa\u5382\u65e5\u671f", null, 2, null);
                        // Quantity-style entries share OrderUtils.QUANTITY_SCALE and price-style
                        // entries share PRICE_SCALE. Change the shared constants, not single
                        // calls, to keep them aligned.
                        JsonRowBuilder.addDecimal$default(row, "\u6570\u91cf", OrderUtils.QUANTITY_SCALE, null, 4, null);
                        JsonRowBuilder.addDecimal$default(row, "\u5355\u4ef7", OrderUtils.PRICE_SCALE, null, 4, null);
                        JsonRowBuilder.addDecimal$default(row, "\u91d1\u989d", 0, null, 6, null);
                        // These entries pass the literal 8 where others pass a shared OrderUtils
                        // scale.
                        JsonRowBuilder.addDecimal$default(row, "\u6362\u7b97\u7387", 8, null, 4, null);
                        JsonRowBuilder.addDecimal$default(row, "\u6570\u91cf*\u6362\u7b97\u7387", OrderUtils.QUANTITY_SCALE, null, 4, null);
                        JsonRowBuilder.addDecimal$default(row, "\u6298\u6263", 0, null, 6, null);
                        JsonRowBuilder.addDecimal$default(row, "\u6298\u540e\u5355\u4ef7", OrderUtils.PRICE_SCALE, null, 4, null);
                        JsonRowBuilder.addDecimal$default(row, "\u6298\u540e\u91d1\u989d", 0, null, 6, null);
                        JsonRowBuilder.addDecimal$default(row, "\u6570\u91cf*\u5355\u4ef7-\u6298\u540e\u91d1\u989d", 8, null, 4, null);
                        JsonRowBuilder.addDecimal$default(row, "\u7a0e\u7387", 8, null, 4, null);
                        JsonRowBuilder.addDecimal$default(row, "\u6298\u540e\u5355\u4ef7*(1+\u7a0e\u7387/100)", OrderUtils.PRICE_SCALE, null, 4, null);
                        JsonRowBuilder.addDecimal$default(row, "\u6298\u540e\u91d1\u989d*(1+\u7a0e\u7387/100)", 0, null, 6, null);
                        JsonRowBuilder.addDecimal$default(row, "\u6298\u540e\u91d1\u989d*(1+\u7a0e\u7387/100)-\u6298\u540e\u91d1\u989d", 0, null,
                                6, null);
                        row.addBoolean("\u8d60\u54c1");
                        JsonRowBuilder.addString$default(row, "notes", null, 2, null);
                        JsonRowBuilder.addDecimal$default(row, "\u6298\u540e\u5355\u4ef7/\u6362\u7b97\u7387", 8, null, 4, null);
                        JsonRowBuilder.addString$default(row, "\u4fdd\u8d28\u671f\u622a\u6b62\u65e5\u671f", null, 2, null);
                        // Both ids use the default mapper, as auditid does.
                        row.addInt("\u8ba2\u5355\u660e\u7ec6ID", BillOrder.Companion.getDefaultIdMapper());
                        row.addInt("\u8ba2\u5355\u5355\u636eID", BillOrder.Companion.getDefaultIdMapper());
                        JsonRowBuilder.addString$default(row, "\u5907\u6ce8\u4e00", null, 2, null);
                        return Unit.INSTANCE;
                    }
                });
                builder.detailData2(getDetail2Init());
                return Unit.INSTANCE;
            }
        });
    }

    public OrderBill(Bundle bundle) {
        super(bundle);
    }

    @Override
    public void prepareLists() {
        // Only normalizes the bundle in place; the parent's prepareLists is not called.
        OrderUtils.normalizeBundle(getBundle());
    }

    @Override
    protected void loadLists() {
        super.loadLists();
        // Must follow super.loadLists so it adjusts the total that call leaves, e.g. 30 - 5 = 25
        // when the bundle holds 5.
        setTotalDisMoney(this.getTotalDisMoney().subtract(Misc.parse(getBundle().get(BillOrderKeys.PREFERENTAIL))));
    }
}
