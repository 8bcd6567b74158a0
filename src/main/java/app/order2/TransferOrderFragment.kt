/*
 * Adapts the bill order screen for transfers between two stores. initDepartLayout hides account,
 * payment, org and settle rows and shows price tracking. bindStoreSelection adds judges that
 * return false when the in and out stores match, plus a refresh when the out store changes.
 * applyDefaults fills both stores from a default list read by fixed index.
 */
package app.order2

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.order3.AppUtil
import app.order3.DialogUtils
import com.fensatra.resources.Resources2
import com.fensatra.t1fy.activity.BaseOrderAdd

class TransferOrderFragment : BillOrderFragment() {
    override fun initDepartLayout() {
        super.initDepartLayout()
        requireView().findViewById<LinearLayout>(Resources2.Id.accountlayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(Resources2.Id.accountvaluelayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(Resources2.Id.alreadypaylayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(Resources2.Id.alreadyprepaylayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(Resources2.Id.orglayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(Resources2.Id.settlelayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(Resources2.Id.priceTrackLayout).visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * This override does not call super, so only the bindings below are installed.
     */
    override fun bindStoreSelection() {
        // incoming and outgoing store must differ
        findObservable(storeid, "storeid")?.addJudge { initialized, value ->
            if (value > 0 && value == outstockid) {
                DialogUtils.showToast(activity, "出入库仓库不能相同")
                false
            } else {
                true
            }
        }
        findObservable(outstockid, "outstockid")?.addJudge { initialized, value ->
            if (value > 0 && value == dataBundle.getInt("storeid", 0)) {
                DialogUtils.showToast(activity, "出入库仓库不能相同")
                false
            } else {
                true
            }
        }?.addChangeListener { _, value ->
            if (initialized && value > 0) {
                (activity as BaseOrderAdd).refreshFragment(1)
            }
        }
        // The name judges compare display text: a store name equal to outstock, or an out-store
        // name equal to the comestocktext label, makes the judge return false.
        findObservable(stock, "stock")?.addJudge { initialized, value ->
            outstock != value
        }
        findObservable(outstock, "outstock")?.addJudge { initialized, value ->
            requireView().findViewById<TextView>(Resources2.Id.comestocktext).text != value
        }
    }
    override fun onChildReturn(requestCode: Int, it: Intent) {
        super.onChildReturn(requestCode, it)
        when(requestCode) {
            // This runs after the inherited handling and adds "inorout" 2 only for the
            // comestocktext request.
            Resources2.Id.comestocktext -> {
                it.putExtra("inorout", 2)
            }
        }

    }
    override fun applyDefaults(defaultList: List<Map<String, String>>) {
        super.applyDefaults(defaultList)
        // Indexes 5 and 4 are read, so defaultList needs at least six entries. Each store is set
        // only while its id is not positive: a storeid of 0 with a default of 7 becomes 7.
        val map0 = defaultList.get(5)
        val storeId = AppUtil.toInt(map0["基本信息ID"])
        if (storeId > 0 && this.storeid <=0) {
            this.storeid = storeId
            val name = map0["名称"]
            stock  = name.orEmpty()
        }

        val map1 = defaultList.get(4)
        val outStockId = AppUtil.toInt(map1["基本信息ID"])
        if (outStockId > 0 && this.outstockid <= 0) {
            this.outstockid = outStockId
            val name = map1["名称"]
            outstock = name.orEmpty()
        }

    }
}
