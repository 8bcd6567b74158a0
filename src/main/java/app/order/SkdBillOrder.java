/*
 * Builds the JSON for an SKD bill from the order's Bundle. prepareLists hands the bundle to
 * StringUtils.prepareBundle. loadLists runs the parent's loading, then adds the bundle's
 * "preferential" amount to both the discount total and the money count. buildResult passes a
 * builder block to JsonBuilderKt.buildJson, which adds, in order, a bill type name call, one
 * header row, one detail row and finally the order's amount calculator.
 */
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

public final class SkdBillOrder extends BillOrder {
    @Override
    public void prepareLists() {
        StringUtils.prepareBundle(getBundle());
    }

    @Override
    public JsonBuilder buildResult() {
        // Each anonymous Function1 below casts its argument, runs build on it and returns
        // Unit.INSTANCE, as the Kotlin function interface expects.
        return JsonBuilderKt.buildJson(getBundle(), new Function1() {
            @Override
            public Object invoke(Object builder) {
                this.build((JsonBuilder) builder);
                return Unit.INSTANCE;
            }

            public final void build(JsonBuilder $receiver) {
                Function1<JsonStringField, String> billTypeName = (Function1<JsonStringField, String>) (new Function1<JsonStringField, String>() {
                    @Override
                    public final String invoke(JsonStringField $receiver) {
                        // A submitted order is named "SKD"; an unsubmitted one gets the suffix and
                        // becomes "SKDdft".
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
                        $receiver.addStringField("orderno");
                        // addValueField adds a value that is not read from the bundle; the 0 here
                        // and the order type id next are set by the code on every build.
                        $receiver.addValueField(0);
                        $receiver.addValueField(SkdBillOrder.this.getOrderTypeId());
                        $receiver.addStringField("orderdate");
                        // The same "orderdatetime" bundle value is added twice: first as a time
                        // only (HH:mm:ss), then as a full date and time.
                        $receiver.addAnyField("orderdatetime", SkdTimeFormat.instance);
                        $receiver.addAnyField("orderdatetime", SkdDateTimeFormat.instance);
                        // The current date is formatted at build time with StringUtils.DATE_FORMAT
                        // rather than read from the bundle.
                        $receiver.addValueField(StringUtils.DATE_FORMAT.format(new Date()));
                        $receiver.addValueField(-1);
                        // With no scale given, addDoubleField's default scale is used.
                        $receiver.addDoubleField("preferential");
                        $receiver.addIntField("partnerid");
                        $receiver.addIntField("staffid");
                        $receiver.addStringField("additional");
                        $receiver.addStringField("notes");
                        // The money count is added three times in a row; after loadLists it
                        // includes the preferential amount.
                        $receiver.addValueField(SkdBillOrder.this.getMoneyCount());
                        $receiver.addValueField(SkdBillOrder.this.getMoneyCount());
                        $receiver.addValueField(SkdBillOrder.this.getMoneyCount());
                        $receiver.addIntField("accountid");
                        $receiver.addDoubleField("paymoney");
                        // The audit id is passed through BillOrder's shared id normalizer before
                        // it is written.
                        $receiver.addIntField("auditid", BillOrder.Companion.getIdNormalizer());
                        $receiver.addDoubleField("alreadypay");
                        $receiver.addDoubleField("alreadyprepay");
                        $receiver.addValueField(BaseApplication.getLoginUserId());
                        // SkdOrderSource keeps 2 and turns any other source into 1.
                        $receiver.addIntField("ordersource", SkdOrderSource.instance);
                        $receiver.addValueField(SkdBillOrder.this.getGoodsCount());
                        $receiver.addValueField(1);
                        $receiver.addStringField("prefixCode");
                        $receiver.addStringField("UUID");
                    }
                };
                $receiver.addData(headerFields);
                final Function1 rowFields = (Function1) (new Function1() {
                    @Override
                    public Object invoke(Object row) {
                        this.build((JsonRowBuilder) row);
                        return Unit.INSTANCE;
                    }

                    public final void build(JsonRowBuilder $receiver) {
                        $receiver.addIntField("ListID", SkdBillOrder.this.getQuantityCalculator());
                        $receiver.addValueField(SkdBillOrder.this.getOrderId(), SkdBillOrder.this.getQuantityCalculator());

                        $receiver.addIntField("商品ID");
                        $receiver.addDoubleField("金额");
                        $receiver.addStringField("notes");

                    }
                });
                // Exactly one detail row is built; the index i is ignored, so every row would get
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
                // The amount calculator is added last, after the header and detail rows.
                $receiver.addCall(SkdBillOrder.this.getAmountCalculator());
            }
        });
    }

    // adds the preferential amount to the discount total and to the money count
    @Override
    protected void loadLists() {
        // The parent's loading runs first, so the sums below start from whatever totals it leaves.
        // For example, a discount total of 10.00 and a "preferential" of 2.50 give 12.50, and a
        // money count of 100 becomes 102.50.
        super.loadLists();
        BigDecimal current = this.getTotalDisMoney();
        BigDecimal preferential = AppUtil.toBigDecimal(this.getBundle().get("preferential"));
        BigDecimal sum = current.add(preferential);
        this.setTotalDisMoney(sum);
        current = this.getMoneyCount();
        // The bundle value is read and converted a second time; both reads give the same amount
        // while the bundle is unchanged.
        preferential = AppUtil.toBigDecimal(this.getBundle().get("preferential"));
        sum = current.add(preferential);
        this.setMoneyCount(sum);
    }

    public SkdBillOrder(Bundle bundle) {
        super(bundle);
    }
}
