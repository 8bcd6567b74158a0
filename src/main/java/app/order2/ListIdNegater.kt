/*
 * Negates a positive "ListID" value in place; returns true unless the parsed ID is zero.
 */
package app.order2

import app.order3.AppUtil

internal object ListIdNegater: (MutableMap<String, String?>)->Boolean{
    override fun invoke(map: MutableMap<String, String?>): Boolean {
        val i = AppUtil.toInt(map["ListID"])
        if(i > 0) map["ListID"] = (-i).toString()
        return i!= 0;
    }

}
