/*
 * A list fragment built on BillListFragment that loads order rows through
 * dataCapture.queryListMapped and binds each row map to its item views. loadData builds a
 * positional argument list from the fragment's filter fields, the search text and the paging
 * values. A non-empty response is either appended as the next page or, when the adapter is in
 * unique mode, prepended with the list's refresh time updated. bindRow reads Chinese-keyed fields
 * from each row map and hides the amount when showAmount is false.
 */
package app.order2

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import app.adapter.SortableListAdapter
import app.order3.AppUtil
import app.order3.StringUtils
import app.valromex.HttpDataCapture
import com.fensatra.resources.R
import com.fensatra.resources.Resources2.Id
import com.fensatra.t1fy.activity.BaseApplication
import views.XListView
import java.util.Date

/** 可以下拉刷新的类表控件*/
class OrderListFragment: BillListFragment() {

    /**
     * Does not call super, so hiding totalcount is the only setup done here.
     */
    override fun setupViews() {
        // 重写以隐藏合计数
        requireView().findViewById<TextView>(Id.totalcount).visibility=View.GONE
    }
    override fun loadData() {
        // The entries are positional, so their order is part of the request; the search text is
        // read from the view each time loadData runs.
        val values=arrayListOf(72,startDate,endDate, orderTypeId,orderNo,staffId,
            partnerId,stockId,auditStatus, BaseApplication.getLoginUserId(),
            requireView().findViewById<AutoCompleteTextView>(Id.search_text).text.toString(),pageSize,pageNo,additional,
            billState)//15+1
        if (offline){
            // Offline requests end with complete as 1 or 0.
            values.add(if(complete) 1 else 0)
        }
        dataCapture.queryListMapped(buildDataResponseListener({ data, _ ->
            /**根据列表状态追加或刷新数据*/
            if (!StringUtils.isEmpty(data)) {
                // An empty or null response changes nothing, and pageNo stays as it was.
                if (!adapter.isUnique) {
                    // The response is taken as the page just requested, so pageNo moves on, for
                    // example from 1 to 2, and the next loadData call asks for the following page.
                    pageNo += 1
                    adapter.addAll(data!!)
                }else {
                    /**把新数据插入到顶部*/
                    adapter.prependUnique(data!!)
                    requireView().findViewById<XListView>(Id.containlist).setRefreshTime(Date())
                }
            }
        }), HttpDataCapture.identity,values)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * When the item at position is null, the holder's views keep whatever text they already had.
     */
    override fun <T> bindRow(holder: T, position: Int, showAmount:Boolean) {
        // 到实现者绑定具体数据
        @Suppress("UNCHECKED_CAST")
        val item = adapter.getItem(position) as Map<String, String>?
        if (item != null) {
            @Suppress("UNCHECKED_CAST")
            val viewholder = holder as SortableListAdapter<Map<String, String>>.ViewHolder
            val custNO = viewholder.findView(R.id.custNO) as TextView
            val cust_comp = viewholder.findView(R.id.cust_comp) as TextView
            val date = viewholder.findView(R.id.date) as TextView
            val no = viewholder.findView(R.id.no) as TextView
            val money = viewholder.findView(R.id.money) as TextView
            val order_type = viewholder.findView(R.id.order_type) as TextView
            val audit_stat = viewholder.findView(R.id.audit_stat) as TextView
            val orderstat = viewholder.findView(R.id.orderstat) as TextView
            val imageView = viewholder.findView(R.id.imageView) as ImageView
            custNO.text = item["经手人"]
            cust_comp.text = item["往来单位"]
            date.text = item["单据日期"]
            no.text = item["单据编号"]
            // Gives "金额:" followed by the formatted 含税金额 value, or "金额:***" when amounts are
            // hidden.
            money.text = StringUtils.join(arrayOf("金额:",if (showAmount) AppUtil.formatAmount(item["含税金额"]) else "***"))
            order_type.text = item["单据类型"]
            audit_stat.text = item["审核状态"]
            // orderstat is blanked and the icon reset on every bound row, so a reused holder keeps
            // no old values there.
            orderstat.text = ""
            imageView.setImageResource(R.drawable.more)

        }
    }


}
