/*
 * A zero-argument function that returns an empty string; DataResult uses it as the column name
 * when a D_Fields entry has none.
 */
package app.order;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EmptyStringSupplier extends Lambda implements Function0 {
	public static final EmptyStringSupplier INSTANCE = new EmptyStringSupplier();

	EmptyStringSupplier() {
		super(0);
	}

	@NotNull
	public final String invoke() {
		return "";
	}
}
