/*
 * Adapts the shared bill form for receipt-style documents. The platform or demo flag reveals the
 * membership and delivery inputs. The store row is hidden and the arrival row is relabelled as a
 * date. Listeners on partnerid and outstockid reload delivery addresses or refresh page 1.
 * Defaults fill outstock, partner and account, and a returned partner's terms set the payment
 * date.
 */
package app.order2

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.order3.AppUtil
import com.fensatra.resources.R
import com.fensatra.t1fy.activity.BaseApplication
import com.fensatra.t1fy.activity.BaseOrderAdd

class OrderAddFragment2 : BillOrderFragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initDepartLayout() {
        super.initDepartLayout()
        // Membership and delivery rows appear only for the platform or demo build, and their
        // clicks and focus changes go to this fragment.
        if (BaseApplication.isPlatformOrDemo()) {
            view.findViewById<LinearLayout>(R.id.membershiplayout).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.membershiptext).setOnClickListener(this)
            view.findViewById<ImageView>(R.id.del).setOnClickListener(this)
            view.findViewById<LinearLayout>(R.id.deliverymanlayout).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.deliveryaddlayout).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.deliveryaddclk).setOnClickListener(this)
            view.findViewById<LinearLayout>(R.id.deliverymanclk).setOnClickListener(this)
            view.findViewById<EditText>(R.id.deliveryman).onFocusChangeListener = this
            view.findViewById<EditText>(R.id.deliveryadds).onFocusChangeListener = this
        }
        //收款单、付款单没有仓库信息
        view.findViewById<LinearLayout>(R.id.instorelayout).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.arrivallayout).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.instorename).text = "预计收款日期"

        view.findViewById<LinearLayout>(R.id.priceTrackLayout).visibility = View.VISIBLE
        initPriceLayout()
    }

    override fun bindStoreSelection() {
        super.bindStoreSelection()

        // For a new document (no orders key), any positive partner only reloads the address, even
        // while defaults load. For an existing document, the address, the item columns of page 1
        // and the prepay and arrival date update only after initialization. Zero or negative IDs
        // do nothing.
        findObservable(partnerid, "partnerid")?.addChangeListener { _: Int, newValue: Int ->
            if (!dataBundle.containsKey("orders") && newValue > 0) {
                loadDeliveryAddress()
            } else if (initialized && newValue > 0) {
                loadDeliveryAddress()
                (activity as BaseOrderAdd).modifyItem(1, arrayOf("订单明细ID", "订单单据ID", "备注一"))

                updatePrePay(updateArriveDate = true)
            }
        }
        // Changes made before initialized is set, such as loading defaults, never refresh page
        // 1.
        findObservable(outstockid, "outstockid")?.addChangeListener { _: Int, newValue: Int ->
            //出库仓发生改变
            if (initialized && newValue > 0) {
                (activity as BaseOrderAdd).refreshFragment(1)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With no returned extras there is nothing to apply. Only result code 1 for the partner
        // currently chosen updates the payment date, and missing terms become empty strings.
        val extras = data?.extras ?: return
        when (resultCode) {
            1 -> if (partnerid == AppUtil.toInt(extras.getString("往来单位ID"))) {
                setPayOrRecDate(extras.getString("应收应付结账期", ""), extras.getString("每月结账日", ""))
            }
        }
    }

    override fun applyDefaults(defaultList: List<Map<String, String>>) {
        super.applyDefaults(defaultList)
        //默认收款仓
        var map = defaultList[4]
        // Indices 4, 2 and 7 are read, so the list needs at least eight maps. The outstock default
        // fills only an unset ID (<= 0). Partner and account defaults replace any different ID, so
        // partnerid 3 with default 5 becomes 5, while a default of 0 keeps 3.
        var id = AppUtil.toInt(map["基本信息ID"])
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

    override fun loadBundleData(isNew: Boolean) {
        super.loadBundleData(isNew)
        // Only a new document takes its arrival date from the bundle, falling back to an empty
        // string.
        if (isNew) arrivedate = dataBundle.getString("收款日期", "")
    }
}
