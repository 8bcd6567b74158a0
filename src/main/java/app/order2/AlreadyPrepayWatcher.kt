/*
 * Property delegate: after every assignment it saves the new string under "alreadyprepay" in the
 * fragment's dataBundle, then shows it in the alreadyprepayvalue TextView.
 */
package app.order2

import android.widget.TextView
import com.fensatra.resources.Resources2.Id
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AlreadyPrepayWatcher(initialValue: String, private val fragment: BillOrderFragment) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        fragment.dataBundle.putString("alreadyprepay", newValue)
        // When isshowprice is false the view shows "***", but the bundle still keeps the real
        // value.
        if (fragment.isshowprice){
            fragment.requireView().findViewById<TextView>(Id.alreadyprepayvalue).text=newValue
        }else{
            fragment.requireView().findViewById<TextView>(Id.alreadyprepayvalue).text="***"
        }
    }
}
