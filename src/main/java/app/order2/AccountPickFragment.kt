/*
 * Lets accounts picked in the AccountChoose activity be entered as order rows. The multi and
 * single add buttons start that activity with request code 2 or 0. onActivityResult maps the
 * returned account fields onto goods-row keys and inserts the rows at the top of goodsAdapter.
 * showTotals renders the money total and the row count. initViewsByOrderType strips inherited
 * action views and relabels the header.
 */
package app.order2

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.order.DecimalsKt
import app.order3.AppUtil
import app.order3.ParcelableList
import com.fensatra.resources.Resources2
import com.fensatra.t1fy.activity.AccountChoose
import com.fensatra.t1fy.activity.BaseActivity
import java.math.BigDecimal

class AccountPickFragment : OrderGoodsFragment() {
    override fun onClick(v: View) {
        (activity as BaseActivity).clearInputFocus()
        // Input focus is cleared before any branch runs; other ids fall through to the inherited
        // handler.
        when (v.id) {
           Resources2.Id.multadd -> {
               val intent = Intent(activity, AccountChoose::class.java)
               intent.putExtra("ordertypeid", getOrderType())
               intent.putExtra("partnerid", getDataBundle().getInt("partnerid"))
               intent.putExtra("multi", true)
               intent.putExtra("payorin", 0)
               // onActivityResult uses request code 2, sent with the multi flag, to read a list
               // under "accounts" instead of single extras.
               startActivityForResult(intent, 2)
            }
            Resources2.Id.singleadd -> {
                val intent = Intent(activity, AccountChoose::class.java)
                intent.putExtra("ordertypeid", getOrderType())
                intent.putExtra("partnerid", getDataBundle().getInt("partnerid"))
                intent.putExtra("payorin", 0)
                startActivityForResult(intent, 0)
            }
            else -> super.onClick(v)
        }
    }

    override fun showTotals(map: MutableMap<String, BigDecimal>) {
        totals = map
        // The shown total is totals["totalmoney"] plus preferential2 as converted by
        // DecimalsKt.toDecimal, so 100 and 5 give 105 before formatting; when amounts are hidden,
        // a masked label is shown instead.
        requireView().findViewById<TextView>(Resources2.Id.total).text = if (isAmountVisible()) {
            "金额合计:" + AppUtil.formatAmount(totals["totalmoney"]?.add(DecimalsKt.toDecimal(preferential2)))
        } else {
            "金额合计:***"
        }
        val countNum = requireView()
            .findViewById<TextView>(Resources2.Id.countNum)
        // If the map has no "goodscount" entry, string concatenation appends the text null.
        countNum.text = "条目数量:" + map["goodscount"]
    }
    override fun openGoodsEdit(index : Int) {

    }
    override fun searchGoods(keyword : String) {

    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode : Int, resultCode : Int, intent : Intent?) {
        // Without extras the method returns before the super call.
        if (intent == null || intent.extras == null) {
            return
        }
        // Only result code 75 is handled here; other codes go straight to the super call.
        if (resultCode == 75) {
            val data = intent.extras
            // request code 2 is the multi-select pick, anything else a single account
            if (requestCode == 2) {
                val goodsList = data?.getParcelable<ParcelableList<MutableMap<String, String>>>("accounts")
                if (goodsList?.items != null) {
                    for (i in 0..<(goodsList.items?.size ?: 0)) {
                        val temp = goodsList.items?.get(i)
                        // Each account is rewritten into goods-row keys with quantity fixed at 1;
                        // cost unit price and cost amount both take the same "金额" value.
                        temp?.set("数量", "1")
                        temp?.set("商品ID", temp["账户ID"] ?: "0")
                        temp?.set("商品编码", temp["账户编码"] ?: "")
                        temp?.set("成本单价", temp["金额"] ?: "")
                        temp?.set("成本金额", temp["金额"] ?: "")
                        temp?.set("名称", temp["账户名称"] ?: "")
                        if (temp != null) {
                            // Every row is inserted at index 0, which reverses the picked order:
                            // picking A, B, C leaves C, B, A at the top.
                            goodsAdapter.insertItem(temp, 0)
                        }

                    }
                }
                updateTotals()
            } else {
                val hashMap = HashMap<String, String>()
                hashMap["商品ID"] = data?.getString("账户ID", "0") ?: "0"
                hashMap["商品编码"] = data?.getString("账户编码", "") ?: ""
                hashMap["成本单价"] = data?.getString("金额", "") ?: ""
                hashMap["成本金额"] = data?.getString("金额", "") ?: ""
                hashMap["名称"] = data?.getString("账户名称", "") ?: ""
                hashMap["数量"] = "1"
                val position = goodsAdapter.insertItem(hashMap, 0)
                // A result of -1 from insertItem shows the first row instead.
                goodsAdapter.scrollAndShake(if (position == -1) 0 else position)
            }
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun initViewsByOrderType() {

        // Each removeViewAt(0) shifts the remaining children down, so three calls drop the first
        // three children; a second run would remove three more.
        requireView().findViewById<LinearLayout>(Resources2.Id.actionLayout).removeViewAt(0)
        requireView().findViewById<LinearLayout>(Resources2.Id.actionLayout).removeViewAt(0)
        requireView().findViewById<LinearLayout>(Resources2.Id.actionLayout).removeViewAt(0)
        (requireView().findViewById<TextView>(Resources2.Id.textView21) ).text = "科目选择"
        // Removes the second child of exlayout, so it relies on that layout's child order.
        requireView().findViewById<LinearLayout>(Resources2.Id.exlayout).removeViewAt(1)

    }

}
