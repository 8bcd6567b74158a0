/*
 * Formats a field's value as a time only, HH:mm:ss, in the China locale. It passes a new
 * SimpleDateFormat and the value to BillOrder's formatter and ignores the lookup.
 */
package app.order;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import java.text.SimpleDateFormat;
import java.util.Locale;

final class TjdTimeFormat extends Lambda<Object> implements Function2<Object, ValueLookup<? extends Object>, Object> {

    public static final TjdTimeFormat instance = new TjdTimeFormat();

    @Override
    public final Object invoke(Object date, ValueLookup<? extends Object> data) {
        return BillOrder.Companion.getFormatter().invoke(new SimpleDateFormat("HH:mm:ss", Locale.CHINA), date);
    }

    TjdTimeFormat() {
        super(2);
    }
}
