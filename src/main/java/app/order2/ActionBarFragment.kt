/*
 * Mirrors fragment properties into the host activity's title bar. Each assignment of the title,
 * the action or filter visibility, an icon or the title's clickability is handed straight to a
 * BaseFragmentActivity call. Subclasses override the empty page hooks, and Factory builds
 * instances from a bundle.
 */
package app.order2

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.ImageButton
import com.fensatra.resources.R
import com.fensatra.t1fy.activity.BaseFragmentActivity
import kotlin.properties.Delegates

/**
 * Base class for fragments whose properties are forwarded to the host activity's action bar.
 */
open class ActionBarFragment : BigDecimalFragment() {
    //封装ActionBar属性：属于Activity的

    var title: String by Delegates.observable("") { _, _, newValue ->
        (activity as BaseFragmentActivity).setTitleView(newValue)
    }

    /**
     * Each of these callbacks casts the activity, so assign the properties only while the fragment
     * is attached to a BaseFragmentActivity; the unchecked cast throws otherwise.
     */
    var showActionView: Boolean by observableNotify(Delegates, false) { _, value ->
        (activity as BaseFragmentActivity).setActionVisible(value)
    }
    var showVane: Boolean by observableNotify(Delegates, false) { _, value ->
        (activity as BaseFragmentActivity).setTitleClickable(value)
    }
    var actionResId: Int by observableNotify(Delegates, 0) { _, resId ->
        (activity as BaseFragmentActivity).setActionIcon(resId)
    }
    var showSecAction: Boolean by observableNotify(Delegates, false) { _, value ->
        (activity as BaseFragmentActivity).setFilterVisible(value)
    }
    var secActionResId: Int by observableNotify(Delegates, 0) { _, resId ->
        (activity as BaseFragmentActivity).findViewById<ImageButton>(R.id.filter).setImageResource(resId)
    }

    open fun onReset() {}

    open fun onDetachPage() {}

    open fun onAttachPage() {

    }

    companion object Factory {
        /**
         * Instantiates the class named by the bundle's className entry, with the bundle as its
         * arguments. The class must extend ActionBarFragment, or the final cast throws.
         */
        fun create(context: Context, bundle: Bundle): ActionBarFragment {
            val fragment = Fragment.instantiate(context, bundle.getString("className"), bundle)
            fragment.setArguments(bundle)
            return fragment as ActionBarFragment
        }
    }

    val isHomeAsUpEnabled: Boolean
        get() = false
}
