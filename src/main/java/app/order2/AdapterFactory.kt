/*
 * Builds a ListLoader for the fragment's activity and order type, seeded with its default
 * quantity.
 */
package app.order2

internal class AdapterFactory(internal val fragment: OrderGoodsFragment): Function0<ListLoader> {
    override fun invoke(): ListLoader {
        return ListLoader(this,fragment.activity,fragment.orderType).also {
            it.setDefaultQuantity(fragment.defaultQuantity)
        }
    }
}
