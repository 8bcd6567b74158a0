/*
 * Builds the inspection payload for an order from the bill's bundle. The payload has the call name
 * "YanHuo" from InspectionSourceName, a header row with the order id, the order type id and the
 * "inspecation" bundle value, and one detail row that carries the quantity at QTY_SCALE digits.
 * prepareLists does nothing, so the bundle is used as it arrives, without the prepareBundle step
 * that SalesOrderBill applies.
 */
package app.order;

import android.os.Bundle;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import static app.order3.StringUtils.QTY_SCALE;

public final class InspectionBill extends BillOrder {
    public InspectionBill(Bundle bundle) {
        super(bundle);
    }

    @Override
    public void prepareLists() {
    }

    @Override
    public JsonBuilder buildResult() {
        return JsonBuilderKt.buildJson(this.getBundle(), new Function1<JsonBuilder, Unit>() {
            @Override
            public Unit invoke(@NotNull JsonBuilder $receiver) {
                $receiver.addCall(InspectionSourceName.INSTANCE);
                $receiver.addData(new Function1<JsonRowBuilder, Unit>() {
                    @Override
                    public Unit invoke(@NotNull JsonRowBuilder $receiver) {

                        $receiver.addValueField(getOrderId());
                        $receiver.addValueField(getOrderTypeId());
                        $receiver.addIntField("inspecation");
                        return Unit.INSTANCE;
                    }
                });
                // Only one detail row is requested and the index argument is ignored. The constant
                // 0 in the second entry is written as is, not read from the bundle.
                $receiver.addRepeatedData(1, new Function2<JsonRowBuilder, Integer, Unit>() {
                    @Override
                    public Unit invoke(@NotNull JsonRowBuilder $receiver, Integer index) {
                        $receiver.addIntField("ListID");
                        $receiver.addValueField(0);
                        $receiver.addValueField(getOrderId());
                        $receiver.addValueField(getOrderTypeId());
                        $receiver.addDoubleField("验货数量", QTY_SCALE);
                        return Unit.INSTANCE;
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

}
