/*
 * Builds the JSON for a TJDBD bill from the order's Bundle, after prepareLists has handed the
 * bundle to StringUtils.prepareBundle. buildResult passes a builder block to
 * JsonBuilderKt.buildJson, which adds a bill type name call, one header row with store, out-stock
 * and money fields, and one detail row whose decimal fields each carry a scale. Unlike
 * SkdBillOrder, no amount calculator call follows the rows, and loadLists is not overridden.
 */
package app.order;

import android.os.Bundle;

import app.order3.StringUtils;

import com.fensatra.t1fy.activity.BaseApplication;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.util.Date;

public final class TjdBillOrder extends BillOrder {
    @Override
    public void prepareLists() {
        StringUtils.prepareBundle(getBundle());
    }

    @Override
    public JsonBuilder buildResult() {
        // Each anonymous Function1 below casts its argument, runs build on it and returns
        // Unit.INSTANCE.
        return JsonBuilderKt.buildJson(getBundle(), new Function1() {
            @Override
            public Object invoke(Object builder) {
                this.build((JsonBuilder) builder);
                return Unit.INSTANCE;
            }

            public final void build(JsonBuilder $receiver) {
                Function1<JsonStringField, String> billTypeName = new Function1<JsonStringField, String>() {
                    @Override
                    public final String invoke(JsonStringField $receiver) {
                        // A submitted order is named "TJDBD"; an unsubmitted one becomes
                        // "TJDBDdft".
                        return "TJDBD" + (!TjdBillOrder.this.isSubmit() ? "dft" : "");
                    }
                };
                $receiver.addCall(billTypeName);
                Function1 headerFields = new Function1() {
                    @Override
                    public Object invoke(Object row) {
                        this.build((JsonRowBuilder) row);
                        return Unit.INSTANCE;
                    }

                    public final void build(JsonRowBuilder $receiver) {
                        $receiver.addIntField("orderid", TjdBillOrder.this.getQuantityCalculator());
                        $receiver.addStringField("orderno");
                        $receiver.addValueField(0);
                        $receiver.addValueField(TjdBillOrder.this.getOrderTypeId());
                        $receiver.addStringField("orderdate");
                        // The same "orderdatetime" value is added twice: first as HH:mm:ss, then
                        // as yyyy-MM-dd HH:mm:ss.
                        $receiver.addAnyField("orderdatetime", TjdTimeFormat.instance);
                        $receiver.addAnyField("orderdatetime", TjdDateTimeFormat.instance);


                        // The current date is formatted at build time with StringUtils.DATE_FORMAT
                        // rather than read from the bundle.
                        $receiver.addValueField(StringUtils.DATE_FORMAT.format(new Date()));
                        $receiver.addValueField(-1);
                        $receiver.addIntField("storeid");
                        $receiver.addIntField("outstockid");
                        $receiver.addIntField("staffid");
                        $receiver.addStringField("additional");
                        $receiver.addStringField("notes");
                        // The money count and then getNumber() are added as values computed by the
                        // order, not read from the bundle.
                        $receiver.addValueField(TjdBillOrder.this.getMoneyCount());
                        $receiver.addValueField(TjdBillOrder.this.getNumber());

                        // The audit id is passed through BillOrder's shared id normalizer.
                        $receiver.addIntField("auditid", BillOrder.Companion.getIdNormalizer());
                        $receiver.addIntField("pricetracked");
                        $receiver.addValueField(BaseApplication.getLoginUserId());
                        // TjdOrderSource keeps 2 and turns any other source into 1.
                        $receiver.addIntField("ordersource", TjdOrderSource.instance);
                        $receiver.addValueField(TjdBillOrder.this.getGoodsCount());
                        $receiver.addValueField(1);
                        $receiver.addStringField("prefixCode");
                        $receiver.addStringField("UUID");
                        
                    }
                };
                $receiver.addData(headerFields);
                final Function1 rowFields = new Function1() {
                    @Override
                    public Object invoke(Object row) {
                        this.build((JsonRowBuilder) row);
                        return Unit.INSTANCE;
                    }

                    public final void build(JsonRowBuilder $receiver) {
                        $receiver.addIntField("ListID", TjdBillOrder.this.getQuantityCalculator());
                        // The quantity calculator is applied both to "ListID" and to the order id
                        // added here.
                        $receiver.addValueField(TjdBillOrder.this.getOrderId(), TjdBillOrder.this.getQuantityCalculator());
                        // a missing warehouse falls back to the order's out-stock warehouse
                        $receiver.addIntField("仓库ID", new Function2() {
                            @Override
                            public Object invoke(Object value, Object data) {
                                return invoke(((Number) value).intValue(), (ValueLookup) data);
                            }

                            public final int invoke(int orderId, ValueLookup data) {
                                // The parameter is named orderId but holds the row's "仓库ID" value:
                                // 5 stays 5, while 0 or -1 is replaced by getOutStockId().
                                return orderId > 0 ? orderId : TjdBillOrder.this.getOutStockId();
                            }
                        });
                        $receiver.addIntField("商品ID");
                        $receiver.addIntField("单位ID");
                        $receiver.addStringField("批号");
                        $receiver.addStringField("出厂日期");
                        // QTY_SCALE is used as given.
                        $receiver.addDoubleField("数量", StringUtils.QTY_SCALE);
                        // PRICE_SCALE is used as given.
                        $receiver.addDoubleField("单价", StringUtils.PRICE_SCALE);
                        // No scale is given, so the default scale is used.
                        $receiver.addDoubleField("金额");
                        // The given 8 is used.
                        $receiver.addDoubleField("换算率", 8);
                        // This key uses QTY_SCALE, the same scale as "数量".
                        $receiver.addDoubleField("数量*换算率", StringUtils.QTY_SCALE);
                        $receiver.addRawField("赠品");
                        $receiver.addStringField("notes");
                        // Scale 8 is given here, as for "换算率".
                        $receiver.addDoubleField("成本价?:成本单价", 8);
                        $receiver.addStringField("保质期截止日期");
                        $receiver.addIntField("iscost");
                    }
                };
                // Exactly one detail row is built; the index i is ignored and each row would get
                // the same rowFields.
                $receiver.addRepeatedData(1, new Function2() {
                    @Override
                    public Object invoke(Object row, Object index) {
                        this.build((JsonRowBuilder) row, ((Number) index).intValue());
                        return Unit.INSTANCE;
                    }

                    public final void build(JsonRowBuilder $receiver, int i) {
                        rowFields.invoke($receiver);
                    }
                });
            }
        });
    }

    public TjdBillOrder(Bundle bundle) {
        super(bundle);
    }
}
