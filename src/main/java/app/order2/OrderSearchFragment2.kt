/*
 * Builds the bill search screen for one order type and turns the filled-in form into a list query.
 * onClick handles the search button by first loading the "ordergoods" permissions, then checking
 * the chosen bill status against them. It then packs every filter field into a Bundle and shows a
 * BillListFragment with it. restoreState adjusts which filter rows are visible for the current
 * orderTypeId and fills both spinners. orderTypeId, staffId, partnerId and stockId come from
 * BillSearchFragment and are read here at click time.
 */
package app.order2

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.order3.DialogUtils
import app.order3.PermissionManager
import com.fensatra.resources.R
import com.fensatra.t1fy.activity.BaseFragmentActivity
import com.fensatra.t1fy.activity.Customer_Manage

/**
 * 单据查询界面
 */

class OrderSearchFragment2 : BillSearchFragment() {

    /**
     * Only the search and unit buttons are handled here, and every other id goes to the parent
     * class.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                //查询
                val permissionManager = PermissionManager(requireContext(), "ordergoods")
                // The whole search runs inside onLoaded, so nothing is validated or opened until
                // PermissionManager delivers the permission map.
                permissionManager.setPermissionListener(object : PermissionManager.PermissionListener {
                    override fun onLoaded(permissions: MutableMap<String, Boolean>) {
                        // The spinner position is shifted down by one, so position 0 gives -1,
                        // position 1 gives 0 and position 3 gives 2.
                        val billState: Int = requireView().findViewById<Spinner>(R.id.bill_status).selectedItemPosition - 1
                        // A missing key counts as denied because the check is "!= true". State 0
                        // needs "业务草稿" and state 2 needs "经营历程"; any other state needs neither.
                        if (billState == 0 && permissions["业务草稿"] != true) {
                            DialogUtils.showToastRes(requireContext(), R.string.author_forbidden)
                            return
                        }
                        if (billState == 2 && permissions["经营历程"] != true) {
                            DialogUtils.showToastRes(requireContext(), R.string.author_forbidden)
                            return
                        }
                        val bundle = Bundle()
                        bundle.putString(
                            "startdate",
                            requireView().findViewById<TextView>(R.id.starttime).text.toString()
                        )
                        bundle.putString(
                            "enddate",
                            requireView().findViewById<TextView>(R.id.endtime).text.toString()
                        )
                        bundle.putInt("billState", billState)
                        // This requires the fragment to have arguments and will throw if they are
                        // absent; the same "name" also builds the list title below.
                        bundle.putString("ordertypename", arguments!!.getString("name"))
                        bundle.putInt("ordertypeid", orderTypeId)
                        bundle.putString(
                            "orderno",
                            requireView().findViewById<EditText>(R.id.orderno).text.toString()
                        )
                        bundle.putInt("staffid", staffId)
                        bundle.putInt("partnerid", partnerId)
                        bundle.putInt("stockid", stockId)
                        bundle.putString(
                            "additional",
                            requireView().findViewById<EditText>(R.id.additions).text.toString()
                        )
                        bundle.putString(
                            "notes",
                            requireView().findViewById<EditText>(R.id.notes).text.toString()
                        )
                        // Unlike billState, the audit spinner position is passed unshifted.
                        bundle.putInt(
                            "auditStatus",
                            requireView().findViewById<Spinner>(R.id.spinner).selectedItemPosition
                        )
                        bundle.putString("title", arguments!!.getString("name") + "列表")
                        val fragment = BillListFragment()
                        fragment.arguments = bundle
                        (activity as BaseFragmentActivity).showFragment(fragment)
                    }
                })
            }
            R.id.departname -> {
                //单位
                val intent = Intent(requireContext(), Customer_Manage::class.java)
                intent.putExtra("Custchoice", true)
                intent.putExtra("title", "往来单位列表")
                // The customer picker gets custtype 3 when orderTypeId is 0 and 4 for every other
                // type. The result comes back under request code 0.
                intent.putExtra("custtype", if (orderTypeId == 0) 3 else 4)
                @Suppress("DEPRECATION")
                startActivityForResult(intent, 0)
            }
            else -> {
                // The parent class handles the remaining ids, such as the time and staff pickers.
                super.onClick(v)
            }
        }
    }

    override fun restoreState() {
        // The parent runs first, so the visibility and adapter settings below replace whatever it
        // set.
        super.restoreState()
        // Visibility is applied to the label's parent so the whole row shows or hides, not just
        // the field.
        requireView().findViewById<EditText>(R.id.notes).parent.let {
            (it as View).visibility = View.VISIBLE
        }
        // The unit row is hidden only for orderTypeId 7, and the stock row below only for 101.
        requireView().findViewById<TextView>(R.id.unitname).parent.let {
            (it as View).visibility = if (orderTypeId != 7) View.VISIBLE else View.GONE
        }
        requireView().findViewById<TextView>(R.id.stock_text).parent.let {
            (it as View).visibility = if (orderTypeId != 101) View.VISIBLE else View.GONE
        }
        requireView().findViewById<Spinner>(R.id.bill_status).parent.let {
            (it as View).visibility = View.VISIBLE
        }
        // The order of entries in order_status must match the shifted billState values and the
        // permission checks in onClick.
        requireView().findViewById<Spinner>(R.id.bill_status).adapter = ArrayAdapter(
            requireContext(),
            R.layout.spinneritem,
            R.id.textView,
            resources.getStringArray(R.array.order_status)
        )
        // The position in cs_audit_staus is sent directly as auditStatus.
        requireView().findViewById<Spinner>(R.id.spinner).adapter = ArrayAdapter(
            requireContext(),
            R.layout.spinneritem,
            R.id.textView,
            resources.getStringArray(R.array.cs_audit_staus)
        )
    }


}
