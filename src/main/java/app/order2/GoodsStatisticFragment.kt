/*
 * Shows a paged, column-configurable table of order rows with a footer of totals, fetched through
 * dataCapture and drawn by an AccountListAdapter. selectedColumns is the shared state: loadConfig
 * fills it from a bit mask in user prefs, the column dialog in onAttachPage edits it,
 * onDestroyView writes it back, and setDataCapture, bindRow, bindTotals and isCountColumn all read
 * it. The first two visible columns go in a fixed title area and the rest in a scrolling area, so
 * every index mapping here subtracts 2. Cells and totals are masked or formatted by column index.
 */
package app.order2

import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.adapter.AccountListAdapter
import app.order3.AppUtil
import app.order3.DialogUtils
import app.order3.PrefsUtil
import app.order3.StringUtils
import com.fensatra.resources.R
import com.fensatra.t1fy.activity.BaseApplication
import java.math.BigDecimal

class GoodsStatisticFragment : BasicStatisticFragment() {

    /**
     * The position of each name is the column index used everywhere else (12..14, 16..18, 25, 26,
     * amountColumns, the prefs bit mask), so inserting or reordering entries shifts all of them.
     * Rows are looked up by these exact strings.
     */
    private val columnNames = listOf(
            "单据日期",
            "单据编号",
            "预计收发货日期",
            "往来单位名称",
            "附加说明",
            "经手人",
            "商品名称",
            "产地",
            "型号",
            "规格",
            "未执行数量",
            "已执行数量",
            "未执行金额",
            "已执行金额",
            "金额",
            "订单数量",
            "参考利润",
            "单品利润",
            "成本价",
            "单据摘要",
            "数量",
            "换算比例",
            "单位",
            "客户订单号",
            "单据数量",
            "可用数量",
            "库存数量",
            "联系电话",
            "移动电话",
            "联系人",
            "地区名称",
            "部门名称",
            "多编码",
            "往来单位编码",
            "备注",
            "备注1",
            "备注2",
            "备注3",
            "自定义1",
            "自定义2",
            "自定义3",
            "自定义4",
            "自定义5",
            "自定义6",
            "自定义7",
            "自定义8",
            "自定义9",
            "自定义10",
            "商品编码",
            "审核人",
            "审核日期",
            "送货地址",
            "税号",
            "传真号",
            "往来单位备注",
            "商品属性")

    /**
     * Both flags are read from user prefs once, on first access, and not re-read while the
     * fragment lives.
     */
    val showStock: Boolean by lazy {
        PrefsUtil.getBoolean(PrefsUtil.getUserPrefs(context), "showstock", true)
    }
    val showAvail: Boolean by lazy {
        PrefsUtil.getBoolean(PrefsUtil.getUserPrefs(context), "isshowvail")
    }
    private var showGiftOnly = false
    /**
     * By default the first 14 columns (indices 0..13) are visible.
     */
    private var selectedColumns = BooleanArray(columnNames.size) { it < 14 }
    /**
     * These columns are formatted at AMOUNT_SCALE with no authorization check and are the only
     * ones, besides 12..14, that get a footer total.
     */
    private val amountColumns = intArrayOf(10, 11, 15, 20, 24)

    /**
     * Branch order matters: column 15 skips the 12..14 branch and is caught by amountColumns. An
     * unauthorized column 13 shows "***", and column 17 shows "***" unless both authorized and
     * viewCost hold.
     */
    private fun formatCell(
            column: Int,
            data: String,
            authorized: Boolean
    ) = when {
        column in 12..14 -> if (authorized) AppUtil.formatAmount(data) else "***"
        // Profit and cost columns also need viewCost.
        column in 16..18 -> if (authorized && viewCost) AppUtil.formatAmount(data, StringUtils.PRICE_SCALE) else "***"
        amountColumns.contains(column) -> AppUtil.formatAmount(data, StringUtils.AMOUNT_SCALE)
        column == 25 -> if (showAvail) AppUtil.formatAmount(data, StringUtils.AMOUNT_SCALE) else "***"
        column == 26 -> if (showStock) AppUtil.formatAmount(data, StringUtils.AMOUNT_SCALE) else "***"
        else -> data
    }

    override fun setupViews() {
        super.setupViews()
        view.findViewById<TextView>(R.id.totalcount).visibility = View.GONE
    }

    override fun loadData() {
        dataCapture.queryListMapped(buildDataResponseListener({ l: List<Map<String, String>>, k: Array<String> ->
            if (!StringUtils.isEmpty(l)) {
                // pageNo only advances when a non-empty page arrives, so an empty reply leaves the
                // next request on the same page.
                pageNo++
                adapter.setColumnTitles(k)
                adapter.addAll(l)
                bindTotals(totals)
            }
        }), refreshAction, listOf(
                119,
                pageSize,
                pageNo,
                startDate,
                endDate,
                gId,
                partnerId,
                departId,
                BaseApplication.getLoginUserId(),
                offline,
                if (showGiftOnly) 1 else 0))
    }

    override fun loadConfig() {
        // Each set bit of the stored value marks a visible column
        var flag = PrefsUtil.getLong(PrefsUtil.getUserPrefs(context), javaClass.simpleName + "config")
        var column = 0
        // A stored 0, or no stored value, leaves the defaults. Otherwise every column follows its
        // bit.
        while (flag > 0 || column in 1 until selectedColumns.size) {
            // Example: a stored 5 (binary 101) makes column 0 visible, 1 hidden and 2 visible.
            // Every later column is hidden, because the loop keeps running to the last index once
            // column is past 0.
            val b = (flag and 1L) == 1L
            selectedColumns[column++] = b
            flag = flag ushr 1
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Inverse of loadConfig: visible column i sets bit i. Hiding every column stores 0, which
        // loadConfig reads back as the defaults.
        var flag = 0L
        selectedColumns.forEachIndexed { index, b ->
            if (b) {
                flag = flag or (1L shl index)
            }
        }
        PrefsUtil.putValue(context, javaClass.simpleName + "config", flag)
    }

    /**
     * The first two visible columns sit in the fixed title area, so scroll index 0 maps to the
     * third visible column.
     */
    override fun isCountColumn(index: Int) = amountColumns.contains(selectedColumns.indices.filter { selectedColumns[it] }.getOrElse(index + 2) { -1 })

    protected override fun setDataCapture(adapter: AccountListAdapter) {
        // Titles are passed in list order, filtered to visible columns, so the header order
        // matches bindRow's cell order.
        adapter.fillRow(columnNames.filterIndexed { index, _ -> selectedColumns[index] }.toTypedArray())
    }

    protected override fun bindTotals(map: Map<String, BigDecimal>) {
        // Example: with visible columns 0, 1, 10 and 12, numCols is 2. Slot 0 gets the total for
        // column 10, and slot 1 gets the total for column 12 with formatAmount's default scale.
        val numCols = selectedColumns.count { it } - 2
        val array = SparseArray<String>(numCols)
        var col = 0
        selectedColumns.forEachIndexed { column, bool ->
            if (bool) {
                if (col >= 2) {
                    array.put(col - 2, when {
                        amountColumns.contains(column) -> AppUtil.formatAmount(map[columnNames[column]], StringUtils.AMOUNT_SCALE)
                        column in 12..14 -> AppUtil.formatAmount(map[columnNames[column]])
                        else -> ""
                    })
                }
                col++
            }
        }
        (adapter as AccountListAdapter).updateFooter(array, numCols)
    }

    protected override fun <T> bindRow(holder: T, index: Int, authorized: Boolean) {
        (adapter.getItem(index) as Map<String, String>?)?.run {
            val rowHolder = holder as AccountListAdapter.RowHolder
            val sourceView = rowHolder.scrollLayout.getChildAt(0) as TextView
            // Every cell gets the same width, a fifth of the adapter's screen width.
            val cellWidth = (adapter as AccountListAdapter).screenWidth / 5
            var col = 0
            selectedColumns.indices.forEach { column ->
                if (selectedColumns[column]) {
                    // Row views are reused. An existing title or scroll child is refilled, and a
                    // missing one is created by addColumn from the first scroll child.
                    val view = (if (col < 2) (rowHolder.titleColumn.getChildAt(col) as? TextView) else (rowHolder.scrollLayout.getChildAt(col - 2) as? TextView))
                            ?: adapter.addColumn(rowHolder.scrollLayout, sourceView)!!
                    col++
                    val colName = columnNames[column]
                    view.visibility = View.VISIBLE
                    view.text = formatCell(column, this[colName] ?: "", authorized)
                    if (view.width != cellWidth) view.width = cellWidth
                }
            }
            // Scroll children left over from an earlier, wider column selection are hidden. The
            // range starts at the first unused scroll position, col - 2.
            for (i in col - 2..selectedColumns.lastIndex) {
                rowHolder.scrollLayout.getChildAt(i)?.visibility = View.GONE
            }
        }
    }

    override fun onAttachPage() {
        // The dialog edits a copy, so a cancelled dialog leaves selectedColumns untouched.
        DialogUtils.showMultiChoiceDialog(
                context,
                columnNames.toTypedArray(),
                selectedColumns.copyOf(),
                object : DialogUtils.MultiChoiceCallback {
                    override fun onMultiChoice(choices: BooleanArray, negative: Boolean) {
                        if (!negative) {
                            for (i in selectedColumns.indices) {
                                selectedColumns[i] = choices[i]
                            }
                            (adapter as AccountListAdapter).fillRow(columnNames.filterIndexed { index, _ ->
                                selectedColumns[index]
                            }.toTypedArray())
                            adapter.notifyDataSetChanged()
                        }
                        // Totals are rebound whether the dialog was confirmed or cancelled.
                        bindTotals(totals)
                    }
                },
                false,
                2)
    }

    /**
     * Toggles the gift-only filter, which loadData sends as its last query value. A confirmed
     * choice reloads the list.
     */
    override fun onReset() {
        DialogUtils.showMultiChoiceDialog(
                context,
                arrayOf("只显示赠品"),
                booleanArrayOf(showGiftOnly),
                object : DialogUtils.MultiChoiceCallback {
                    override fun onMultiChoice(choices: BooleanArray, negative: Boolean) {
                        if (!negative) {
                            showGiftOnly = choices[0]
                            reloadData()
                        }
                    }
                },
                true)
    }
}
