/*
 * Shows a paged list of order collection records and opens a record's detail screen when it is
 * tapped. loadData builds the positional query arguments, adding a completeness flag only in
 * offline mode. The response either appends a page or merges refreshed rows. Rows show the
 * warehouse and collection status instead of an amount, and view lookups are cached until
 * onDestroyView.
 */
package app.order2

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import app.adapter.SortableListAdapter
import com.fensatra.resources.R
import com.fensatra.resources.Resources2 as ViewIds
import com.fensatra.t1fy.activity.BaseApplication
import com.fensatra.t1fy.activity.Orders_Detail
import views.XListView
import java.util.Date

class OrderListFragment2 : BillListFragment() {

    override fun restoreArguments(bundle: Bundle) {
        super.restoreArguments(bundle)
        // Set after super.restoreArguments, so this hint replaces the base one.
        hint="输入经手人\\单据编号查询"
    }
    /**
     * The override is empty and does not call super, so the base class's view setup never runs for
     * this list.
     */
    override fun setupViews() {
    }
    override fun loadData() {
        // The values are positional. The search box text is read when the call is made, and the
        // trailing 0 is always sent.
        val mArg= mutableListOf<Any>(112,pageSize,pageNo,startDate,endDate,orderNo,staffId,stockId,
                billState,(findCachedView(ViewIds.Id.search_text) as AutoCompleteTextView).text.toString(),
                BaseApplication.getLoginUserId(),0)

        if(offline) {
            // Offline lists get one extra trailing value: 1 if complete, otherwise 0.
            mArg.add(if(complete) 1 else 0)
        }

        dataCapture.queryList(buildDataResponseListener({ l, _ ->
            if (!adapter.isUnique) {
                pageNo = pageNo + 1
                adapter.addAll(l)
            } else {
                adapter.prependUnique(l)
                (findCachedView(ViewIds.Id.containlist) as XListView).setRefreshTime(Date())
            }
        }), mArg)
    }

    private var viewCache25:HashMap<Int,View?>?=null
    /**
     * Caches view lookups by ID; a null entry counts as a miss and is looked up again.
     */
    override fun findCachedView(res:Int): View? {
        if(viewCache25==null)
            viewCache25= HashMap()
        var v=viewCache25!![res]
        if(v==null)
        {
            val root=view ?: return null
            v=root.findViewById(res)
            viewCache25!![res]=v
        }
        return v
    }

    override fun clearViewCache() {
        viewCache25?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * The row position is used as the request code, so the result from Orders_Detail can be
     * matched back to its row.
     */
    override fun onPageSelected(position: Int) {
        val item=adapter.getItem(position) as Map<String,String>?
        item?.let {
            startActivityForResult(Intent(context, Orders_Detail::class.java).putExtras(createDetailBundle(it)),
                    position)
        }
    }

    override fun <T> bindRow(holder: T, position: Int, isShowAmount: Boolean) {
        val item = adapter.getItem(position) as Map<String, String>?
        item ?: return
        val holder2=holder as SortableListAdapter<Map<String, String>>.ViewHolder
        val custNO = holder2.findView<TextView>(R.id.custNO)
        val custComp = holder2.findView<TextView>(R.id.cust_comp)
        val date = holder2.findView<TextView>(R.id.date)
        val no = holder2.findView<TextView>(R.id.no)
        val money = holder2.findView<TextView>(R.id.money)
        val orderType = holder2.findView<TextView>(R.id.order_type)
        val auditStat = holder2.findView<TextView>(R.id.audit_stat)
        val orderStat = holder2.findView<TextView>(R.id.orderstat)
        val imageView = holder2.findView<ImageView>(R.id.imageView)

        custNO.text = item["经手人"]
        // This slot shows the warehouse instead of the counterparty name.
        custComp.text = item["仓库"]
        date.text = item["单据日期"]
        no.text = item["单据编号"]
        orderType.text = item["单据类型"]
        auditStat.text = item["采集记录状态"]
        orderStat.text = ""
        imageView.setImageResource(R.drawable.more)
        // The amount is always hidden here, whatever isShowAmount says.
        money.visibility = View.GONE

    }
}
