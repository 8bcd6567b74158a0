/*
 * Search screen that opens GoodsStatisticFragment for order execution. Pressing search checks the
 * named permission through PermissionManager. If the permission is granted, the search fields are
 * copied into this fragment's arguments and the same bundle is handed to the new fragment. If not,
 * a toast is shown. onViewCreated hides some filter rows of the inherited layout and shows others.
 */
package app.order2

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.order3.DialogUtils
import app.order3.PermissionManager
import com.fensatra.resources.R
import com.fensatra.t1fy.activity.BaseFragmentActivity

class OrderQueryFragment : BillSearchFragment() {

    override fun onClick(v: View?) {
        if (v?.id == R.id.search) {
            // The permission data is loaded for the "ordergoods" key, and only a true entry for
            // the named function opens the report. A missing entry counts as denied.
            PermissionManager(context, "ordergoods").setPermissionListener(object : PermissionManager.PermissionListener {
                override fun onLoaded(data: Map<String, Boolean>) {
                    if (data["销售订单执行情况"] == true) {
                        // The arguments bundle is modified in place and shared with the new
                        // fragment. Keys such as "startdate" and "g_ID" are what the statistics
                        // side receives.
                        val args = this@OrderQueryFragment.arguments
                        args.putString("startdate", (this@OrderQueryFragment.view.findViewById<TextView>(R.id.starttime).text.toString()))
                        args.putString("enddate", (this@OrderQueryFragment.view.findViewById<TextView>(R.id.endtime).text.toString()))
                        args.putString("ordertypename", this@OrderQueryFragment.arguments.getString("name", ""))
                        args.putInt("ordertypeid", this@OrderQueryFragment.orderTypeId)
                        args.putString("orderno", (this@OrderQueryFragment.view.findViewById<EditText>(R.id.orderno).text.toString()))
                        args.putInt("staffid", this@OrderQueryFragment.staffId)
                        args.putInt("partnerid", this@OrderQueryFragment.partnerId)
                        args.putInt("departid", this@OrderQueryFragment.departID)
                        args.putInt("stockid", this@OrderQueryFragment.stockId)
                        args.putInt("g_ID", this@OrderQueryFragment.goodsId)
                        args.putString("additional", (this@OrderQueryFragment.view.findViewById<EditText>(R.id.additions).text.toString()))
                        args.putBoolean("isDD", true)
                        args.putInt("auditStatus", this@OrderQueryFragment.view.findViewById<Spinner>(R.id.spinner).selectedItemPosition)

                        // The title is the same string as the permission entry checked above.
                        args.putString("title", "销售订单执行情况")
                        val fragment = GoodsStatisticFragment()
                        fragment.setArguments(args)
                        (activity as BaseFragmentActivity).showFragment(fragment)
                    } else {
                        DialogUtils.showToast(context, "您尚未被授权执行该功能！")
                    }
                }
            })
        } else {
            super.onClick(v)
        }
    }

    override fun onViewCreated(createdView: View, savedInstanceState: Bundle?) {
        // After the base layout is built, the parent rows of the order number, additional notes,
        // audit spinner and stock fields are hidden, and the department and goods rows are made
        // visible.
        super.onViewCreated(createdView, savedInstanceState)
        ((view.findViewById<EditText>(R.id.orderno).parent) as View).visibility = View.GONE
        ((view.findViewById<EditText>(R.id.additions).parent) as View).visibility = View.GONE
        ((view.findViewById<Spinner>(R.id.spinner).parent) as View).visibility = View.GONE
        ((view.findViewById<TextView?>(R.id.stock_text).parent) as View).visibility = View.GONE
        ((view.findViewById<TextView?>(R.id.department).parent) as View).visibility = View.VISIBLE
        ((view.findViewById<TextView?>(R.id.goodname).parent) as View).visibility = View.VISIBLE

    }
}
