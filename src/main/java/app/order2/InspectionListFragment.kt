/*
 * Shows a paged list of inspection bills and lets the user start goods verification on a draft
 * bill. Filters arrive through the arguments bundle, and loadData sends them to dataCapture as one
 * positional array. loadData also keeps totalAmount as a running sum of each row's 金额 value.
 * Tapping a row's check icon calls verifyItem, which loads the bill's goods through OrderRowMapper
 * and hands everything to Activity_Verification through AppUtils.pendingBundle. View lookups go
 * through a per-fragment cache that onDestroyView empties, so views from a destroyed layout are
 * not reused.
 */
package app.order2

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import app.adapter.SortableListAdapter
import pricing.DataCallback
import com.fensatra.resources.R
import com.fensatra.resources.Resources2 as ViewIds
import com.fensatra.t1fy.activity.Activity_Verification
import com.fensatra.t1fy.activity.BaseApplication
import app.order3.StringUtils as AppUtils
import app.order3.DialogUtils
import app.order3.AppUtil as Misc
import app.order3.ParcelableList
import views.XListView
import java.util.Date

class InspectionListFragment :BillListFragment() {

    /**
     * Inspection filter sent with every query; it is -1 when the arguments have no such key.
     */
    private var inspectorState=0


    /**
     * Sets the fragment's own fields before the base class reads the rest of the bundle.
     */
    override fun restoreArguments(bundle: Bundle) {
        showActionView=false
        inspectorState=bundle.getInt("inspectorState",-1)
        super.restoreArguments(bundle)
    }
    override fun loadData() {
        // The arguments are positional and spread as varargs, so adding or reordering an entry
        // shifts every value after it; the search box text is read at call time.
        dataCapture.queryMapped(buildDataResponseListener({ l, _ ->
            if (!AppUtils.isEmpty(l)) {
                // Each non-empty response adds its rows' amounts to the running total: a total of
                // 100 with rows of 20 and 30 becomes 150.
                totalAmount = l.fold(totalAmount) { acc, i -> add2(acc, Misc.parse(i["金额"])) }
                // In paging mode the rows are appended and pageNo advances only after a non-empty
                // response, so an empty page is asked for again next time.
                if (!adapter.isUnique) {
                    pageNo = pageNo + 1
                    adapter.addAll(l)
                } else {
                    // the total over the replaced rows is subtracted from the running total
                    totalAmount = adapter.prependUnique(l).fold(totalAmount) { acc, i -> subtract2(acc, Misc.parse(i["金额"])) }
                    (findCachedView(ViewIds.Id.containlist) as XListView).setRefreshTime(Date())
                }
                // The selection is reset after every non-empty load, in either mode.
                selected = 0
            }
        }), pageFilter,
            *arrayOf<Any>(102, pageSize, pageNo, startDate, endDate, orderTypeId, orderNo, staffId, partnerId,
                stockId, auditStatus, billState, notes, additional, inspectorState,
                (findCachedView(ViewIds.Id.search_text) as AutoCompleteTextView).text.toString(),
                BaseApplication.getLoginUserId()
            ))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Only bills whose state text contains 草稿 may be verified; a missing state becomes an empty
     * string and is rejected with the toast.
     */
    fun verifyItem(position:Int)
    {
        val item=adapter.getItem(position) as Map<String,String>?
        item ?:return
        val state=item["单据状态"] ?:""
        if(!state.contains("草稿"))
        {
            DialogUtils.showToast(context,"已过帐单据不能再验货")
            return
        }
        val callback=object :DataCallback{
            override fun onRequestError(failedMessage: String, e: Exception?) {
                e?.printStackTrace()
                DialogUtils.showToast(context,failedMessage)
            }

            override fun onDataLoaded(list: List<Map<String, String>>, vararg keyword: String, empty: Boolean) {
                // A false `empty` opens verification. A true one shows the empty goods list
                // message.
                if(!empty) {
                    val bundle = Bundle()
                    val intent = Intent(context, Activity_Verification::class.java)
                    bundle.putString("ordertypename", item["单据类型"])
                    bundle.putInt("ordertypeid", orderTypeId)
                    // Every field of the row is copied under its own key after the two type
                    // entries, so a row key with the same name would overwrite them.
                    item.keys.forEach { k ->
                        bundle.putString(k, item[k])
                    }
                    bundle.putParcelable("orders", ParcelableList(list))
                    // The intent carries no extras, so Activity_Verification must read the data
                    // from AppUtils.pendingBundle.
                    AppUtils.pendingBundle = bundle
                    startActivity(intent)
                }
                else
                {
                    DialogUtils.showToast(context,"商品列表为空！")
                }
            }

        }

        // Loads the bill's goods, with OrderRowMapper filling in the display fields before the
        // callback runs; the bill ID comes from the row's 单据ID.
        dataCapture.queryMapped(callback,OrderRowMapper, *arrayOf<Any>(58,orderTypeId,0,
                Misc.toInt(item["单据ID"]),BaseApplication.getLoginUserId()
        ))
    }

    /**
     * Lazily created map of view ID to view. A null lookup result is stored, but a null entry is
     * treated as a miss, so the lookup is tried again next time.
     */
    private var viewCache23:HashMap<Int,View?>?=null
    override fun findCachedView(res:Int): View? {
        if(viewCache23==null)
            viewCache23= HashMap()
        var v=viewCache23!![res]
        if(v==null)
        {
            // Before the layout exists this returns null and caches nothing.
            val root=view ?: return null
            v=root.findViewById(res)
            viewCache23!![res]=v
        }
        return v
    }
    override fun clearViewCache() {
        viewCache23?.clear()
    }

    /**
     * Each row's icon becomes the check icon, and its click verifies the position captured when
     * the row was bound.
     */
    override fun bindCheck(holder: SortableListAdapter<Map<String, String>>.ViewHolder, position: Int) {
        holder.findView<ImageView>(R.id.imageView).let {
            it.setImageResource(R.drawable.ic_checkicon)
            it.setOnClickListener {
                verifyItem(position)
            }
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

        custNO.text = item["经手人"]
        custComp.text = item["往来单位名称"]
        date.text = item["单据日期"]
        no.text = item["单据编号"]

        // When amounts are hidden, the label still appears, followed by ***.
        money.text= AppUtils.concat("金额:",
                if (isShowAmount) Misc.formatString(item["金额"])
                else "***")
        orderType.text = item["单据类型"]
        auditStat.text = item["审核状态"]
        // Codes 1 and 3 both read as passed and 2 as failed; any other value, including a missing
        // one, reads as not inspected.
        orderStat.text = when (Misc.toInt(item["验货状态"])) {
            1->"验货通过"
            2->"验货未通过"
            3->"验货通过"
            else->"未验货"
        }

    }


}
