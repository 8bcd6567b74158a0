/*
 * Resolves one value by key from a ValueLookup, then passes it together with the lookup through a
 * replaceable transform.
 */
package app.order

@Suppress("UNCHECKED_CAST")
open class KeyedField<V>(val key: String) : Resolver<Any?, V> {

    var transform: (V, ValueLookup<Any>) -> V = identityTransform as (V, ValueLookup<Any>) -> V

    /**
     * The looked-up value is cast to V unchecked.
     */
    override fun resolve(dataSupply: ValueLookup<out Any?>) = transform(dataSupply.lookup(key) as V, dataSupply as ValueLookup<Any>)

    companion object {
        @JvmField
        val identityTransform: (Any, ValueLookup<Any>) -> Any = { v, _ ->
            v
        }
    }

}
