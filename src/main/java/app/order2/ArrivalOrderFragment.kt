/*
 * Adapts the bill order screen for arrival orders. initDepartLayout shows the arrival section and
 * hides rows by user role. bindStoreSelection reacts to out-store changes through the hosting
 * BaseOrderAdd. applyDefaults fills out-store, partner and account from a default list read by
 * fixed index.
 */
package app.order2

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.order3.AppUtil
import com.fensatra.resources.Resources2
import com.fensatra.t1fy.activity.BaseApplication
import com.fensatra.t1fy.activity.BaseOrderAdd

class ArrivalOrderFragment : BillOrderFragment() {
    override fun initDepartLayout() {
        super.initDepartLayout()
        requireView().findViewById<LinearLayout>(Resources2.Id.arrivallayout).visibility = View.VISIBLE
        // The paid and prepaid rows stay visible only for super users.
        if (!BaseApplication.isSuperUser()) {
            requireView().findViewById<LinearLayout>(Resources2.Id.alreadypaylayout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(Resources2.Id.alreadyprepaylayout).visibility = View.GONE
        }
        requireView().findViewById<LinearLayout>(Resources2.Id.instorelayout).visibility = View.GONE
        (requireView().findViewById<TextView>(Resources2.Id.instorename)).text = "取货日期"
        (requireView().findViewById<TextView>(Resources2.Id.stockname)).text = "出库仓库*"

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun bindStoreSelection() {
        super.bindStoreSelection()
        // The listener acts only once initialized is true and the new id is positive; it then
        // calls confirmPriceReset and then checkItems on the activity, which must be a
        // BaseOrderAdd.
        findObservable(outstockid, "outstockid")?.addChangeListener { _, value ->
            if (initialized && value > 0) {
                (activity as BaseOrderAdd).confirmPriceReset(1)
                (activity as BaseOrderAdd).checkItems(1)
            }
        }
    }

    override fun applyDefaults(defaultList: List<Map<String, String>>) {
        super.applyDefaults(defaultList)
        // Indexes 4, 2 and 7 are read directly, so defaultList needs at least eight entries. The
        // out store is set only when none is chosen yet: if outstockid is 3, a default of 5 is
        // ignored.
        val outStockMap = defaultList.get(4)
        val outStockId = AppUtil.toInt(outStockMap["基本信息ID"])
        if (outStockId > 0 && this.outstockid <= 0) {
            this.outstockid = outStockId
            val name = outStockMap["名称"]
            outstock = name.orEmpty()
        }

        val partnerMap = defaultList.get(2)
        val partnerId = AppUtil.toInt(partnerMap["基本信息ID"])
        // Partner and account are replaced whenever the default id is positive and different, so
        // partnerid 3 becomes 5.
        if (partnerId > 0 && (partnerId != this.partnerid)) {
            this.partnerid = partnerId
            val name = partnerMap["名称"]
            partner = name.orEmpty()
            dataBundle.putString("往来单位地址", partnerMap["add"])
        }

        val customerMap = defaultList.get(7)
        val customerId = AppUtil.toInt(customerMap["基本信息ID"])
        if (customerId> 0 && customerId != this.accountid) {
            this.accountid = customerId
            val name = customerMap.get("名称")
            account = name.orEmpty()
            dataBundle.putBoolean("flagaccount", false)
        }

    }

}
