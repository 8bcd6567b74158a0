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

    override fun hideTotalCount() {
        // 重写以隐藏合计数
        requireView().findViewById<TextView>(Id.totalcount).visibility=View.GONE
    }
    override fun loadData() {
        // Fifteen entries, plus a completion flag appended offline, giving sixteen; the search
        // text is read from the view at call time.
        val values=arrayListOf(72,additional,billState, totalAmount,viewAmount,viewCost,
            draft,businessHistory,filterType, BaseApplication.getUserId(),
            requireView().findViewById<AutoCompleteTextView>(Id.search_text).text.toString(),pageSize,pageNo,extraCondition,
            queryFlag)//15+1
        if (isOffline){
            // Offline requests end with isComplete as 1 or 0.
            values.add(if(isComplete) 1 else 0)
        }
        dataRequest.requestList(createCallback({ data, _ ->
            /**根据列表状态追加或刷新数据*/
            if (!StringUtils.isEmpty(data)) {
                // In paging mode pageNo advances only after a non-empty result, so the next load
                // asks for the following page.
                if (!adapter.isUnique) {
                    pageNo += 1
                    adapter.addAll(data!!)
                }else {
                    /**把新数据插入到顶部*/
                    adapter.prependUnique(data!!)
                    requireView().findViewById<XListView>(Id.containlist).setRefreshTime(Date())
                }
            }
        }), HttpDataCapture.identityFunc,values)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    override fun <T> bindItem(holder: T, position: Int, showAmount:Boolean) {
        // 到实现者绑定具体数据
        @Suppress("UNCHECKED_CAST")
        val item = adapter.getItem(position) as Map<String, String>?
        if (item != null) {
            @Suppress("UNCHECKED_CAST")
            val viewholder = holder as SortableListAdapter<Map<String, String>>.ViewHolder
            val custNO = viewholder.getView(R.id.custNO) as TextView
            val cust_comp = viewholder.getView(R.id.cust_comp) as TextView
            val date = viewholder.getView(R.id.date) as TextView
            val no = viewholder.getView(R.id.no) as TextView
            val money = viewholder.getView(R.id.money) as TextView
            val order_type = viewholder.getView(R.id.order_type) as TextView
            val audit_stat = viewholder.getView(R.id.audit_stat) as TextView
            val orderstat = viewholder.getView(R.id.orderstat) as TextView
            val imageView = viewholder.getView(R.id.imageView) as ImageView
            custNO.text = item["经手人"]
            cust_comp.text = item["往来单位"]
            date.text = item["单据日期"]
            no.text = item["单据编号"]
            // The "金额:" prefix always shows; the amount is formatted only when showAmount,
            // otherwise "***".
            money.text = StringUtils.join(arrayOf("金额:",if (showAmount) AppUtil.formatAmount(item["含税金额"]) else "***"))
            order_type.text = item["单据类型"]
            audit_stat.text = item["审核状态"]
            // Always reset, so a reused row keeps no earlier status text or icon.
            orderstat.text = ""
            imageView.setImageResource(R.drawable.more)

        }
    }


}
