/*
 * Maps SalesOrderBill's "ordersource" value: 2 stays 2, and any other value, such as 0 or 3,
 * becomes 1. A null value fails on unboxing, and the lookup argument is unused.
 */
package app.order;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class SalesOrderSource extends Lambda<Integer> implements Function2<Integer, ValueLookup<?>, Integer> {
    public static final SalesOrderSource INSTANCE = new SalesOrderSource();

    SalesOrderSource() {
        super(2);
    }

    // any source other than 2 is sent as 1
    @Override
    public final Integer invoke(Integer origin, @NotNull ValueLookup<?> $lookup) {
        //noinspection ConstantConditions
        return origin != 2 ? 1 : origin;
    }
}
