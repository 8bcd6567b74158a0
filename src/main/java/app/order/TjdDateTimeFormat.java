/*
 * Formats a field's value as yyyy-MM-dd HH:mm:ss in the China locale. It passes a new
 * SimpleDateFormat and the value to BillOrder's formatter and ignores the lookup. super(2) sets
 * the arity to two.
 */
package app.order;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import java.text.SimpleDateFormat;
import java.util.Locale;

final class TjdDateTimeFormat extends Lambda<Object> implements Function2<Object, ValueLookup<? extends Object>, Object> {

    public static final TjdDateTimeFormat instance = new TjdDateTimeFormat();

    @Override
    public final Object invoke(Object date, ValueLookup<? extends Object> data) {
        return BillOrder.Companion.getFormatter().invoke(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA), date);
    }

    TjdDateTimeFormat() {
        super(2);
    }
}
