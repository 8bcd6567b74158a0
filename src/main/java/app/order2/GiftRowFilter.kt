/*
 * Accepts rows whose 赠品 is not true, ListID is at least 0 and 订单单据ID is at most 0.
 */
package app.order2

import app.order3.AppUtil

internal object GiftRowFilter : Function1<Map<String, String?>, Boolean> {
    override fun invoke(row: Map<String, String?>): Boolean {
        return !AppUtil.isTrue(row["赠品"]) && AppUtil.toInt(row["ListID"]) >= 0 && AppUtil.toInt(row["订单单据ID"]) <= 0
    }
}
