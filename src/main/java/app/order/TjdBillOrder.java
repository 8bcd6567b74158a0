package app.order;

import android.os.Bundle;

import app.order3.StringUtils;

import com.fensatra.t1fy.activity.BaseApplication;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.util.Date;

/**
 * The result holds a bill type name, one header row and one detail row of stock fields.
 */
public final class TjdBillOrder extends BillOrder {
    @Override
    public void prepareLists() {
        // The bundle is prepared in place before any result is built from it.
        StringUtils.prepareBundle(getBundle());
    }

    @Override
    public JsonBuilder buildResult() {
        return JsonBuilderKt.build(getBundle(), new Function1() {
            @Override
            public Object invoke(Object builder) {
                this.build((JsonBuilder) builder);
                return Unit.INSTANCE;
            }

            public final void build(JsonBuilder $receiver) {
                Function1<JsonStringField, String> billTypeName = new Function1<JsonStringField, String>() {
                    @Override
                    public final String invoke(JsonStringField $receiver) {
                        // Gives "TJDBD" for a submitted order and "TJDBDdft" for a draft.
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
                        JsonRowBuilder.addStringField$default($receiver, "orderno", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, 0, (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, TjdBillOrder.this.getOrderTypeId(), (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "orderdate", (Function2) null, 2, (Object) null);
                        // Both fields read the same key: first as HH:mm:ss, then as yyyy-MM-dd
                        // HH:mm:ss.
                        $receiver.addAnyField("orderdatetime", TjdTimeFormat.instance);
                        $receiver.addAnyField("orderdatetime", TjdDateTimeFormat.instance);


                        // Uses the current date at build time, not a value from the bundle.
                        JsonRowBuilder.addValueField$default($receiver, (Object) StringUtils.dateFormat.format(new Date()), (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, -1, (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addIntField$default($receiver, "storeid", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addIntField$default($receiver, "outstockid", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addIntField$default($receiver, "staffid", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "additional", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "notes", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, TjdBillOrder.this.getMoneyCount(), (Function2) null, 2, (Object) null);
                        // The money count is followed by getNumber, so the two header values can
                        // differ.
                        JsonRowBuilder.addValueField$default($receiver, TjdBillOrder.this.getNumber(), (Function2) null, 2, (Object) null);

                        // The audit id comes from the shared BillOrder companion, not from this
                        // order.
                        $receiver.addIntField("auditid", BillOrder.Companion.getAuditTypeId());
                        JsonRowBuilder.addIntField$default($receiver, "pricetracked", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, BaseApplication.getUserId(), (Function2) null, 2, (Object) null);
                        // TjdOrderSource keeps 2 and turns every other source into 1.
                        $receiver.addIntField("ordersource", TjdOrderSource.instance);
                        JsonRowBuilder.addValueField$default($receiver, TjdBillOrder.this.getGoodsCount(), (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, 1, (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "prefixCode", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "UUID", (Function2) null, 2, (Object) null);
                        
                    }
                };
                $receiver.addData(headerFields);
                // Final because the repeated-data function below captures it.
                final Function1 rowFields = new Function1() {
                    @Override
                    public Object invoke(Object row) {
                        this.build((JsonRowBuilder) row);
                        return Unit.INSTANCE;
                    }

                    public final void build(JsonRowBuilder $receiver) {
                        $receiver.addIntField("ListID", TjdBillOrder.this.getQuantityCalculator());
                        $receiver.addValueField(TjdBillOrder.this.getOrderId(), TjdBillOrder.this.getQuantityCalculator());
                        // a missing warehouse falls back to the order's out-stock warehouse
                        $receiver.addIntField("仓库ID", new Function2() {
                            @Override
                            public Object invoke(Object value, Object data) {
                                // A value that is not a Number throws ClassCastException.
                                return invoke(((Number) value).intValue(), (ValueLookup) data);
                            }

                            public final int invoke(int orderId, ValueLookup data) {
                                // A warehouse of 3 stays 3; 0 or -1 becomes getOutStockId().
                                return orderId > 0 ? orderId : TjdBillOrder.this.getOutStockId();
                            }
                        });
                        JsonRowBuilder.addIntField$default($receiver, "商品ID", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addIntField$default($receiver, "单位ID", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "批号", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "出厂日期", (Function2) null, 2, (Object) null);
                        // Mask 4 defaults only the transform, so quantityScale is used as given.
                        JsonRowBuilder.addDoubleField$default($receiver, "数量", StringUtils.quantityScale, (Function2) null, 4, (Object) null);
                        // Mask 4 defaults only the transform, so priceScale is used as given.
                        JsonRowBuilder.addDoubleField$default($receiver, "单价", StringUtils.priceScale, (Function2) null, 4, (Object) null);
                        // Mask 6 defaults the number argument too, so this 0 is not used.
                        JsonRowBuilder.addDoubleField$default($receiver, "金额", 0, (Function2) null, 6, (Object) null);
                        // Mask 4 defaults only the transform, so the given 8 is used.
                        JsonRowBuilder.addDoubleField$default($receiver, "换算率", 8, (Function2) null, 4, (Object) null);
                        JsonRowBuilder.addDoubleField$default($receiver, "数量*换算率", StringUtils.quantityScale, (Function2) null, 4, (Object) null);
                        // Written as read, with no int, double or string conversion.
                        $receiver.addRawField("赠品");
                        JsonRowBuilder.addStringField$default($receiver, "notes", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addDoubleField$default($receiver, "成本价?:成本单价", 8, (Function2) null, 4, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "保质期截止日期", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addIntField$default($receiver, "iscost", (Function2) null, 2, (Object) null);
                    }
                };
                // The index is ignored; every repeated row gets the same fields from rowFields.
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
