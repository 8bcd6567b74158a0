/*
 * Resolves a key expression to a Double. ExpressionEvaluator computes a number from the
 * ValueLookup, the inherited transform adjusts it, and the result is rounded HALF_UP to the fixed
 * scale, so 1.25 at scale 1 becomes 1.3.
 */
package app.order;

import org.jetbrains.annotations.NotNull;

import java.math.RoundingMode;

import app.order3.AppUtil;
import kotlin.jvm.internal.Intrinsics;

public final class DecimalField extends KeyedField {
	private final int scale;

	public DecimalField(@NotNull String key, int scale) {
		super(key);
		Intrinsics.checkParameterIsNotNull(key, "key");
		this.scale = scale;
	}

	@NotNull
	@Override
	public Double resolve(@NotNull ValueLookup dataSupply) {
		Intrinsics.checkParameterIsNotNull(dataSupply, "dataSupply");
		return AppUtil.toBigDecimal(
						this.getTransform().invoke(
								Double.valueOf(new ExpressionEvaluator(this.getKey(), dataSupply).evaluate().doubleValue()), dataSupply)
				)
				.setScale(this.scale, RoundingMode.HALF_UP).doubleValue();
	}
}
