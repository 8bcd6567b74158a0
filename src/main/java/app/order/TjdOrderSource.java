/*
 * Maps an order source value so that 2 stays 2 and any other int, such as 0 or 3, becomes 1. The
 * boxed invoke unboxes the Number and delegates, and the lookup is unused.
 */
package app.order;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class TjdOrderSource extends Lambda implements Function2 {
    public static final TjdOrderSource instance = new TjdOrderSource();

    public final int invoke(int source, ValueLookup<? extends Object> data) {
        source = source != 2 ? 1 : source;
        return source;
    }

    @Override
    public Object invoke(Object source, Object data) {
        return invoke(((Number) source).intValue(), (ValueLookup) data);
    }

    TjdOrderSource() {
        super(2);
    }
}
