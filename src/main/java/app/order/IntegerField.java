/*
 * Resolves a key expression to an Integer. ExpressionEvaluator's number is converted with
 * intValue, and the inherited transform then receives it together with the lookup.
 */
package app.order;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class IntegerField extends KeyedField {
	public IntegerField(@NotNull String key) {
		super(key);
		Intrinsics.checkParameterIsNotNull(key, "key");
	}

	@NotNull
	@Override
	public Integer resolve(@NotNull ValueLookup dataSupply) {
		Intrinsics.checkParameterIsNotNull(dataSupply, "dataSupply");
		return (Integer) this.getTransform()
				.invoke(new ExpressionEvaluator(this.getKey(), dataSupply).evaluate().intValue(), dataSupply);
	}
}
