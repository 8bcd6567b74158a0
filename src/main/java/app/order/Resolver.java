/*
 * Computes one V result from a ValueLookup of K keys.
 */
package app.order;

public interface Resolver<K, V> {
    V resolve(ValueLookup<? extends K> dataSupply);
}
