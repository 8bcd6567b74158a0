/*
 * Adapts an Android Bundle to ValueLookup: each lookup returns the key's raw value cast unchecked
 * to V.
 */
package app.order;

import android.os.Bundle;

public final class BundleDataSupply<V> implements ValueLookup<V> {
    private final Bundle bundle;

    public BundleDataSupply(Bundle dataBundle) {
        bundle = dataBundle;
    }

    @Override
    public V lookup(String key) {
        Object value = bundle.get(key);
        return (V) value;
    }
}
