/*
 * Formats an order date-time value with the pattern "yyyy-MM-dd HH:mm:ss" through BillOrder's
 * shared formatter. SalesOrderBill uses the single INSTANCE for the second "orderdatetime" entry.
 */
package app.order;

import org.jetbrains.annotations.NotNull;

import java.text.SimpleDateFormat;
import java.util.Locale;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class SalesOrderDateTime extends Lambda<Object> implements Function2<Object, ValueLookup<?>, Object> {
    public static final SalesOrderDateTime INSTANCE = new SalesOrderDateTime();

    SalesOrderDateTime() {
        super(2);
    }

    @NotNull
    @Override
    public final Object invoke(@NotNull Object d, @NotNull ValueLookup<?> l) {
        // A fresh SimpleDateFormat is made on each call, so no formatter instance is shared across
        // threads.
        return BillOrder.Companion.getFormatter()
                .invoke(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA), d);
    }
}
