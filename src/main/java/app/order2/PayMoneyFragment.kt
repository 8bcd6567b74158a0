/*
 * Adapts the shared bill form for entering payments. The amount field accepts only digits, dot and
 * minus, which limits the characters but not the number's format, and the price-tracking row is
 * shown. A positive change of outstockid after initialization refreshes page 1. Defaults fill
 * store, outstock, partner and account.
 */
package app.order2

import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import app.order3.AppUtil
import com.fensatra.resources.R
import com.fensatra.t1fy.activity.BaseOrderAdd

class PayMoneyFragment : BillOrderFragment() {
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initDepartLayout() {
        super.initDepartLayout()
        (view.findViewById<EditText>(R.id.pay_money)).keyListener = DigitsKeyListener.getInstance("0123456789.-")

        view.findViewById<LinearLayout>(R.id.priceTrackLayout).visibility = View.VISIBLE
    }

    override fun bindStoreSelection() {//所在仓库、出库仓库
        super.bindStoreSelection()
        // Changes made before initialized is set never refresh page 1.
        findObservable(outstockid, "outstockid")?.addChangeListener { _: Int, newValue: Int ->
            if (initialized && newValue > 0) {
                (activity as BaseOrderAdd).refreshFragment(1)
            }
        }
    }

    override fun applyDefaults(defaultList: List<Map<String, String>>) {
        super.applyDefaults(defaultList)
        //默认所在仓／所在单位
        var map = defaultList[5]
        // Indices 5, 4, 2 and 7 are read, so at least eight maps are needed. Store and outstock
        // defaults fill only an unset ID (<= 0). Partner and account replace any different ID, so
        // partnerid 3 with default 5 becomes 5, while a default of 0 keeps 3.
        var id = AppUtil.toInt(map["基本信息ID"])
        if (id > 0 && storeid <= 0) {
            storeid = id
            stock = map["名称"] ?: ""
        }
        //默认收款仓
        map = defaultList[4]
        id = AppUtil.toInt(map["基本信息ID"])
        if (id > 0 && outstockid <= 0) {
            outstockid = id
            outstock = map["名称"] ?: ""
        }
        //默认往来单位
        map = defaultList[2]
        id = AppUtil.toInt(map["基本信息ID"])
        if (id > 0 && id != partnerid) {
            partnerid = id
            partner = map["名称"] ?: ""
            // The partner's address is stored from the map's add entry, which is null when that
            // entry is absent.
            dataBundle.putString("往来单位地址", map["add"])
        }

        //默认结算账户
        map = defaultList[7]
        id = AppUtil.toInt(map["基本信息ID"])
        if (id > 0 && id != accountid) {
            accountid = id
            account = map["名称"] ?: ""
            dataBundle.putBoolean("flagaccount", false)
        }
    }
}
