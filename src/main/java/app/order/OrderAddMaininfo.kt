/*
 * Validates the order bundle and then builds its request JSON. prepareLists rejects a missing
 * handler id or an item list whose summed goodscount is not positive. buildResult then lays out
 * the call name, one header row, the item rows and a final call.
 */
package app.order

import android.os.Bundle
import android.os.Parcelable
import app.order3.AppUtil
import app.order3.ParcelableList
import com.fensatra.t1fy.activity.BaseApplication
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale

class OrderAddMaininfo(bundle: Bundle) : BillOrder(bundle) {

    override fun prepareLists() {
        // A missing staffid reads as 0 and is rejected.
        if (bundle.getInt("staffid", 0) <= 0) {
            throw IllegalArgumentException("请选择经手人")
        }
        // An absent list1, or one that is not a ParcelableList, becomes an empty list and then
        // fails the quantity check.
        val list1 = (bundle.getParcelable<Parcelable>("list1") as? ParcelableList<*>)?.let {
            it.items as List<MutableMap<String, String>>
        } ?: emptyList()
        // A null goodscount counts as zero.
        val totalQty = AppUtil.summarizeOrders(list1)["goodscount"] as BigDecimal?
        if ((totalQty ?: BigDecimal.ZERO) <= BigDecimal.ZERO) {
            throw IllegalArgumentException("请选择商品明细")
        }
    }

    override fun buildResult() =
        JsonBuilderKt.buildJson(bundle, fun JsonBuilder.() {
            addCall { "PDCJ" }
            // Values are placed by position, so the order of these calls fixes the header row
            // layout.
            addData(fun JsonRowBuilder.() {
                addValueField(orderId, quantityCalculator)
                addStringField("orderno")
                addStringField("orderdate")
                // Only the time of day is kept, formatted as HH:mm:ss.
                addAnyField("orderdatetime") { o, _ ->
                    formatter.invoke(SimpleDateFormat("HH:mm:ss", Locale.CHINA), o)
                }
                addIntField("outstockid")
                addIntField("staffid")
                addStringField("additional")
                addValueField(BaseApplication.getLoginUserId())
                addStringField("prefixCode")
                addStringField("UUID")
                addStringField("notes")
            })
            addRepeatedData(1, fun JsonRowBuilder.(_: Int) {
                addIntField("ListID", quantityCalculator)
                addValueField(orderId, quantityCalculator)
                addIntField("商品ID")
                addStringField("批号")
                addStringField("出厂日期")
                addStringField("保质期截止日期")
                addStringField("成本价")
                addStringField("批次")
                addDoubleField("数量")
                addStringField("notes")
            })
            addCall(amountCalculator)
        })

}
