/*
 * A search form for bills. The user sets a date range, order number, staff, partner, stock,
 * department, goods, extra text and audit state. After a permission check, those values are
 * written into the fragment's arguments and the screen switches to a list fragment. Picker
 * activities are all launched with request code 0, and onActivityResult tells their replies apart
 * by result code, storing the chosen ids in private fields behind read-only getters. The date
 * range and both spinner positions are kept between views as a JSON string in shared preferences:
 * onDestroyView writes it and restoreState reads it back.
 */
package app.order2

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import com.fensatra.resources.R
import com.fensatra.t1fy.activity.BaseActivity
import com.fensatra.t1fy.activity.BaseApplication
import com.fensatra.t1fy.activity.BaseFragmentActivity
import com.fensatra.t1fy.activity.Customer_Manage
import com.fensatra.t1fy.activity.EDchoiceActivility
import com.fensatra.t1fy.activity.GoodsManage

import app.order3.AppUtil
import app.order3.PopupHelper as DateFilterPopup
import app.order3.DialogUtils
import app.order3.PermissionManager
import app.order3.StringUtils

import java.text.ParseException
import java.util.Calendar
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

/**
 * Open, so a subclass can change how some clicks behave and hand the remaining ids back to this
 * onClick.
 */
open class BillSearchFragment : ActionBarFragment(), View.OnClickListener {
    /**
     * Every selected id starts at 0, and reset puts it back to 0; the getters only expose these
     * values to subclasses and callers.
     */
    private var _staffId = 0
    val staffId: Int
        get() = _staffId
    private var _partnerId = 0
    val partnerId: Int
        get() = _partnerId

    private var _stockId = 0
    val stockId: Int
        get() = _stockId

    private var _departId = 0
    val departID: Int
        get() = _departId

    private var _goodsId = 0
    val goodsId: Int
        get() = _goodsId

    /**
     * Set only in onViewCreated from the "id" argument, with 6 as the default; reset never touches
     * it.
     */
    private var _orderTypeId = 0
    val orderTypeId: Int
        get() = _orderTypeId

    /**
     * Dispatches on the clicked view's id; a null view yields a null id that matches no branch, so
     * nothing happens. All picker launches use request code 0, so replies are matched by result
     * code in onActivityResult.
     */
    override fun onClick(v: View?) {
        val id = v?.id

        if (id == R.id.goodname) {
            val intent = Intent(requireContext(), GoodsManage::class.java)
            intent.putExtra("isgoodselect", true)
            startActivityForResult(intent, 0)
        } else if (id == R.id.handin) {
            val intent = Intent(requireContext(), EDchoiceActivility::class.java)
            intent.putExtra("callno", 63)
            intent.putExtra("title", "职员选择列表")
            // The staff picker receives haspermiss as true for every user who is not a super user.
            intent.putExtra("haspermiss", !BaseApplication.isSuperUser())
            startActivityForResult(intent, 0)
        } else if (id == R.id.unitname) {
            val intent = Intent(requireContext(), Customer_Manage::class.java)
            intent.putExtra("Custchoice", true)
            intent.putExtra("title", "往来单位列表")
            // The partner type follows the order type: with the default orderTypeId 6 it sends 3,
            // and any other id sends 4.
            intent.putExtra("custtype", (if (orderTypeId == 6) 3 else 4))
            startActivityForResult(intent, 0)
        } else if (id == R.id.stock_text) {
            val intent = Intent(requireContext(), EDchoiceActivility::class.java)
            intent.putExtra("callno", 62)
            intent.putExtra("title", "仓库选择列表")
            startActivityForResult(intent, 0)
        } else if (id == R.id.department) {
            val intent = Intent(requireContext(), EDchoiceActivility::class.java)
            intent.putExtra("callno", 64)
            intent.putExtra("title", "部门选择列表")
            startActivityForResult(intent, 0)
        } else if (id == R.id.search) {
            // The search runs only inside the listener, once the permission map for "ordergoods"
            // has loaded, and only if the entry for this search is present and true; a missing
            // entry is treated like false.
            PermissionManager(requireContext(), "ordergoods")
                .setPermissionListener(object : PermissionManager.PermissionListener {
                    override fun onLoaded(permissionMap: Map<String, Boolean>) {
                        if (permissionMap["订单查询"] == true) {
                            // Criteria are added to this fragment's own arguments bundle, which
                            // already holds the caller's "name" and "id" entries, and that bundle
                            // is then given to the list fragment.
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
                            arguments.putString(
                                "additional",
                                requireView().findViewById<EditText>(R.id.additions).getText()
                                    .toString()
                            )
                            arguments.putBoolean("isDD", true)
                            // The audit filter is sent as the spinner's selected position, not its
                            // text, so its meaning depends on the order of the cs_dd_audit_staus
                            // array.
                            arguments.putInt(
                                "auditStatus",
                                requireView().findViewById<Spinner>(R.id.spinner)
                                    .getSelectedItemPosition()
                            )
                            arguments.putString("title", "订单查询")
                            val fragment = OrderListFragment()
                            fragment.setArguments(arguments)
                            (activity as BaseFragmentActivity).showFragment(fragment)
                        } else {
                            DialogUtils.showToast(requireContext(), "您尚未被授权执行该功能！")
                        }
                    }
                })
        } else if (id == R.id.starttime) {
            val startTimeEdt = requireView().findViewById<TextView>(R.id.starttime)
            showDatePicker(startTimeEdt)
        } else if (id == R.id.endtime) {
            val endTimeEdt = requireView().findViewById<TextView>(R.id.endtime)
            showDatePicker(endTimeEdt)
        } else if (id == R.id.reset) {
            // Reset puts both dates on today and clears every picked id, label and text field
            // except the order type; both spinners go back to position 0.
            val sdf = StringUtils.DATE_FORMAT
            val date = Date()
            requireView().findViewById<TextView>(R.id.starttime).setText(sdf.format(date))
            requireView().findViewById<TextView>(R.id.endtime).setText(sdf.format(date))
            requireView().findViewById<EditText>(R.id.orderno).setText("")
            requireView().findViewById<TextView>(R.id.handin).setText("请选择")
            requireView().findViewById<TextView>(R.id.unitname).setText("请选择")
            requireView().findViewById<TextView>(R.id.stock_text).setText("请选择")
            requireView().findViewById<TextView>(R.id.goodname).setText("请选择")
            requireView().findViewById<TextView>(R.id.department).setText("请选择")
            requireView().findViewById<EditText>(R.id.additions).setText("")
            requireView().findViewById<EditText>(R.id.notes).setText("")
            _staffId = 0
            _partnerId = 0
            _stockId = 0
            _goodsId = 0
            _departId = 0
            requireView().findViewById<Spinner>(R.id.spinner).setSelection(0, true)
            requireView().findViewById<Spinner>(R.id.bill_status).setSelection(0, true)
        }
    }

    /**
     * Saves the date range and both spinner positions before super.onDestroyView, while
     * requireView still returns the view. The preferences file name joins the zt name and user
     * name, and the key is the runtime class name, so each subclass keeps a separate entry.
     */
    override fun onDestroyView() {
        val preferences =
            requireContext().getSharedPreferences(
                BaseApplication.getZtName() + BaseApplication.getUserName(),
                Context.MODE_PRIVATE
            )
        val editor = preferences.edit()
        try {
            val jsonObject = JSONObject()
            jsonObject.put(
                "startdate",
                requireView().findViewById<TextView>(R.id.starttime).getText()
                    .toString()
            )
            jsonObject.put(
                "enddate",
                requireView().findViewById<TextView>(R.id.endtime).getText().toString()
            )
            jsonObject.put(
                "billState",
                requireView().findViewById<Spinner>(R.id.bill_status)
                    .getSelectedItemPosition()
            )
            jsonObject.put(
                "auditstat",
                requireView().findViewById<Spinner>(R.id.spinner)
                    .getSelectedItemPosition()
            )
            editor.putString(javaClass.getName(), jsonObject.toString())
            // apply writes in the background; a JSONException skips the save and leaves any
            // earlier entry in place.
            editor.apply()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null inflater no view is created and null is returned.
        return inflater?.inflate(R.layout.base_bill_search, container, false)
    }

    /**
     * All launches share request code 0, so replies are matched by result code, and a reply
     * without extras is ignored. Each branch shows the returned label and converts the returned id
     * string with AppUtil.toInt.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val extras = data?.getExtras()
        if (extras == null) return

        if (resultCode == 1) {
            requireView().findViewById<TextView>(R.id.unitname).setText(extras.getString(
                "名称",
                ""
            ))
            _partnerId = AppUtil.toInt(extras.getString("往来单位ID"))
        } else if (resultCode == 12) {
            requireView().findViewById<TextView>(R.id.goodname).setText(
                extras.getString("goodsname", "")
            )
            _goodsId = AppUtil.toInt(extras.getString("goodsno"))
        } else if (resultCode == 62) {
            requireView().findViewById<TextView>(R.id.stock_text).setText(
                extras.getString("名称", "")
            )
            _stockId = AppUtil.toInt(extras.getString("仓库ID"))
        } else if (resultCode == 63) {
            requireView().findViewById<TextView>(R.id.handin).setText(
                extras.getString("职员信息", "")
            )
            _staffId = AppUtil.toInt(extras.getString("职员ID"))
        } else if (resultCode == 64) {
            requireView().findViewById<TextView>(R.id.department).setText(
                extras.getString("部门名称", "")
            )
            _departId = AppUtil.toInt(extras.getString("s_ID"))
        } else if (resultCode == 113) {
            // Result 113 is not a selection: the same data becomes the host activity's result, and
            // that activity is finished.
            requireActivity().setResult(113, data)
            requireActivity().finish()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title is the caller's "name" argument followed by a fixed suffix; requireArguments
        // throws if the fragment was given no arguments.
        title = requireArguments().getString("name") + "查询"
        // Without an "id" argument the order type is 6, which onClick maps to partner type 3.
        this._orderTypeId = requireArguments().getInt("id", 6)
        showVane = true
        requireView().findViewById<TextView>(R.id.handin).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.unitname).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.stock_text).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.starttime).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.endtime).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.department).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.search).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.goodname).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.reset).setOnClickListener(this)

        // The adapter is attached before restoreState runs, so the saved audit position is applied
        // to a filled list.
        val adapter = ArrayAdapter<String>(
            requireContext(),
            R.layout.spinneritem,
            R.id.textView,
            resources.getStringArray(R.array.cs_dd_audit_staus)
        )
        requireView().findViewById<Spinner>(R.id.spinner).setAdapter(adapter)
        restoreState()
    }

    /**
     * Opens a date dialog preset to today rather than to the date already shown in textView. The
     * chosen date is written back as text in StringUtils.DATE_FORMAT.
     */
    fun showDatePicker(textView: TextView) {
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(
            requireContext(),
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                    calendar.set(Calendar.YEAR, year)
                    calendar.set(Calendar.MONTH, month)
                    calendar.set(Calendar.DATE, dayOfMonth)
                    // The calendar keeps the current time of day, so date is the picked day at
                    // that time.
                    var date = calendar.getTime()

                    // the start date may not be later than the current end date
                    if (textView === requireView().findViewById<TextView?>(R.id.starttime)) {
                        try {
                            val minDate = StringUtils.DATE_FORMAT.parse(
                                requireView().findViewById<TextView>(R.id.endtime).getText()
                                    .toString()
                            )
                            // A start pick that is not earlier than the parsed end date is
                            // replaced by the end date, so the start field never goes past the
                            // end. If the end text cannot be parsed, the pick is kept unchanged.
                            if (!date.before(minDate)) date = minDate
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }

                    textView.setText(StringUtils.DATE_FORMAT.format(date))
                }
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DATE)
        )
        datePickerDialog.show()
    }

    /**
     * Built on first access, which happens in onDetachPage. Its callback writes the chosen range
     * into both date fields and ignores which; the custom view in the popdate content is made
     * visible once, at creation.
     */
    val windowsHelper: DateFilterPopup by lazy {
        val windowsHelper = DateFilterPopup.create()!!
        windowsHelper.setClickListener(
            windowsHelper.createClickListener { startDate: String?, endDate: String?, which: Int? ->
                requireView().findViewById<TextView>(R.id.starttime).setText(startDate)
                requireView().findViewById<TextView>(R.id.endtime).setText(endDate)
            })
        windowsHelper.inflateContent(requireContext(), R.layout.popdate)
        windowsHelper.getContentView().findViewById<View>(R.id.custom).setVisibility(View.VISIBLE)
        windowsHelper
    }

    override fun onDetachPage() {
        super.onDetachPage()
        // The popup is anchored to the title view of the hosting activity, which must be a
        // BaseActivity for the cast to succeed.
        windowsHelper.show((getActivity() as BaseActivity).findViewById(R.id.title))
    }

    /**
     * Open, so a subclass can restore more state. A missing entry yields the empty default, which
     * JSONObject rejects with a JSONException; the catch then sets both dates to
     * BaseApplication.getCurrentDate. If a later key is missing, that fallback overwrites dates
     * already restored, while a spinner already set keeps its restored position.
     */
    open fun restoreState() {
        val preferences =
            requireContext().getSharedPreferences(
                BaseApplication.getZtName() + BaseApplication.getUserName(),
                Context.MODE_PRIVATE
            )

        try {
            val string = preferences.getString(javaClass.getName(), "")
            val jsonObject = JSONObject(string)
            requireView().findViewById<TextView>(R.id.starttime).setText(
                jsonObject.getString(
                    "startdate"
                )
            )
            requireView().findViewById<TextView>(R.id.endtime).setText(
                jsonObject.getString(
                    "enddate"
                )
            )
            requireView().findViewById<Spinner>(R.id.spinner).setSelection(
                jsonObject.getInt(
                    "auditstat"
                )
            )
            requireView().findViewById<Spinner>(R.id.bill_status).setSelection(
                jsonObject.getInt(
                    "billState"
                )
            )
        } catch (e: JSONException) {
            e.printStackTrace()
            requireView().findViewById<TextView>(R.id.starttime).setText(
                StringUtils.DATE_FORMAT.format(
                    BaseApplication.getCurrentDate()
                )
            )
            requireView().findViewById<TextView>(R.id.endtime).setText(
                StringUtils.DATE_FORMAT.format(
                    BaseApplication.getCurrentDate()
                )
            )
        }
    }
}
