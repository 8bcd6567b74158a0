package app.order;

import android.os.Bundle;

import app.order3.AppUtil;
import app.order3.StringUtils;

import com.fensatra.t1fy.activity.BaseApplication;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The result holds a bill type name, one header row, one detail row, then the amount calculator.
 */
public final class SkdBillOrder extends BillOrder {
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
                Function1<JsonStringField, String> billTypeName = (Function1<JsonStringField, String>) (new Function1<JsonStringField, String>() {
                    @Override
                    public final String invoke(JsonStringField $receiver) {
                        // Gives "SKD" for a submitted order and "SKDdft" for a draft.
                        return "SKD" + (!SkdBillOrder.this.isSubmit() ? "dft" : "");
                    }
                });
                $receiver.addCall((Function1) billTypeName);
                Function1 headerFields = new Function1() {
                    @Override
                    public Object invoke(Object row) {
                        this.build((JsonRowBuilder) row);
                        return Unit.INSTANCE;
                    }

                    public final void build(JsonRowBuilder $receiver) {
                        $receiver.addIntField("orderid", SkdBillOrder.this.getQuantityCalculator());
                        JsonRowBuilder.addStringField$default($receiver, "orderno", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, 0, (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, SkdBillOrder.this.getOrderTypeId(), (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "orderdate", (Function2) null, 2, (Object) null);
                        // Both fields read the same key: first as HH:mm:ss, then as yyyy-MM-dd
                        // HH:mm:ss.
                        $receiver.addAnyField("orderdatetime", SkdTimeFormat.instance);
                        $receiver.addAnyField("orderdatetime", SkdDateTimeFormat.instance);
                        // Uses the current date at build time, not a value from the bundle.
                        JsonRowBuilder.addValueField$default($receiver, (Object) StringUtils.dateFormat.format(new Date()), (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, -1, (Function2) null, 2, (Object) null);
                        // Mask 6 takes the default for both the number argument and the transform,
                        // so this 0 is not used; mask 4 keeps it.
                        JsonRowBuilder.addDoubleField$default($receiver, "preferential", 0, (Function2) null, 6, (Object) null);
                        JsonRowBuilder.addIntField$default($receiver, "partnerid", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addIntField$default($receiver, "staffid", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "additional", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "notes", (Function2) null, 2, (Object) null);
                        // These three values all come from the money count, which includes the
                        // preferential amount once loadLists has run.
                        JsonRowBuilder.addValueField$default($receiver, SkdBillOrder.this.getMoneyCount(), (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, SkdBillOrder.this.getMoneyCount(), (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, SkdBillOrder.this.getMoneyCount(), (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addIntField$default($receiver, "accountid", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addDoubleField$default($receiver, "paymoney", 0, (Function2) null, 6, (Object) null);
                        // The audit id comes from the shared BillOrder companion, not from this
                        // order.
                        $receiver.addIntField("auditid", BillOrder.Companion.getAuditTypeId());
                        JsonRowBuilder.addDoubleField$default($receiver, "alreadypay", 0, (Function2) null, 6, (Object) null);
                        JsonRowBuilder.addDoubleField$default($receiver, "alreadyprepay", 0, (Function2) null, 6, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, BaseApplication.getUserId(), (Function2) null, 2, (Object) null);
                        // SkdOrderSource keeps 2 and turns every other source into 1.
                        $receiver.addIntField("ordersource", SkdOrderSource.instance);
                        JsonRowBuilder.addValueField$default($receiver, SkdBillOrder.this.getGoodsCount(), (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addValueField$default($receiver, 1, (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "prefixCode", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "UUID", (Function2) null, 2, (Object) null);
                    }
                };
                $receiver.addData(headerFields);
                // Final because the repeated-data function below captures it.
                final Function1 rowFields = (Function1) (new Function1() {
                    @Override
                    public Object invoke(Object row) {
                        this.build((JsonRowBuilder) row);
                        return Unit.INSTANCE;
                    }

                    public final void build(JsonRowBuilder $receiver) {
                        $receiver.addIntField("ListID", SkdBillOrder.this.getQuantityCalculator());
                        $receiver.addValueField(SkdBillOrder.this.getOrderId(), SkdBillOrder.this.getQuantityCalculator());

                        JsonRowBuilder.addIntField$default($receiver, "商品ID", (Function2) null, 2, (Object) null);
                        JsonRowBuilder.addDoubleField$default($receiver, "金额", 0, (Function2) null, 6, (Object) null);
                        JsonRowBuilder.addStringField$default($receiver, "notes", (Function2) null, 2, (Object) null);

                    }
                });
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
                // Added after the rows, so it comes last in the build sequence.
                $receiver.addCall(SkdBillOrder.this.getAmountCalculator());
            }
        });
    }

    // adds the preferential amount to the discount total and to the money count
    @Override
    protected void loadLists() {
        // The base totals must be loaded first; each later call adds preferential again to both
        // totals.
        super.loadLists();
        BigDecimal current = this.getTotalDisMoney();
        // Preferential is read again before each sum, so both totals get the same bundle value.
        BigDecimal preferential = AppUtil.toBigDecimal(this.getBundle().get("preferential"));
        BigDecimal sum = current.add(preferential);
        this.setTotalDisMoney(sum);
        current = this.getMoneyCount();
        preferential = AppUtil.toBigDecimal(this.getBundle().get("preferential"));
        sum = current.add(preferential);
        this.setMoneyCount(sum);
    }

    public SkdBillOrder(Bundle bundle) {
        super(bundle);
    }
}
