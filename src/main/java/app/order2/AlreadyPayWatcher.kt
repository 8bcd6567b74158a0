/*
 * Property delegate: after every assignment it saves the new string under "alreadypay" in the
 * fragment's dataBundle, then shows it in the alreadypayvalue TextView.
 */
package app.order2

import android.widget.TextView
import com.fensatra.resources.Resources2.Id
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AlreadyPayWatcher(initialValue: String, private val fragment: BillOrderFragment) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        fragment.dataBundle.putString("alreadypay", newValue)
        // When isshowprice is false the view shows "***", but the bundle still keeps the real
        // value.
        if (fragment.isshowprice){
            fragment.requireView().findViewById<TextView>(Id.alreadypayvalue).text=newValue
        }else{
            fragment.requireView().findViewById<TextView>(Id.alreadypayvalue).text="***"
        }
    }
}
