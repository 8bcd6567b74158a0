package app.order;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Source of values by key. The result for a key may be null.
 */
public interface ValueLookup<V> {
	@Nullable
	V lookup(@NotNull String key);
}
