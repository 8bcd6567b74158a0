/*
 * Shows a paged list of order lines that the user can pick from, and returns the picked lines to
 * the calling screen. onCreate reads the filter values from the intent and sets up the price
 * provider. refreshList then sends one page query with the current page, dates and showNe, and
 * onDataLoaded appends the rows and advances pageIndex. Each row's map is also its state: "clk"
 * marks it as selected and "num" holds the quantity entered for it. showHelp reads those keys,
 * checks them, and hands the results back through CommonData.pendingBundle before finishing with
 * result code 113.
 */
package com.fensatra.t1fy.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.adapter.SortableListAdapter
import app.order3.CommonData
import app.order3.PopupHelper as DateFilterPopup
import app.order3.DialogUtils
import app.order3.AppUtil as Misc
import app.order3.ParcelableList
import app.order3.PermissionManager
import app.order3.PermissionManager.PermissionListener
import app.order3.PriceProviderFactory
import com.fensatra.resources.R
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * List screen built on SearchListActivity; the filter fields below are read lazily from the
 * launching intent the first time they are used.
 */
class ImportDD : SearchListActivity() {
    /**
     * Defaults to 6 when the extra is absent. Later code treats 5 and 6 as the two order
     * directions, and this choice changes labels and the permission key.
     */
    val orderTypeId: Int by lazy { intent.getIntExtra("ordertypeid", 6) }

    val billSn: String by lazy { intent.extras!!.getString("orderno", "") }

    val g_ID: Int by lazy { intent.getIntExtra("g_ID", 0) }

    val unit_ID: Int by lazy { intent.getIntExtra("partnerid", 0) }

    val stockId: Int by lazy { intent.getIntExtra("stockid", 0) }

    val empId: Int by lazy { intent.getIntExtra("staffid", 0) }

    val remark: String by lazy { intent.extras!!.getString("additional", "") }

    /**
     * These current-date values are overwritten in onCreate from the "startdate"/"enddate" extras,
     * which default to an empty string.
     */
    private var startDate = CommonData.DATE_FORMAT.format(BaseApplication.getCurrentDate())

    private var endDate = CommonData.DATE_FORMAT.format(BaseApplication.getCurrentDate())

    /** 列表页数 */
    private var pageIndex = 1

    /**
     * Replaced as a whole when the "model" permission load finishes. Until then it is empty, so
     * lookups in onItemClick see null.
     */
    var selectionMap: Map<String, Boolean> = LinkedHashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "订单商品选择"
        pullRefreshEnabled = false
        pullLoadEnabled = true
        actionBarEnabled = true
        searchLayoutEnabled = false
        titleClickable = true
        actionIcon = R.drawable.editok
        // The non-null assertion means the activity must be started with an extras bundle.
        val conditionBundle = intent.extras!!
        startDate = conditionBundle.getString("startdate", "")
        endDate = conditionBundle.getString("enddate", "")
        PermissionManager(this, "model")
                .setPermissionListener(object : PermissionListener {
                    override fun onLoaded(permissions: Map<String, Boolean>) {
                        this@ImportDD.selectionMap = permissions
                    }
                })

        // Must be assigned before any refreshList call, because every query goes through request.
        request = PriceProviderFactory.createPriceProvider(this, 3)
    }

    /**
     * Reloads page 1 without losing the paging position. For example, if the next page to load is
     * 4, page 1 is queried and then pageIndex is set back to 4. setUnique(true) is applied to the
     * adapter first.
     */
    override fun updateRefreshTime() {
        super.updateRefreshTime()
        val currentPage = pageIndex
        pageIndex = 1
        adapter.setUnique(true)
        refreshList()
        pageIndex = currentPage
    }

    override fun onItemClick(id: Int) {
        super.onItemClick(id)
        // A fresh permission manager is built for each click. Navigation happens only inside its
        // callback, so the detail screen opens only after the permissions have loaded.
        val permissionManager = PermissionManager(this, "order_type_conf").apply {
            orderTypeId = this@ImportDD.orderTypeId
            setPermissionListener(object : PermissionListener {
                override fun onLoaded(permissions: Map<String, Boolean>) {
                    if (permissions["查看"] ?: false
                            && Misc.isTrue(selectionMap[CommonData.getPermissionKeys()[if (this@ImportDD.orderTypeId == 5) "进货订单" else "销售订单"]])
                            && Misc.isTrue(selectionMap["dd"])
                    ) {
                        // The tapped row's keys are copied into the detail screen's bundle, with
                        // fixed audit and bill states of 2.
                        val map = adapter.getItem(id) as Map<String, String>?
                        if (map != null) {
                            val intent = Intent(this@ImportDD, Orders_Detail::class.java)
                            val orderbundle = Bundle()
                            orderbundle.putInt("auditStatus", 2)
                            orderbundle.putInt("billState", 2)
                            orderbundle.putString("单据ID", map["订单单据ID"])
                            orderbundle.putString("审核状态", map["审核状态"])
                            orderbundle.putString("单据状态", map["单据状态"])
                            orderbundle.putString("单据类型", map["单据类型"])
                            // The detail screen is put in inspector mode whenever this screen's
                            // action button is hidden.
                            orderbundle.putBoolean("inspector", !actionVisible)
                            orderbundle.putString("title", CommonData.concat("${if (this@ImportDD.orderTypeId == 5) "进货订单" else "销售订单"}单据详情"))
                            orderbundle.putInt("type", this@ImportDD.orderTypeId)
                            orderbundle.putBoolean("offline", false)
                            orderbundle.putBoolean("importDD", true)
                            intent.putExtras(orderbundle)
                            startActivityForResult(intent, 0)
                        }

                    } else DialogUtils.showToastRes(this@ImportDD, R.string.author_forbidden)
                }
            })
        }
    }

    override fun onRefresh() {
        super.onRefresh()
        refreshList()
    }

    override fun loadData() {
        // The adapter is attached to the list before the first query, so rows added by
        // onDataLoaded appear at once.
        contentList.adapter = adapter
        refreshList()
    }

    /**
     * Builds the result from every row whose "clk" is true. Each check can stop the whole
     * operation with a message dialog, and in that case nothing is returned.
     */
    override fun showHelp() {
        super.showHelp()
        clearInputFocus()
        val goods = ArrayList<HashMap<String, String>>()
        // Holds the partner ID of the first selected row. It stays 0 until a row with a positive
        // ID is met.
        var unid = 0
        adapter.items.forEach {
            if (Misc.isTrue(it["clk"])) {
                val unitId = Misc.toInt(it["往来单位ID"])
                // 不允许同时选多个往来单位
                if (unid <= 0) unid = unitId
                else if (unid != unitId) {
                    DialogUtils.showMessageDialog(this, "所选订单不能包含多个往来单位", null)
                    // This returns from showHelp itself, not just from the forEach lambda. No
                    // result is set and the activity stays open.
                    return
                }
                // Skipped only when the caller passes "overLimit" as something other than 1. For
                // example, with 数量 10, 到货数量 4 and num 7, 7 > 10 − 4 = 6, so the dialog is shown.
                if (intent.getIntExtra("overLimit", 1) == 1) {
                    val numValue = Misc.parse(it["num"])
                    val productNum = Misc.parse(it["数量"])
                    val pchReductionNum = Misc.parse(it["到货数量"])
                    if (numValue > productNum - pchReductionNum) {
                        DialogUtils.showMessageDialog(
                                this,
                                StringBuilder().apply {
                                    append("系统设置不允许超订单")
                                    if (orderTypeId == 5) append("入库")
                                    else append("出库")
                                    append("，\"${it["商品名称"]}\"录入数量大于可用数量")
                                }.toString(), null
                        )
                        return
                    }
                }
                // Works on a copy so the adapter rows keep their original keys. The keys are
                // renamed to the ones the receiving screen reads, and the order quantity is kept
                // as the limit, under "限制数量".
                val blMap = HashMap<String, String>(it)
                blMap["条码"] = blMap["商品条码"] ?: ""
                blMap.remove("商品条码")
                blMap["名称"] = blMap["商品名称"] ?: ""
                blMap.remove("商品名称")
                blMap["限制数量"] = blMap["数量"] ?: ""
                blMap["数量"] = blMap["num"] ?: ""
                blMap.remove("num")
                blMap["notes"] = blMap["商品备注"] ?: ""
                blMap.remove("商品备注")
                blMap["备注一"] = blMap["单据编号"] ?: ""
                // Rebuilds the undiscounted price as 折后单价 × HUNDRED ÷ 折扣, rounding half-even at
                // the dividend's scale. A zero discount leaves 单价 unchanged and avoids dividing by
                // zero.
                if (Misc.parse(blMap["折扣"]).signum() != 0)
                    blMap["单价"] =
                            Misc.parse(blMap["折后单价"]).multiply(CommonData.HUNDRED).divide(Misc.parse(blMap["折扣"]), RoundingMode.HALF_EVEN).toPlainString()
                blMap["单位名称"] = blMap["单位"] ?: ""
                blMap.remove("单位")
                goods.add(blMap)
            }
        }
        val intent = Intent()
        if (!goods.isNullOrEmpty()) {
            val bundle = Bundle()
            bundle.putParcelable("selectgoods", ParcelableList(goods))
            // The selected goods travel through CommonData.pendingBundle, not the intent. The
            // intent only carries "ok", and only when at least one row was selected.
            CommonData.pendingBundle = bundle
            intent.putExtra("ok", true)
        }
        // Result code 113 is set even when no row is selected; in that case the intent has no "ok"
        // extra.
        setResult(113, intent)
        finish()
    }

    /** 明细列表 */
    val adapter: SortableListAdapter<Map<String, String>> by lazy {
        object : SortableListAdapter<Map<String, String>>(this) {
            override fun getLayoutResId(): Int {
                return R.layout.order_product_detail
            }

            override fun bindView(holder: ViewHolder, position: Int) {
                // The view IDs do not match the fields they show; for example R.id.unit holds the
                // handler and R.id.spec holds the bill date. Change the layout and this mapping
                // together.
                val name = holder.findView<View>(R.id.product_name) as TextView
                val code = holder.findView<View>(R.id.no) as TextView
                val date = holder.findView<View>(R.id.unit) as TextView
                val unit = holder.findView<View>(R.id.spec) as TextView
                val warehouse = holder.findView<View>(R.id.model) as TextView
                val number = holder.findView<View>(R.id.number) as TextView
                val price = holder.findView<View>(R.id.price) as TextView
                val disPrice = holder.findView<View>(R.id.disprice) as TextView
                val total = holder.findView<View>(R.id.total_money) as TextView
                val auditor = holder.findView<View>(R.id.textView) as TextView
                val orderNum = holder.findView<View>(R.id.available) as TextView
                val arrivedCount = holder.findView<View>(R.id.storenumb) as TextView
                val goodsType = holder.findView<View>(R.id.goodstype) as TextView
                val inputLayout = holder.findView<View>(R.id.inputlayout) as View
                val clkNum = holder.findView<View>(R.id.inputNum) as EditText//实收数量
                val chkSelect = holder.findView<View>(R.id.choice) as CheckBox
                // These views are always made visible because the shared layout may hide them
                // elsewhere.
                inputLayout.visibility = View.VISIBLE
                goodsType.visibility = View.VISIBLE
                chkSelect.visibility = View.VISIBLE
                @Suppress("UNCHECKED_CAST")
                val map = getItem(position) as MutableMap<String, String>?
                if (map != null) {
                    val sb = CommonData.concat("单据编号:", map["单据编号"])
                    val spannable = SpannableStringBuilder(sb)
                    //给单据编号添加下划线
                    spannable.setSpan(UnderlineSpan(), 5, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    goodsType.text = spannable
                    name.text = CommonData.concat("名称:", map["商品名称"])
                    name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                    code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                    name.setTextColor(Color.BLACK)
                    code.setTextColor(Color.BLACK)
                    code.text = CommonData.concat("编码:", map["商品编码"])
                    unit.text = CommonData.concat("单据日期:", map["单据日期"])
                    warehouse.text = CommonData.concat("往来单位:", map["往来单位名称"])
                    date.text = CommonData.concat("经手人:", map["经手人名称"])
                    number.text = CommonData.concat("仓库:", map["仓库名称"])
                    price.visibility = View.GONE
                    disPrice.visibility = View.GONE
                    auditor.visibility = View.GONE
                    total.visibility = View.GONE
                    orderNum.text = CommonData.concat("数量:", Misc.formatAmount(map["数量"]))
                    // Order type 6 shows the shipped-quantity label; any other type shows the
                    // arrival label.
                    arrivedCount.text = CommonData.concat(if (orderTypeId == 6) "已出货数量:" else "到货数量", Misc.formatAmount(map["到货数量"]))
                    goodsType.setOnClickListener { onItemClick(position) }

                    // Flips the row's "clk" flag. When a row is selected, "num" takes the typed
                    // quantity, or, if that parses equal to BigDecimal.ZERO, the remaining
                    // quantity: with 数量 10 and 到货数量 4 it becomes "6". When a row is deselected,
                    // "num" is removed. The field is then cleared for zero or shows "num" at
                    // QTY_SCALE.
                    val checkToggler: (View) -> Unit = {
                        val isSelected = !Misc.isTrue(map["clk"])
                        map["clk"] = isSelected.toString()
                        if (isSelected) {
                            val numInput = clkNum.text.toString()
                            val inputNum = Misc.parse(numInput)
                            map["num"] =
                                    (if (inputNum == BigDecimal.ZERO) (Misc.parse(map["数量"]) - Misc.parse(map["到货数量"])) else inputNum)
                                            .toPlainString()
                        } else {
                            map.remove("num")
                        }
                        chkSelect.isChecked = isSelected
                        val num = Misc.parse(map["num"])
                        clkNum.setText(if (num.toDouble() == 0.0)
                            ""
                        else
                            Misc.formatAmount(map["num"], CommonData.QTY_SCALE))
                    }

                    chkSelect.setOnClickListener(ClickDelegate(checkToggler))

                    // When the field loses focus, a non-zero entry is stored and the row is
                    // selected; zero deselects the row but keeps any earlier "num". When it gains
                    // focus, an editor-action handler is installed.
                    clkNum.setOnFocusChangeListener { _v, hasFocus ->
                        if (!hasFocus) {
                            val num =
                                    Misc.parse((_v as TextView).text.toString())
                            val notZero = !(num == BigDecimal.ZERO)
                            if (notZero)
                                map["num"] =
                                        num.toPlainString()
                            map["clk"] = notZero.toString()
                            chkSelect.isChecked = notZero
                        } else {
                            (_v as EditText).setOnEditorActionListener { _, actionId, _ ->
                                if (actionId == EditorInfo.IME_ACTION_NEXT
                                        || actionId == EditorInfo.IME_ACTION_GO
                                        || actionId == EditorInfo.IME_ACTION_DONE
                                ) {
                                    // Scrolls the last visible row to the top so the next input
                                    // comes into view. Returning false lets the keyboard action
                                    // also run its default behaviour.
                                    contentList.smoothScrollToPositionFromTop(
                                            contentList.lastVisiblePosition,
                                            0
                                    )
                                }
                                false
                            }
                        }
                    }
                    // Restores the checkbox and field from the map on every bind, because row
                    // views are recycled and would otherwise show another row's state.
                    val num = Misc.parse(map["num"])
                    chkSelect.isChecked = Misc.isTrue(map["clk"])
                    clkNum.setText(if (num.toDouble() == 0.0)
                        ""
                    else
                        Misc.formatAmount(map["num"], CommonData.QTY_SCALE))

                    // Tapping anywhere on the row toggles it in the same way as the checkbox.
                    holder.findView<View>(R.id.container).setOnClickListener(ClickDelegate(checkToggler))
                }
            }
        }
    }

    /**
     * Starts true and is sent to the query as 1 (true) or 0 (false). Each change rewrites the
     * popup's toggle label, which creates the popup if it does not exist yet.
     */
    var showNe by object : ObservableProperty<Boolean>(true) {
        override fun afterChange(
                property: KProperty<*>,
                oldValue: Boolean,
                newValue: Boolean
        ) {
            val text = if (newValue) "显示所有订单" else "显示未完成订单"
            windowsHelper.contentView.findViewById<TextView>(R.id.choice).text = text
        }
    }

    /**
     * Built the first time the title is tapped or showNe changes. The popup uses the popdate
     * layout with its custom date section and the order-filter toggle visible.
     */
    private val windowsHelper: DateFilterPopup by lazy {
        DateFilterPopup.create().apply {
            val customView = layoutInflater.inflate(R.layout.popdate, null).apply {
                findViewById<View>(R.id.custom).visibility = View.VISIBLE
                setContentView(this)
            }

            customView.findViewById<TextView>(R.id.choice).apply {
                visibility = View.VISIBLE
                text = if (showNe) "显示所有订单" else "显示未完成订单"
            }

            // The lambda's startDate and endDate shadow the activity fields, which is why the
            // assignments are qualified. Every click restarts from page 1 on an empty adapter, so
            // the new filter does not mix with old rows.
            setClickListener(createClickListener { startDate, endDate, clickId ->
                this@ImportDD.pageIndex = 1
                adapter.clearItems()
                when (clickId) {
                    R.id.choice -> showNe = !showNe
                    else -> {
                        this@ImportDD.startDate = startDate
                        this@ImportDD.endDate = endDate
                    }
                }
                refreshList()
            })
        }
    }

    fun refreshList() {
        // Requests 20 rows per page with request code 113. The results come back through
        // onDataLoaded, which moves the page forward.
        request.query(this, 113, 20, pageIndex, orderTypeId, startDate, endDate, billSn, g_ID, unit_ID, stockId, 0, empId, remark, if (showNe) 1 else 0, BaseApplication.getLoginUserId())
    }

    override fun onTitleClick() {
        super.onTitleClick()
        // The date and filter popup is anchored to the title view.
        windowsHelper.show(titleView)
    }

    override fun onDataLoaded(
            data: List<Map<String, String>>?,
            templates: Array<String>,
            empty: Boolean
    ) {
        super.onDataLoaded(data, templates, empty)
        // The page advances only when records came back. data is assumed non-null whenever
        // empty is false.
        if (!empty) {
            pageIndex++
            adapter.addAll(data!!)
        }
    }
}
