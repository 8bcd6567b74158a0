/*
 * Adapts the bill order form for payments: it shows the arrival and price-track layouts, hides the
 * out-store layout and relabels fields in payment terms. After initialization, a positive
 * partnerid change resets item columns and refreshes prepayment. Request 1's returned extras
 * update settlement dates and balances. Child pickers get type extras, fixed positions of a
 * defaults list fill store, partner and account, and an update load reads the date from
 * dataBundle.
 */
package app.order2

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.order3.AppUtil
import com.fensatra.resources.R
import com.fensatra.t1fy.activity.BaseOrderAdd

class PaymentInfoFragment2 : BillOrderFragment() {

    /**
     * Calls super first so the base layout exists before it is overridden; each view!! throws if
     * this runs while the fragment has no view.
     */
    protected override fun initDepartLayout() {
        super.initDepartLayout()

        view!!.findViewById<LinearLayout>(R.id.arrivallayout).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.outstorelayout).visibility = View.GONE

        // * 为pay不是arrrive 的切换
        view!!.findViewById<TextView>(R.id.alreadyprepayname).text = "此前预付"
        view!!.findViewById<TextView>(R.id.alreadypayname).text = "此前应付"
        view!!.findViewById<TextView>(R.id.payaccountname).text = "付款账户"
        view!!.findViewById<TextView>(R.id.paymoneyname).text = "付款金额"
        view!!.findViewById<TextView>(R.id.instorename).text = "预计付款日期"


        view!!.findViewById<LinearLayout>(R.id.priceTrackLayout).visibility=View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun bindStoreSelection() {
        super.bindStoreSelection()
        // Acts only after initialization and for a positive partner id, so setting partnerid while
        // loading never resets the item columns or reloads partner info.
        findObservable(partnerid, "partnerid")?.addChangeListener { field, value ->
            if (initialized && value > 0) {
                (activity as BaseOrderAdd).modifyItem(1, arrayOf("订单明细ID", "订单单据ID", "备注一"))
                updatePrePay(true)
            }
        }
    }

    override fun onActivityResult(resultCode: Int, requestCode: Int, resultData: Intent?) {
        super.onActivityResult(resultCode, requestCode, resultData)
        val extraData=resultData?.extras?:return
        when (requestCode) {
            1 -> {
                // Settlement terms are applied only when the returned partner ID, parsed with
                // AppUtil.toInt, equals the current partnerid.
                if (partnerid==AppUtil.toInt(extraData.getString("往来单位ID"))) { // 往来单位付款条件特殊处理
                    val dateRangeText = extraData.getString("应收应付结算期", "")
                    val dateDayText = extraData.getString("每月结账日", "")
                    setPayOrRecDate(dateRangeText, dateDayText)
                }
                // With resultCode 0, alreadypay becomes prior payable minus prior receivable, e.g.
                // 500 minus 120 gives 380, formatted by AppUtil.formatString.
                if (resultCode==0) { // 更新应付和预付
                    val newAlreadyPay=AppUtil.formatString(AppUtil.toBigDecimal(extraData.getString("此前应付"))
                        .subtract(AppUtil.toBigDecimal(extraData.getString("此前应收")))
                    )
                    alreadypay = newAlreadyPay
                    val newAlreadyPrepay=AppUtil.formatString(extraData.getString("此前预付"))
                    alreadyprepay=newAlreadyPrepay
                }
            }
        }
    }

    override fun onChildReturn(requestCode: Int, it: Intent) {
        super.onChildReturn(requestCode, it)
        when (requestCode) {
            // The account picker gets payorin 1, while the partner and settlement pickers share
            // custtype 4.
            R.id.pay_account -> it.putExtra("payorin", 1)

            R.id.partnername,
            R.id.docsettle ->
                it.putExtra("custtype", 4)
        }
    }

    override fun applyDefaults(defaultList: List<Map<String, String>>) {
        super.applyDefaults(defaultList)
        var idVal: Int
        // 仓库， 往来单位，结算账户
        var nbwd = defaultList[5]
        idVal = AppUtil.toInt(nbwd["基本信息ID"])
        if (idVal > 0 && storeid <= 0) { // 仓库
            storeid = idVal
            stock = nbwd["名称"] ?: ""
        }
        nbwd = defaultList[3]
        idVal = AppUtil.toInt(nbwd["基本信息ID"])

        if (idVal > 0 && idVal!=partnerid ){ // 往来单位
            partnerid = idVal
            partner = nbwd["名称"] ?: ""
            dataBundle.putString("往来单位地址", nbwd["add"])
        }
        nbwd = defaultList[6]
        idVal = AppUtil.toInt(nbwd["基本信息ID"])
        if (idVal > 0 && idVal!=accountid) { // 结算账户
            accountid = idVal
            account = nbwd["名称"] ?: ""
            dataBundle.putBoolean("flagaccount", false)
        }

    }

    override fun loadBundleData(isUpdate: Boolean) {
        super.loadBundleData(isUpdate)
        if (isUpdate) {
            // Only an update load reads this date, falling back to an empty string when the key is
            // absent.
            arrivedate = dataBundle.getString("收款日期", "")
        }
    }
}
