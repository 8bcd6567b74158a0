/*
 * Turns the bill-search screen into a launcher for the sales-order tracking report. onViewCreated
 * hides four filter rows and makes the additions field open a multi-choice dialog of statuses. The
 * choices are kept in the status bitmask, which is restored from user prefs on creation and saved
 * back in onDestroyView. Search first loads the "ordergoods" permissions. Only when the
 * tracking-report permission is granted does it write the filters into the fragment's arguments
 * and show a BasicStatisticFragment with them.
 */
package app.order2

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.order3.DialogUtils
import app.order3.PermissionManager
import app.order3.PrefsUtil
import com.fensatra.resources.R
import com.fensatra.resources.Resources2.Id
import com.fensatra.t1fy.activity.BaseFragmentActivity

class OrderSearchFragment: BillSearchFragment() {
    override fun onClick(v: View?) {
        if(v?.id == R.id.search) {
            PermissionManager(context,"ordergoods").run {
                setPermissionListener(object : PermissionManager.PermissionListener {
                    override fun onLoaded(map: Map<String, Boolean?>) {
                        if (map["销售订单全程跟踪表"] == true) {
                            // apply mutates and returns the fragment's own arguments Bundle, and
                            // that same object is handed to the report fragment.
                            val bundle = arguments.apply {
                                putString("startdate", requireView().findViewById<TextView>(Id.starttime).text.toString())
                                putString("enddate", requireView().findViewById<TextView>(Id.endtime).text.toString())

                                putString("ordertypename", arguments.getString("name", ""))
                                putInt("ordertypeid", orderTypeId)
                                putString("orderno", requireView().findViewById<EditText>(Id.orderno).text.toString())
                                putInt("staffid", staffId)
                                putInt("partnerid", partnerId)
                                putInt("stockid", stockId)
                                putString("additional", requireView().findViewById<EditText>(Id.additions).text.toString())
                                putBoolean("isDD", true)
                                putInt("billState", requireView().findViewById<Spinner>(Id.bill_status).selectedItemPosition)
                                putString("title", "销售订单全程跟踪表")
                                // Passes the status bitmask as it stands in memory, whether or not
                                // it has been saved yet.
                                putLong("status",status)
                            }
                            BasicStatisticFragment().apply {
                                arguments = bundle
                            }.also {
                                (activity as BaseFragmentActivity).showFragment(it)
                            }
                        }else DialogUtils.showToast(context,"您尚未被授权执行该功能！")
                    }
                })
            }
        }else super.onClick(v)
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Persists the bitmask under the class's simple name plus "status", the same key
        // onViewCreated reads.
        PrefsUtil.putValue(context,javaClass.simpleName + "status", status)

    }
    /**
     * 0x7f sets the low seven bits, so with up to seven choices every status starts checked.
     */
    private var status = 0x7fL
    private val choiceCols by lazy {
        resources.getStringArray(R.array.cs_dd_track_status)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireView().findViewById<TextView>(Id.stock_text).parent as View).visibility = View.GONE
        (requireView().findViewById<EditText>(Id.orderno).parent as View).visibility = View.GONE
        (requireView().findViewById<Spinner>(Id.bill_status).parent as View).visibility = View.GONE
        (requireView().findViewById<Spinner>(Id.spinner).parent as View).visibility = View.GONE

        // One flag per status label; bits of the stored value beyond this size are ignored.
        val t = BooleanArray(choiceCols.size){true}

        var s = PrefsUtil.getLong(PrefsUtil.getUserPrefs(context),javaClass.simpleName + "status")
        // A stored value of zero or less, as when nothing was saved, keeps the default. Otherwise
        // the stored value becomes status. For example, a stored 5 (binary 101) gives t = [true,
        // false, true, false, ...].
        if (s > 0) status = s else s = status
        // each bit of the stored value is one checked state, lowest bit first
        var i = 0
        while (i < t.size) {
            t[i] = ( s and 1L) == 1L
            s = s ushr 1
            i++
        }

        requireView().findViewById<TextView>(Id.textView43).text = "单据状态"
        requireView().findViewById<EditText>(Id.additions).isFocusable = false
        requireView().findViewById<EditText>(Id.additions).hint = ""
        requireView().findViewById<EditText>(Id.additions).setOnClickListener {
            DialogUtils.showMultiChoiceDialog(
                context,
                choiceCols, t.copyOf(),
                object : DialogUtils.MultiChoiceCallback {
                    override fun onMultiChoice(
                        choices: BooleanArray,
                        cancel: Boolean
                    ) {
                        // A cancelled dialog leaves both t and status untouched.
                        if(!cancel) {
                            for (i in choices.indices) t[i] = choices[i]
                            var l = 0L
                            // Walks from the highest index down so that t[0] lands in the lowest
                            // bit. For example, [true, false, true] gives binary 101 = 5. If every
                            // box is unchecked the result is 0, which the next onViewCreated
                            // treats as unset and replaces with the default.
                            for (i in t.size - 1 downTo 0) {
                                l = l shl 1
                                if (t[i]) l = l or 1
                            }
                            status = l
                        }
                    }
                }, true)
        }
    }




}
