package app.order2

import android.content.Context
import app.order3.BatchItemHandler

internal class ListLoader(
    internal val factory: AdapterFactory,
    context: Context,
    orderType: Int
): BatchItemHandler(context,orderType) {

    override fun onItemsLoaded(list: List<MutableMap<String, String>>?,position: Int) {
        // A null result is ignored.
        if(list == null) return
        synchronized(factory.fragment.activity) {
            for(row in list) {
                var pos = factory.fragment.goodsAdapter.insertItem(row, 0)
                // When insertItem returns -1, the row is taken to be the last item.
                if(pos == -1){
                    pos = factory.fragment.goodsAdapter.itemCount - 1
                }
                // Stops processing the remaining rows if no item exists at that position.
                val item = factory.fragment.goodsAdapter.getItem(pos) ?: break
                factory.fragment.updateTotals()
                // Each loaded row is swapped to the top, so the latest row ends up first.
                factory.fragment.goodsAdapter.swapItems(pos,0)
                factory.fragment.addGoodToList(row, PriceCallback(item, this, list))
            }
        }
    }
}
