package app.order;

import android.os.Bundle;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import static util.BillUtils.quantityDigits;

/**
 * Inspection payload: one header row with order id, type and the "inspecation" flag, and one
 * detail row with the inspected quantity.
 */
public final class InspectionBill extends BillOrder {
    public InspectionBill(Bundle bundle) {
        super(bundle);
    }

    /**
     * Nothing is prepared. Unlike the sales bill, the bundle is not cleaned before building.
     */
    @Override
    public void prepareLists() {
    }

    @Override
    public JsonBuilder buildResult() {
        return JsonBuilders.buildJson(this.getBundle(), new Function1<JsonBuilder, Unit>() {
            @Override
            public Unit invoke(@NotNull JsonBuilder $receiver) {
                // Fixed call name with no draft variant.
                $receiver.addCall(InspectionSourceName.INSTANCE);
                $receiver.addData(new Function1<JsonRowBuilder, Unit>() {
                    @Override
                    public Unit invoke(@NotNull JsonRowBuilder $receiver) {

                        JsonRowBuilder.addValueField$default($receiver, getOrderId(), null, 2, null);
                        JsonRowBuilder.addValueField$default($receiver, getOrderTypeId(), null, 2, null);
                        // The key is used exactly as spelled and must match the bundle key.
                        JsonRowBuilder.addIntField$default($receiver, "inspecation", null, 2, null);
                        return Unit.INSTANCE;
                    }
                });
                $receiver.addRepeatedData(1, new Function2<JsonRowBuilder, Integer, Unit>() {
                    @Override
                    public Unit invoke(@NotNull JsonRowBuilder $receiver, Integer index) {
                        JsonRowBuilder.addIntField$default($receiver, "ListID", null, 2, null);
                        // A fixed 0 sits between ListID and the order id, so it holds a position
                        // in the row.
                        JsonRowBuilder.addValueField$default($receiver, 0, null, 2, null);
                        JsonRowBuilder.addValueField$default($receiver, getOrderId(), null, 2, null);
                        JsonRowBuilder.addValueField$default($receiver, getOrderTypeId(), null, 2, null);
                        JsonRowBuilder.addDoubleField$default($receiver, "验货数量", quantityDigits, null, 4, null);
                        return Unit.INSTANCE;
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

}
