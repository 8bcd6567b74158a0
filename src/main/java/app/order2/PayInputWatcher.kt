/*
 * TextWatcher for the paid or prepaid amount field: when the user edits the focused field to text
 * other than fragment.paymoney, it sets "flagpay" to false in the fragment's dataBundle.
 */
package app.order2

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

 /** 已回/预收金额**/
 class PayInputWatcher(private  val view: TextView, private val fragment: BillOrderFragment)
     : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        /** 编辑中的金额被修改时清除付款标志*/
        if (!view.isFocused || (s == null) || (s.isEmpty())) {
            // Also reached for text set while the view is unfocused, and for null or empty text.
            return
        }
        // Text equal to paymoney leaves "flagpay" as it was.
        if (s.toString() != fragment.paymoney) {
            fragment.dataBundle.putBoolean("flagpay", false)
        }
    }

    override fun afterTextChanged(s: Editable?) {

    }
}
