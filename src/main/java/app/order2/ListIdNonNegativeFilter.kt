/*
 * Keeps a map only when its parsed "ListID" is zero or positive.
 */
package app.order2

import app.order3.AppUtil

internal object ListIdNonNegativeFilter: (Map<String, String>)->Boolean{
    override fun invoke(it: Map<String, String>): Boolean {
        return AppUtil.toInt(it["ListID"]) >= 0
    }

}
