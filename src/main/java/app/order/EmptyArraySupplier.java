/*
 * A zero-argument function that returns the shared empty JSONArray; DataResult passes it as the
 * fallback when an array is absent.
 */
package app.order;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EmptyArraySupplier extends Lambda implements Function0 {
	public static final EmptyArraySupplier INSTANCE = new EmptyArraySupplier();

	EmptyArraySupplier() {
		super(0);
	}

	@NotNull
	public final JSONArray invoke() {
		return DataResult.companion.getEmptyArray();
	}
}
