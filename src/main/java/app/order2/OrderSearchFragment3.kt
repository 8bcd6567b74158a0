/*
 * Builds the search form for collection records and opens OrderListFragment2 with the chosen
 * filters. onViewCreated hides the unit name and additions rows and relabels the status spinner,
 * which then lists the inventory status choices. A search click copies each field into a bundle;
 * any other click goes to the base form.
 */
package app.order2

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.fensatra.resources.R
import com.fensatra.resources.Resources2 as ViewIds
import com.fensatra.t1fy.activity.BaseFragmentActivity

class OrderSearchFragment3 :BillSearchFragment() {

    /**
     * Lookup cache that onDestroyView clears, so views from an old layout are not returned.
     */
    private var viewCache26:HashMap<Int,View?>?=null
    override fun onClick(v: View?) {
        if(v?.id==R.id.search) {
            val bundle = Bundle()
            bundle.putString("startdate",(findCachedView(ViewIds.Id.starttime) as TextView).text.toString())
            bundle.putString("enddate",(findCachedView(ViewIds.Id.endtime) as TextView).text.toString())
            // The first spinner entry gives -1, and each later entry gives its position minus one.
            bundle.putInt("billState",(findCachedView(ViewIds.Id.spinner) as Spinner).selectedItemPosition-1)
            bundle.putString("ordertypename",arguments.getString("name"))
            bundle.putInt("ordertypeid",orderTypeId)
            bundle.putString("orderno",(findCachedView(ViewIds.Id.orderno) as EditText).text.toString())
            bundle.putInt("staffid",staffId)
            bundle.putInt("partnerid",partnerId)
            bundle.putInt("stockid",stockId)
            // The additions field is still read even though onViewCreated hides its row, so it
            // sends whatever text the field holds.
            bundle.putString("additional",(findCachedView(ViewIds.Id.additions) as EditText).text.toString())
            bundle.putString("notes",(findCachedView(ViewIds.Id.notes) as EditText).text.toString())
            bundle.putString("title",arguments.getString("name")+"列表")

            val fragment = OrderListFragment2()
            fragment.arguments = bundle
            (activity as BaseFragmentActivity).showFragment(fragment)

        }
        else
        {
            super.onClick(v)
        }
    }

    /**
     * A null entry counts as a miss and is looked up again; nothing is cached before the layout
     * exists.
     */
    override fun findCachedView(res:Int): View? {
        if(viewCache26==null)
            viewCache26= HashMap()
        var v=viewCache26!![res]
        if(v==null)
        {
            val root=view ?: return null
            v=root.findViewById(res)
            viewCache26!![res]=v
        }
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache26?.clear()
    }

    /**
     * This runs after the base view setup, so hiding the unit name and additions rows and
     * replacing the spinner choices override the base form.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ((findCachedView(ViewIds.Id.unitname) as TextView).parent as View).visibility=View.GONE
        ((findCachedView(ViewIds.Id.additions) as EditText).parent as View).visibility=View.GONE

        val adapter =ArrayAdapter<String>(context,R.layout.spinneritem,R.id.textView ,resources.getStringArray(R.array.inventory_status))

        (findCachedView(ViewIds.Id.audit_stat) as TextView).text="引用状态"
        (findCachedView(ViewIds.Id.spinner) as Spinner).adapter=adapter

    }
}
