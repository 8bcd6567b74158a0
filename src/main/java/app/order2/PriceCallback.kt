package app.order2

import app.order3.AppUtil
import app.order3.DialogUtils
import app.order3.StringUtils
import pricing.DataCallback

internal class PriceCallback(
    private val map: MutableMap<String,String>,
    private val loader: ListLoader,
    private val rows: List<Map<String, String>>
): DataCallback {
    override fun onRequestError(info: String?, e: Exception?) {
        e?.printStackTrace()
        DialogUtils.showToast(loader.factory.fragment.requireContext(),"提取商品价格失败")
    }

    override fun onDataLoaded(rows: List<Map<String, String>>, columnTitles: Array<String>, empty: Boolean) {
        // The result is ignored if the fragment has no activity or no rows came back.
        if (loader.factory.fragment.activity != null && !empty) {
            // Only the first returned row is merged into the item.
            val row = rows[0]
            map.putAll(row)
            // 折后单价 comes from 折扣单价, formatted to StringUtils.PRICE_SCALE places.
            map["折后单价"] = AppUtil.formatAmount(map["折扣单价"], StringUtils.PRICE_SCALE)
            map["单价"] = AppUtil.formatAmount(map["单价"],StringUtils.PRICE_SCALE)
            StringUtils.calcAmounts(map, loader.factory.fragment.requireContext())
            loader.factory.fragment.updateTotals()
            loader.factory.fragment.goodsAdapter.notifyDataSetChanged()
            // Row 0 is shown because the loader moved this item to the top.
            loader.factory.fragment.goodsAdapter.scrollAndShake(0)
        }
    }
}
