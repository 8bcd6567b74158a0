/*
 * Narrows the bill search form to a sales ranking query. Its search checks a different permission
 * entry and opens SalesStatisticsFragment, with the department id added to the criteria. The
 * partner and department pickers get different extras, and every other click, the result handling,
 * the saved state and the date logic come from BillSearchFragment. onViewCreated hides the order
 * number, extra text and both spinner rows, and shows the department row.
 */
package app.order2

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import com.fensatra.resources.R
import com.fensatra.t1fy.activity.BaseFragmentActivity
import com.fensatra.t1fy.activity.Customer_Manage
import com.fensatra.t1fy.activity.EDchoiceActivility

import app.order3.DialogUtils
import app.order3.PermissionManager

class SimpleBillSearchFragment : BillSearchFragment() {
    /**
     * Only search, unitname and department are handled here; any other id falls through to the
     * base onClick.
     */
    override fun onClick(v: View?) {
        val id = v?.id

        if (id == R.id.search) {
            val manager = PermissionManager(requireContext(), "ordergoods")
            manager.setPermissionListener(object : PermissionManager.PermissionListener {
                override fun onLoaded(permissionMap: Map<String, Boolean>) {
                    // A missing or false entry for this key shows the same refusal toast as the
                    // base search.
                    if (permissionMap["商品销售排行榜"] == true) {
                        val arguments = requireArguments()
                        arguments.putString(
                            "startdate",
                            requireView().findViewById<TextView>(R.id.starttime)
                                .getText().toString()
                        )
                        arguments.putString(
                            "enddate",
                            requireView().findViewById<TextView>(R.id.endtime)
                                .getText().toString()
                        )
                        arguments.putString(
                            "ordertypename", requireArguments()
                                .getString("name", "")
                        )
                        arguments.putInt("ordertypeid", orderTypeId)
                        arguments.putString(
                            "orderno",
                            requireView().findViewById<EditText>(R.id.orderno).getText()
                                .toString()
                        )
                        arguments.putInt("staffid", staffId)
                        arguments.putInt("partnerid", partnerId)
                        arguments.putInt("stockid", stockId)
                        arguments.putInt("departid", departID)
                        arguments.putString(
                            "additional",
                            requireView().findViewById<EditText>(R.id.additions).getText()
                                .toString()
                        )
                        arguments.putBoolean("isDD", true)
                        // The audit spinner row is hidden by onViewCreated, but its position is
                        // still read here, and it may be a value restored by restoreState.
                        arguments.putInt(
                            "auditStatus",
                            requireView().findViewById<Spinner>(R.id.spinner)
                                .getSelectedItemPosition()
                        )
                        arguments.putString("title", "商品销售排行榜列表")
                        val fragment = SalesStatisticsFragment()
                        fragment.setArguments(arguments)
                        (activity as BaseFragmentActivity).showFragment(fragment)
                    } else {
                        DialogUtils.showToast(requireContext(), "您尚未被授权执行该功能！")
                    }
                }
            })
        } else if (id == R.id.unitname) {
            val intent = Intent(requireContext(), Customer_Manage::class.java)
            intent.putExtra("Custchoice", true)
            intent.putExtra("title", "往来单位列表")
            // Partner type 0 is sent whatever orderTypeId is, unlike the base class.
            intent.putExtra("custtype", 0)
            startActivityForResult(intent, 0)
        } else if (id == R.id.department) {
            val intent = Intent(requireContext(), EDchoiceActivility::class.java)
            intent.putExtra("callno", 64)
            intent.putExtra("title", "部门选择列表")
            // Adds includestop 0 to the department picker request; a reply with result code 64 is
            // still handled by the base onActivityResult.
            intent.putExtra("includestop", 0)
            startActivityForResult(intent, 0)
        } else {
            super.onClick(v)
        }
    }

    /**
     * Runs after the base setup, including restoreState, so hidden rows keep whatever values were
     * restored. Each row is hidden through the parent of its field, so the whole parent container
     * disappears along with the field.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireView().findViewById<EditText>(R.id.additions).parent as View).setVisibility(View.GONE)
        (requireView().findViewById<EditText>(R.id.orderno).parent as View).setVisibility(View.GONE)
        (requireView().findViewById<Spinner>(R.id.spinner).parent as View).setVisibility(View.GONE)
        (requireView().findViewById<Spinner>(R.id.spinner).parent as View).setVisibility(View.GONE)
        (requireView().findViewById<TextView>(R.id.department).parent as View).setVisibility(View.VISIBLE)
        (requireView().findViewById<Spinner>(R.id.bill_status).parent as View).setVisibility(View.GONE)
    }
}
