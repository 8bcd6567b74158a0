/*
 * Builds the search form for inspection bills and opens InspectionListFragment with its filters. A
 * search click first waits for the ordergoods permission set. Only if the 业务草稿 permission is
 * present does it copy the form fields into a bundle and show the list fragment. restoreState
 * turns the shared status spinner into an inspection status picker, and view lookups use the same
 * clearable cache as the list fragments.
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
import app.order3.DialogUtils
import app.order3.PermissionManager

class InspectionSearchFragment: BillSearchFragment() {

    override fun onClick(v: View?) {
        if(v?.id==R.id.search)
        {

            PermissionManager(context, "ordergoods").setPermissionListener(object :PermissionManager.PermissionListener{
                override fun onLoaded(permission: MutableMap<String,Boolean>) {
                    // A permission missing from the loaded map counts as denied.
                    val hasHolding=permission["业务草稿"]?:false
                    if(!hasHolding)
                    {
                        DialogUtils.showToastRes(context,R.string.author_forbidden)
                        return
                    }
                    val bundle=Bundle()
                    bundle.putString("startdate",(findCachedView(ViewIds.Id.starttime) as TextView).text.toString())
                    bundle.putString("enddate",(findCachedView(ViewIds.Id.endtime) as TextView).text.toString())
                    bundle.putString("ordertypename",arguments.getString("name"))
                    bundle.putInt("ordertypeid",orderTypeId)
                    bundle.putString("orderno",(findCachedView(ViewIds.Id.orderno) as EditText).text.toString())
                    bundle.putInt("staffid",staffId)
                    bundle.putInt("partnerid",partnerId)
                    bundle.putInt("stockid",stockId)
                    bundle.putString("additional",(findCachedView(ViewIds.Id.additions) as EditText).text.toString())
                    bundle.putString("notes",(findCachedView(ViewIds.Id.notes) as EditText).text.toString())
                    // The first spinner entry gives -1 here, which matches the -1 default that
                    // InspectionListFragment uses for a missing value.
                    bundle.putInt("inspectorState", (findCachedView(ViewIds.Id.spinner) as Spinner).selectedItemPosition-1)
                    // A bill state of 0 is sent for every inspection search.
                    bundle.putInt("billState",0)
                    bundle.putBoolean("inspector",true)
                    // The same spinner also supplies auditStatus, as its unshifted position, so
                    // the two filters always differ by one.
                    bundle.putInt("auditStatus",(findCachedView(ViewIds.Id.spinner) as Spinner).selectedItemPosition)
                    bundle.putString("title",arguments.getString("name")+"列表")

                    val fragment =InspectionListFragment()
                    fragment.arguments=bundle
                    (activity as BaseFragmentActivity).showFragment(fragment)
                }

            })

        }
        else
        {
            super.onClick(v)
        }
    }

    private var viewCache24:HashMap<Int,View?>?=null
    /**
     * Same caching rule as the list fragments: a null result is retried, and nothing is cached
     * before the layout exists.
     */
    override fun findCachedView(res:Int): View? {
        if(viewCache24==null)
            viewCache24= HashMap()
        var v=viewCache24!![res]
        if(v==null)
        {
            val root=view ?: return null
            v=root.findViewById(res)
            viewCache24!![res]=v
        }
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache24?.clear()
    }

    /**
     * Runs after the base restore so that the label and spinner choices replace whatever the base
     * set.
     */
    override fun restoreState() {
        super.restoreState()
        (findCachedView(ViewIds.Id.audit_stat) as TextView).text="验货状态"
        (findCachedView(ViewIds.Id.spinner) as Spinner).adapter=
                ArrayAdapter<String>(context,R.layout.spinneritem,R.id.textView,
                        resources.getStringArray(R.array.inspection_stat))

    }
}
