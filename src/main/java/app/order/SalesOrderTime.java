/*
 * Reduces an order date-time to its time of day in the pattern "HH:mm:ss", with hours 00 to 23,
 * using BillOrder's shared formatter. SalesOrderBill uses it for the first "orderdatetime" entry.
 */
package app.order;

import org.jetbrains.annotations.NotNull;

import java.text.SimpleDateFormat;
import java.util.Locale;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class SalesOrderTime extends Lambda<Object> implements Function2<Object, ValueLookup<?>, Object> {
    public static final SalesOrderTime INSTANCE = new SalesOrderTime();

    SalesOrderTime() {
        super(2);
    }

    @NotNull
    @Override
    public final Object invoke(@NotNull Object d, @NotNull ValueLookup<?> l) {
        return BillOrder.Companion.getFormatter().invoke(new SimpleDateFormat("HH:mm:ss", Locale.CHINA), d);
    }
}
