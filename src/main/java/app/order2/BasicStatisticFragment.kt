/*
 * Shows a landscape order-statistics table: two fixed leading columns, a horizontally scrolling
 * rest, and a footer of column totals. loadConfig turns the status argument and a saved preference
 * into the status filter (choices, billStatus) and the column switches (enabledColumns). loadData
 * pages rows in, takes the last row of each page as the summary, and hands it to bindTotals for
 * the footer. Two multi-choice dialogs edit the same shared state. onDestroyView writes
 * enabledColumns back as a bitmask under the key loadConfig reads.
 */
package app.order2

import app.adapter.SortableListAdapter
import app.adapter.AccountListAdapter
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.util.SparseArray
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.order.DataResult
import app.order3.DialogUtils
import app.order3.AppUtil
import app.order3.PrefsUtil
import app.order3.StringUtils
import com.fensatra.resources.R
import com.fensatra.resources.Resources2
import com.fensatra.t1fy.activity.BaseApplication
import views.XListView
import java.math.BigDecimal
import kotlin.math.min

open class BasicStatisticFragment : BillListFragment() {
    /**
     * Index positions carry fixed meaning across bindRow, bindTotals and isCountColumn: 0-1 sit in
     * the fixed area, 7-8 are quantities, 9-13 are amounts, and 14 is additionally gated by
     * viewCost.
     */
    private val columnTitles : Array<String> = arrayOf(
        "单据编码","单据日期","单据时间","单位名称","经手人","单据状态",
        "执行情况","订单数量","已执行数量","合计金额","折后金额","已执行金额",
        "已回款金额","未回款金额","已执行金额毛利","已执行金额毛利率","订单成交率",
        "摘要","备注"
    )
    /**
     * One switch per entry of columnTitles at the same index; all are on until loadConfig applies
     * a saved mask.
     */
    private val enabledColumns = BooleanArray(columnTitles.size) { true }
    /**
     * Digit string of the selected states, first choice first, passed as a query argument in
     * loadData.
     */
    private lateinit var billStatus: String
    /**
     * One flag per entry of choiceCols, allocated in setupViews.
     */
    private lateinit var choices: BooleanArray
    /**
     * Keyed by column title; replaced from the summary row in loadData, added into by
     * accumulateTotals, and emptied before each reload.
     */
    val totals: MutableMap<String, BigDecimal> = mutableMapOf() //合计集合

    /**
     * Header titles are only the enabled columns in index order, so they line up with the cells
     * bindRow packs; titles containing 率 gain a (%) suffix and 备注 is shown as 附加说明.
     */
    protected open fun setDataCapture(adapter: AccountListAdapter) {
        val list = ArrayList<String>()
        for (i in columnTitles.indices) {
            if (enabledColumns[i]) {
                list.add(columnTitles[i])
            }
        }
        val items = ArrayList<String>()
        val translate = { title: String ->
            when {
                title.contains("率") -> "$title(%)"
                title == "备注" -> "附加说明"
                else -> title
            }
        }
        list.forEach {
            items.add(translate(it))
        }
        adapter.setColumnTitles(items.toTypedArray())
    }

    private val choiceCols: Array<String> by lazy {
        resources.getStringArray(R.array.cs_dd_track_status)
    }

    override fun setupViews() {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        showActionView = true
        showSecAction = true
        actionResId = R.drawable.ic_settings_white_48dp
        showVane = true
        pullRefreshEnabled = false
        requireView().findViewById<LinearLayout>(Resources2.Id.SearchLayout).visibility = View.GONE
        requireView().findViewById<TextView>(Resources2.Id.totalcount).visibility = View.GONE
        // Must run before loadConfig, which writes into choices by bit index.
        choices = BooleanArray(choiceCols.size)
        loadConfig()
    }

    /**
     * i is a footer slot, which is the column index minus two, so only slots 5 and 6 match, i.e.
     * columns 7 and 8.
     */
    protected open fun isCountColumn(i: Int): Boolean {
        return (7 <= i + 2 && i + 2 <= 8)
    }

    override fun createAdapter(): SortableListAdapter<Map<String, String>> {
        val adapter = object : AccountListAdapter(context) {
            override fun onRowSelected(position: Int) {
                onPageSelected(position)
            }

            override fun onRowBound(holder: AccountListAdapter.RowHolder, position: Int) {
                bindRow(holder, position, showAmount)
            }

            override fun updateFooter(newTitles: SparseArray<String>?, maxWithOfPx: Int) {
                super.updateFooter(newTitles, maxWithOfPx)
                val summarize = footerView.findViewById<LinearLayout>(R.id.scrolllayout)
                // maxWithOfPx is used as a slot count here; bindTotals passes columnTitles.size -
                // 2, i.e. 17, and min keeps getChildAt within the existing children.
                val length = min(summarize.childCount, maxWithOfPx)
                for (i in 0..length - 1) {
                    // After the base update, only the quantity slots are rewritten with the
                    // quantity-scaled strings from newTitles.
                    if (isCountColumn(i)) {
                        val tv = summarize.getChildAt(i) as TextView
                        tv.text = newTitles?.get(i)
                    }
                }
            }
        }
        requireView().findViewById<XListView>(Resources2.Id.containlist).setPadding(0, 0, 0, 0)
        requireView().findViewById<XListView>(Resources2.Id.containlist).divider = ColorDrawable(
            0x88CCCCCC.toInt()
        )
        // One pixel per density unit, so the divider is about 1dp on any screen.
        requireView().findViewById<XListView>(Resources2.Id.containlist).dividerHeight =
            resources.displayMetrics.density.toInt()

        adapter.bindListView(requireView().findViewById(Resources2.Id.containlist), true)
        setDataCapture(adapter)
        return adapter
    }

    /**
     * Row selection from the adapter is routed here and does nothing.
     */
    override fun onPageSelected(index: Int) {

    }

    override fun loadData() {
        val args = listOf(
            117, pageSize, pageNo, additional, billState,
            draft, viewCost, billStatus,BaseApplication.getLoginUserId())
        dataCapture.queryList(buildDataResponseListener(
            { data, colms ->
                if (StringUtils.isEmpty(data)) return@buildDataResponseListener
                // pageNo advances only when a page actually arrived, so an empty response leaves
                // the next request on the same page.
                pageNo++
                adapter.setColumnTitles(colms)
                adapter.addAll(data)
                // The last row of each page is the summary, not a record: it is taken out of the
                // list, and its values, parsed to BigDecimal, replace totals before the footer is
                // rebound.
                var sum = adapter.removeItemAt(adapter.items.lastIndex) as Map<String, String>?
                totals.clear()
                sum?.forEach {
                    totals[it.key] = AppUtil.parse(it.value)
                }
                bindTotals(totals)
            },
        ), args)
    }

    /**
     * Adds the result's rows into totals and passes the result on unchanged, so it can serve as a
     * transform on a query result.
     */
    val refreshAction: (DataResult) -> DataResult = {
        accumulateTotals(it.rows as List<MutableMap<String, String>>)
        it
    }

    /**
     * Sums each row's values into totals for every key containing 数量, 金额 or 毛利. The match is by
     * substring, so 已执行金额毛利率 is summed too. A key not yet present is passed to AppUtil.parse as
     * null.
     */
    protected open fun accumulateTotals(data: List<MutableMap<String, String>>) {
        data.forEach {
            it.forEach{ entry ->
                if (entry.key.contains("数量") || entry.key.contains("金额") || entry.key.contains("毛利")) {
                    totals[entry.key] = addParsed(AppUtil.parse(totals[entry.key]), entry.value)
                }
            }
        }
    }

    override fun reloadData() {
        // Clearing and binding first blanks the footer before the base reload fetches fresh data.
        totals.clear()
        bindTotals(totals)
        super.reloadData()
    }

    /**
     * Footer slot is column index minus two, because columns 0 and 1 sit in the fixed area; e.g.
     * 合计金额 at index 9 lands in slot 7. Columns outside 7-14 get an empty string, and column 14
     * shows *** unless both viewAmount and viewCost are set.
     */
    override fun bindTotals(totals: Map<String, BigDecimal>) {
        val titles: SparseArray<String> = SparseArray()
        for ((count, col) in columnTitles.withIndex()) {
            val value = when (count) {
                in 7..8 -> AppUtil.formatAmount(totals[col], StringUtils.QTY_SCALE)
                in 9..13 -> AppUtil.formatAmount(totals[col])
                14 -> if (viewAmount && viewCost) AppUtil.formatAmount(totals[col]) else "***"
                else -> ""
            }
            if (count > 1) titles.put(count - 2, value)
        }
        (adapter as AccountListAdapter).updateFooter(titles, columnTitles.size - 2)
    }

    protected open fun loadConfig() {
        // Bitmask of selected states, with bit 0 for the first entry of choiceCols; the default
        // 0x7F selects the first seven.
        var state: Long = arguments.getLong("status", 0x7F)
        val sb = StringBuilder()
        var index = 0
        // 检查每一位
        while (state > 0) {
            // 取出最低位
            val bit = state and 1L
            // 判断最低位是1还是0
            if (bit == 1L) {
                sb.append("1")
                choices[index] = true
            } else {
                sb.append("0")
            }
            // 右移一位，处理下一个更高的位
            state = state ushr 1
            //索引加一
            index++
        }
        billStatus = sb.toString()

        index = 0
        // Same key that onDestroyView writes. A positive mask replaces the all-on default (7
        // enables only columns 0-2), while 0 leaves every column on.
        var roll:Long = PrefsUtil.getLong(PrefsUtil.getUserPrefs(this.context),this.javaClass.simpleName+"config")
        if (roll > 0) {
            for (i in enabledColumns.indices) {
                enabledColumns[i] = false
            }
            while (roll > 0) {
                // 检查最低位
                val bit = roll and 1L
                // 如果最低位是1，添加到选择中
                if (bit == 1L) {
                    enabledColumns[index] = true
                }
                // 右移一位，处理下一个更高的位
                roll = roll ushr 1
                // 更新索引
                index++
            }
        }
    }

    /**
     * filter arrives as showAmount from onRowBound and gates columns 9-14, which show *** when it
     * is false.
     */
    override fun <T> bindRow(holder: T, position: Int, filter: Boolean) {
        val record = adapter.getItem(position) as Map<String, String>? ?: return
        val rowHolder = holder as AccountListAdapter.RowHolder
        val template = rowHolder.scrollLayout.getChildAt(0) as TextView
        // Every cell gets a fifth of the screen width.
        val scrollWidth = (adapter as AccountListAdapter).getScreenWidth() / 5
        var visible = 0;
        val size = columnTitles.size - 1;
        for (i in 0..size) {
            if (!enabledColumns[i]) continue
            // 获取或创建 TextView
            var tmp: Any?
            // 前两列位于固定列区域
            tmp = if (visible < 2) {
                rowHolder.titleColumn.getChildAt(visible)
            } else {
                rowHolder.scrollLayout.getChildAt(visible - 2)
            }
            // A slot that holds no TextView yet is filled by adapter.addColumn from the template,
            // so a row grows on demand.
            var tv = tmp as? TextView ?: adapter.addColumn(rowHolder.scrollLayout, template)!!
            tv.visibility = View.VISIBLE;
            val value = when (i) {
                in 9..13 -> if (filter) AppUtil.formatAmount(record[columnTitles[i]]) else "***"
                14 -> if (viewCost && filter) AppUtil.formatAmount(record[columnTitles[i]]) else "***"
                else -> record[columnTitles[i]]
            }
            visible++;
            tv.text = value
            // 设置宽度
            if (tv.width != scrollWidth) {
                tv.width = scrollWidth
            }
        }
        //将所有多余列不显示
        for (i in visible - 2..columnTitles.lastIndex) {
            // Hides scroll cells left over from a row that showed more columns. When fewer than
            // two columns are enabled, the range starts below zero; getChildAt returns null there,
            // and the safe call skips it.
            rowHolder.scrollLayout.getChildAt(i)?.visibility = View.GONE
        }
    }

    override fun onAttachPage() {
        // The dialog edits a copy, so choices changes only inside the callback, which acts only
        // when complete is false.
        DialogUtils.showMultiChoiceDialog(context,
            choiceCols,
            choices.copyOf(),
            object : DialogUtils.MultiChoiceCallback {
                override fun onMultiChoice(newChoices: BooleanArray?, complete: Boolean) {
                    if (!complete) {
                        newChoices!!.forEachIndexed { i, selected ->
                            choices[i] = selected
                        }
                        // Rebuilt at full length, one digit per choice, so unlike loadConfig's
                        // string, trailing unselected states stay as 0.
                        val sb = StringBuilder()
                        choices.forEach { selected ->
                            sb.append(if (selected) "1" else "0")
                        }
                        billStatus = sb.toString()
                        reloadData()
                    }
                }
            }, true)
    }

    override fun onReset() {
        // The column picker lists every title. On the callback the new switches are copied in, the
        // header is rebuilt from the enabled columns, and rows are rebound through bindRow.
        DialogUtils.showMultiChoiceDialog(context,
            columnTitles,
            enabledColumns.copyOf(),
            object : DialogUtils.MultiChoiceCallback {
                override fun onMultiChoice(newChoices: BooleanArray?, complete: Boolean) {
                    if (!complete) {
                        newChoices!!.forEachIndexed { i, selected ->
                            enabledColumns[i] = selected
                        }
                        setDataCapture(adapter as AccountListAdapter)
                        adapter.notifyDataSetChanged()
                    }
                }
            }, false, 2)
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Restores the portrait orientation that setupViews switched away from.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // 遍历对应每一位，检查是否选中
        var basic = 0L;
        // Column i becomes bit i, the inverse of loadConfig; only columns 0, 1 and 2 enabled saves
        // 7. If every column is off, 0 is saved, and loadConfig then falls back to all on.
        for (i in enabledColumns.indices) {
            if (enabledColumns[i]) {
                // 将对应的位设置为1
                basic = basic or (1L shl i)
            }
        }

        PrefsUtil.putValue(context, this.javaClass.simpleName + "config", basic)
    }
}
