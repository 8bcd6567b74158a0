/*
 * Property delegate: after each assignment it stores the int under "pricetracked" in the
 * fragment's dataBundle and ticks the pricetricking box only when the value is 1, unticking it for
 * any other value.
 */
package app.order2

import android.widget.CheckBox
import com.fensatra.resources.Resources2.Id
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class PriceTrackWatcher(initialValue: Int, private val fragment: BillOrderFragment) : ObservableProperty<Int>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        fragment.dataBundle.putInt("pricetracked", newValue)
        fragment.requireView().findViewById<CheckBox>(Id.pricetricking).isChecked=(newValue==1)
    }
}
