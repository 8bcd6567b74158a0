/*
 * Adapts the bill-order fragment for adding an order by hiding the store, organisation and arrow
 * views, moving the additions and note blocks into the main layout, and renaming the warehouse
 * title. When a warehouse pick returns a different ID and the activity reports rows that pass
 * ListIdNonNegativeFilter, the user must confirm first. On confirm, resetOrderLists applies
 * ListIdNegater through the activity, and only then does the base class handle the result.
 * Defaults from the base class are then overlaid with the partner and the warehouse.
 */
package app.order2

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.order3.AppUtil
import app.order3.DialogUtils
import com.fensatra.resources.Resources2.Id
import com.fensatra.t1fy.activity.BaseOrderAdd

class OrderAddFragment : BillOrderFragment() {

    override fun initDepartLayout() {
        super.initDepartLayout()
        requireView().findViewById<LinearLayout>(Id.instorelayout).visibility = View.GONE
        requireView().findViewById<ImageView>(Id.arrow_more).visibility = View.GONE
        requireView().findViewById<LinearLayout>(Id.orglayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(Id.additions_layout).run {
            (parent as ViewGroup).removeView(this)
            requireView().findViewById<LinearLayout>(Id.mainLayout).addView(this, 7)
        }
        requireView().findViewById<LinearLayout>(Id.notelayout).run {
            (parent as ViewGroup).removeView(this)
            // Both blocks go in at index 7, so the note block ends up before the additions block,
            // at 7 and 8; index 7 must not exceed mainLayout's child count.
            requireView().findViewById<LinearLayout>(Id.mainLayout).addView(this, 7)
        }

        requireView().findViewById<ImageView>(Id.arrow_more).visibility = View.GONE

        requireView().findViewById<TextView>(Id.textView50).text = "采集仓库"
    }

    /**
     * Applies ListIdNegater to the activity's fragment with index 1, which turns positive ListIDs
     * negative.
     */
    fun resetOrderLists() {
        (activity as BaseOrderAdd).filterFragments(
            1,
            ListIdNegater
        )
        DialogUtils.showToast(context,"仓库信息变动，商品明细已被清空")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data == null || data.extras == null)
            return

        when(resultCode){
            62 -> {//仓库request
                // Runs only when the returned warehouse ID differs from the current outstockid.
                if(AppUtil.toInt(data.extras!!.getString("仓库ID")) != outstockid){
                    if((activity as BaseOrderAdd).hasCheckedItem(1, ListIdNonNegativeFilter)) {
                        DialogUtils.showMessageDialog(
                            context,
                            "更换仓库将会清空商品明细信息，是否确认",
                            DialogInterface.OnClickListener { _, _ ->
                                resetOrderLists()
                                // The base class applies the new warehouse only after the user
                                // confirms, so cancelling keeps the old one.
                                super.onActivityResult(requestCode, resultCode, data)
                            })
                        // Returning here skips the base handling until the dialog is answered.
                        return
                    }
                }
            }

        }
        // Reached for other result codes, for an unchanged warehouse, and when no rows pass the
        // filter.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun applyDefaults(
        defaultList: List<Map<String, String>>
    ) {
        super.applyDefaults(defaultList)
        // Entry 2 carries the partner and entry 4 the warehouse, so defaultList needs at least
        // five entries.
        defaultList[2].run {
            val id = AppUtil.toInt(get("基本信息ID"))
            // Replaces the partner only with a positive ID that differs from the current one.
            if(id > 0 && id != partnerid){
                partnerid = id
                partner = get("名称") ?: ""
                dataBundle.putString("往来单位地址",  get("add"))
            }
        }
        defaultList[4].run {
            val id = AppUtil.toInt(get("基本信息ID"))
            // The warehouse default fills in only when none is set yet, so an existing choice is
            // kept.
            if(id > 0 && outstockid <= 0){
                outstockid = id
                outstock = get("名称") ?: ""
            }
        }
    }

    override fun loadBundleData(isEdit: Boolean) {
        super.loadBundleData(isEdit)
        // Refreshes the order views after the base class has loaded the bundle fields.
        updateOrderView()
    }
}
