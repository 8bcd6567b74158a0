/*
 * Yields one fixed value rather than a keyed one, passed through the inherited transform with the
 * caller's lookup.
 */
package app.order;

public final class ConstantSupply<V> extends KeyedField<V> {


    private final V value;

    public ConstantSupply(V value) {
        super("");

        this.value = value;
    }

    @Override
    public V resolve(ValueLookup<? extends Object> dataSupply) {
        return (V) getTransform().invoke(this.value, (ValueLookup) dataSupply);
    }
}
