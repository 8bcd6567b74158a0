/*
 * Accepts only rows whose 订单明细ID converts to an integer above zero.
 */
package app.order2

import app.order3.AppUtil

internal object OrderDetailFilter : Function1<Map<String, String?>, Boolean> {
    override fun invoke(row: Map<String, String?>): Boolean {
        return AppUtil.toInt(row["订单明细ID"]) > 0
    }
}
