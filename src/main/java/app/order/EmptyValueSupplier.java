/*
 * A zero-argument function that returns an empty string; DataResult uses it as the value of a row
 * cell it cannot read.
 */
package app.order;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EmptyValueSupplier extends Lambda implements Function0 {

	public static final EmptyValueSupplier INSTANCE = new EmptyValueSupplier();

	EmptyValueSupplier() {
		super(0);
	}

	@NotNull
	public final String invoke() {
		return "";
	}
}
