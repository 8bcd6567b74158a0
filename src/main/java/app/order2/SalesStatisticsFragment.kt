/*
 * Shows per-product sales statistics as a paged table with a totals footer. loadData sends
 * positional parameters to dataCapture.queryListMapped, and each non-empty page is appended while
 * its last row becomes the totals. bindRow and bindTotals walk the visible columns, putting the
 * first two in the fixed title area and the rest in scroll cells, and mask price and cost values
 * by permission flags. Two filter dialogs edit the filter fields and then reload.
 */
package app.order2

import android.content.Intent
import android.support.v7.app.AlertDialog
import android.util.SparseArray
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import app.adapter.AccountListAdapter
import app.order3.AppUtil
import app.order3.DialogUtils
import app.order3.StringUtils
import com.fensatra.resources.R
import com.fensatra.t1fy.activity.BaseApplication
import com.fensatra.t1fy.activity.SalesHistory
import java.math.BigDecimal
import java.math.RoundingMode

class SalesStatisticsFragment : BasicStatisticFragment() {
    private val columnNames: List<String> = listOf(
        "商品名称","商品编码","规格","型号","数量","赠送数量","成本均价","平均售价","金额","赠送金额","毛利","毛利率")
    /**
     * All true here, and bindRow and bindTotals skip any column marked false.
     */
    private val columnVisible: BooleanArray = BooleanArray(columnNames.size) { true }
    /**
     * Kept in the same order as the labels in onAttachPage, and sent to the query as 1 or 0.
     */
    private var filterOptions = booleanArrayOf(false, false)
    private var filterType = 0
    private var filterText: String = ""
    // Columns that are masked unless cost data may be shown
    private val sensitiveColumns = intArrayOf(6, 9,10, 11)

    override fun setupViews() {
        super.setupViews()
        showSecAction = true
        requireView().findViewById<TextView>(R.id.totalcount)
            .visibility = View.GONE
    }

    override fun loadData() {
        // The parameters are positional, so the order matters: the fixed 118, paging, the filters
        // and the user id, then the flags, filterType and filterText.
        val params = mutableListOf<Any>(
            118,
            pageSize,
            pageNo,
            startDate,
            endDate,
            partnerId,
            stockId,
            gId,
            departId,
            BaseApplication.getLoginUserId()
        )
        filterOptions.forEach {
            params.add(if (it) 1 else 0)
        }
        params.addAll(arrayOf(filterType, filterText))
        val callback = buildDataResponseListener({ rows, titles ->
            if (StringUtils.isEmpty(rows)) return@buildDataResponseListener
            // pageNo advances only when a non-empty page arrives, so an empty reply leaves the
            // next request on the same page.
            pageNo += 1
            adapter.setColumnTitles(titles)
            adapter.addAll(rows)
            // The last row holds the totals
            val total = adapter.removeItemAt(adapter.items.lastIndex)
            totals.clear()
            total?.forEach {
                totals[it.key] = AppUtil.toBigDecimal(it.value)
            }
            bindTotals(totals)
        })
        dataCapture.queryListMapped(callback, refreshAction, params)
    }

    override fun onPageSelected(position: Int) {
        val item = adapter.getItem(position) ?: return
        val intent = Intent(requireContext(), SalesHistory::class.java)
        intent.putExtra("商品ID", AppUtil.toInt(item["ProdId"]))
        intent.putExtra("title", StringUtils.toText(item["商品名称"]) + "历史售价")
        intent.putExtra("storeId", stockId)
        intent.putExtra("partnerid", partnerId)
        startActivity(intent)
    }

    override fun isCountColumn(index: Int): Boolean {
        // The first two columns are fixed, so scroll column indexes are shifted by two
        val d = index + 2 in 4..5
        return d
    }

    override fun setDataCapture(adapter: AccountListAdapter) {
        adapter.fillRow(columnNames.map {
            // Rate columns get a percent suffix, so 毛利率 becomes 毛利率(%), matching the scaled values
            // from accumulateTotals.
            if (it.contains("率")) "$it(%)" else it
        }.toTypedArray())
    }

    override fun <T> bindRow(cellHolder: T, position: Int, showPrice: Boolean) {
        val holder = cellHolder as AccountListAdapter.RowHolder
        val item = adapter.getItem(position) ?: return
        val first = holder.scrollLayout.getChildAt(0) as TextView
        // Each cell gets a fifth of the screen width, so a width of 1080 px gives 216 px.
        val width = (adapter as AccountListAdapter).screenWidth / 5
        var index = 0
        for (col in columnNames.indices) {
            if(!columnVisible[col]) continue
            // index counts only visible columns: 0 and 1 use title cells, and later ones use
            // scroll cell index − 2. A missing cell is created by addColumn from the first scroll
            // cell, and !! throws if that returns null.
            val textView = ((if(index < 2){
                holder.titleColumn.getChildAt(index)
            } else{
                holder.scrollLayout.getChildAt(index - 2)
            }) as? TextView) ?: adapter.addColumn(holder.scrollLayout,first)!!
            index += 1
            textView.visibility = View.VISIBLE
            // Columns 4–5 are quantities at AMOUNT_SCALE, 7–8 need showPrice, and 6, 9, 10 and 11
            // need both showPrice and viewCost.
            when (col) {
                in 4..5 -> textView.text = AppUtil.formatAmount(item[columnNames[col]], StringUtils.AMOUNT_SCALE)
                7, 8 -> textView.text = if (showPrice) AppUtil.formatAmount(item[columnNames[col]]) else "***"
                in sensitiveColumns -> textView.text = if (showPrice && viewCost) AppUtil.formatAmount(item[columnNames[col]]) else "***"
                else -> textView.text = item[columnNames[col]]
            }
            if (textView.width != width) textView.width = width
        }
        // Hide the remaining scroll cells that are not used
        val total = columnNames.lastIndex
        // The loop starts at the first unused scroll cell. With all 12 columns visible, index is
        // 12 and i runs 10..11, and getChildAt returns null past the last child, so that index is
        // skipped.
        for (i in index-2..total) {
            val textView = holder.scrollLayout.getChildAt(i) ?: continue
            textView.visibility = View.GONE
        }
    }

    override fun bindTotals(map: Map<String, BigDecimal>) {
        // Footer slots exclude the two title columns, so 12 visible columns give 10 slots.
        val count = columnVisible.count { it } - 2
        val array = SparseArray<String>(count)
        var index = 0
        for (col in columnVisible.indices) {
            if(!columnVisible[col]) continue
            if(index >= 2){
                // Only columns 4–5, 8 and 9–10 get totals, and 9–10 are masked unless viewAmount
                // and viewCost are both set. All other columns get an empty string.
                val text = when (col) {
                    in 9..10 -> if (viewAmount && viewCost) AppUtil.formatAmount(map[columnNames[col]]) else "***"
                    8 -> AppUtil.formatAmount(map[columnNames[col]])
                    in 4..5 -> AppUtil.formatAmount(map[columnNames[col]], StringUtils.AMOUNT_SCALE)
                    else -> ""
                }
                // Keys are scroll positions, so column 8 (金额) goes to slot 6.
                array.put(index - 2, text)
            }
            index += 1
        }
        (adapter as AccountListAdapter).updateFooter(array, count)
    }

    override fun accumulateTotals(list: List<MutableMap<String, String>>) {
        super.accumulateTotals(list)
        for(row in list) {
            // After the superclass runs, 毛利率 goes through multiplyParsedObject with 100 and is
            // rounded half-up to two places. For example, 12.345 becomes 12.35.
            row["毛利率"] = multiplyParsedObject(AppUtil.toBigDecimal(row["毛利率"]), 100)
                .setScale(2, RoundingMode.HALF_UP).toPlainString()
        }
    }

    override fun onAttachPage() {
        DialogUtils.showMultiChoiceDialog(requireContext(), arrayOf(
                "包含赠品成本","只显示数量不为0商品"
            ), filterOptions.clone(), object : DialogUtils.MultiChoiceCallback {
                override fun onMultiChoice(checked: BooleanArray, confirmed: Boolean) {
                    if(!confirmed){
                        for (i in checked.indices) {
                            filterOptions[i] = checked[i]
                        }
                        reloadData()
                    }
                }
            }, true
        )
    }

    override fun onReset() {
        // The listfilter layout is reused: the ordername row is hidden, the ordertype row is
        // shown, and the spinner lists the goods_sales_ranking_filter entries.
        val view = View.inflate(requireContext(), R.layout.listfilter,null)
        val textView = view.findViewById<TextView>(R.id.textView)
        val editText = view.findViewById<TextView>(R.id.accountno)
        view.findViewById<View>(R.id.ordername).visibility = View.GONE
        view.findViewById<View>(R.id.ordertype).visibility = View.VISIBLE
        val textView3 = view.findViewById<TextView>(R.id.textView3)
        val spinner = view.findViewById<Spinner>(R.id.spinner)
        spinner.adapter = ArrayAdapter(requireContext(), R.layout.spinneritem,
            R.id.textView,resources.getStringArray(R.array.goods_sales_ranking_filter))
        textView3.text = "过滤类型"
        textView.text = "过滤内容"
        AlertDialog.Builder(requireContext()).setView(view)
            .setNegativeButton(R.string.cancle,null)
            .setPositiveButton(R.string.confirm) {_,_ ->
                filterType = spinner.selectedItemPosition
                filterText = editText.text.toString()
                // Resetting pageNo and clearing the list before loadData makes the new filter
                // start at page 1 instead of appending to old rows.
                pageNo = 1
                adapter.clearItems()
                loadData()
            }.show()
    }
}
