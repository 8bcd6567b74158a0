/*
 * Supplies the fixed call name "YanHuo" for InspectionBill. The JsonStringField argument is
 * ignored, and every build shares the single INSTANCE.
 */
package app.order;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class InspectionSourceName extends Lambda<String> implements Function1<JsonStringField, String> {
    public static final InspectionSourceName INSTANCE = new InspectionSourceName();

    InspectionSourceName() {
        super(1);
    }

    @NotNull
    @Override
    public final String invoke(@NotNull JsonStringField $receiver) {
        return "YanHuo";
    }
}
