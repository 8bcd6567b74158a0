/*
 * Handles the server-date query: parses the first row's date with StringUtils.DATE_FORMAT into
 * BaseApplication; errors and empty results are ignored.
 */
package com.fensatra.t1fy.activity

import app.order3.StringUtils
import java.text.ParseException
import pricing.DataCallback

class ServerDateCallback : DataCallback {
    override fun onRequestError(failedMessage: String, e: Exception?) {

    }

    override fun onDataLoaded(list: List<Map<String, String>>, keyword: Array<String>, empty: Boolean) {
        if (!empty) {
            try {
                // If parsing fails, setDate is never called, so any earlier stored date stays.
                BaseApplication.setDate(StringUtils.DATE_FORMAT.parse(list[0]["服务器日期"]))
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }
    }
}
