/*
 * Property delegate for the pay amount: after each assignment it checks the new string, stores the
 * result in the fragment's dataBundle as "paymoney" and updates the pay_money EditText. A zero
 * value, one with too many decimal places, or one over the AppUtil.exceedsLimit check becomes an
 * empty string, which is saved as "0".
 */
package app.order2

import android.widget.EditText
import app.order3.AppUtil
import app.order3.DialogUtils
import app.order3.StringUtils
import com.fensatra.resources.Resources2.Id
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class PayMoneyWatcher(initialValue: String, private val fragment: BillOrderFragment) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        /**金额为零或超出限制时清空*/
        var fvalue=""
        if (AppUtil.toBigDecimal(newValue).toDouble()!= 0.0) {
            fvalue=AppUtil.formatAmount(newValue)
        }
         // Too many decimals shows a toast and skips the limit check; fvalue is cleared.
         if (AppUtil.toBigDecimal(newValue).scale()>StringUtils.AMOUNT_SCALE){
            DialogUtils.showToast(fragment.requireContext(),"超过金额位数限制")
            fvalue=""
        }else if(AppUtil.exceedsLimit(newValue, fragment.requireContext(),true)){
             fvalue=""
         }
        fragment.dataBundle.putString("paymoney", fvalue.ifEmpty { "0" })
        if (fragment.isshowprice) {
            fragment.requireView().findViewById<EditText>(Id.pay_money).setText(fvalue)
        } else {
            // With prices hidden, an empty result leaves the field's current text unchanged
            // instead of clearing it.
            if (!StringUtils.isEmpty(fvalue)) {
                fragment.requireView().findViewById<EditText>(Id.pay_money).setText("***")
            }
        }
        }
    }
