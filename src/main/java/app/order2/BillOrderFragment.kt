/*
 * Keeps the header of an order entry form (partner, stores, staff, department, dates, number,
 * payment account, auditor, member card and points) as delegated properties. Their observers copy
 * each value into dataBundle and onto the matching view. dataBundle is the store for the whole
 * form: updateOrderView reads every field back from it, so switching or restoring the bundle
 * replays all observers. onViewCreated fills the form from the arguments, then starts chained
 * permission and config loads whose callbacks merge into permissions and apply defaults, and sets
 * initialized last. Pickers opened from onClick answer through onActivityResult, and newInstance
 * picks a subclass for each order type.
 */
package app.order2

import app.adapter.SortableListAdapter as BaseSpinnerAdapter
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.TextView
import com.fensatra.resources.R
import com.fensatra.t1fy.activity.AccountChoose
import com.fensatra.t1fy.activity.BaseApplication
import com.fensatra.t1fy.activity.BaseOrderAdd
import com.fensatra.t1fy.activity.Customer_Manage
import com.fensatra.t1fy.activity.DeliveryAddChoose
import com.fensatra.t1fy.activity.EDchoiceActivility
import com.fensatra.t1fy.activity.MemberShipCheck
import kotlinx.android.synthetic.main.orderaddmain.*
import pricing.DataCallback
import app.order3.CommonData
import app.order3.DialogUtils
import app.order3.AppUtil as Misc
import app.order3.ParcelableList
import app.order3.ParcelableMap
import app.order3.PermissionManager
import app.order3.PrefsUtil as PreferenceUtils
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.properties.Delegates

/**
 * Base fragment for every order type, with open hooks that subclasses override. The host activity
 * must be a BaseOrderAdd, because the code casts activity to it to reprice pages, reset prices,
 * register the fragment and print.
 */
@Suppress("DEPRECATION", "UNCHECKED_CAST")
open class BillOrderFragment : BigDecimalFragment() ,View.OnClickListener, View.OnFocusChangeListener{
    /**
     * Order type code. newInstance sets it, and initOrderInfo overwrites it from the bundle's
     * ordertypeid. Branches test it in many places: 1 and 4 for member-card rules, 0 and 5 for
     * amounts that need the cost permission, and 14 for the page that store repricing uses.
     */
    protected var orderType = 0
    /**
     * Set by the goods permission load. It gates price column 12 and, for types 0 and 5, whether
     * amounts are shown.
     */
    protected var costVisible = false
    /**
     * Inflated once and reused when the view is recreated. onDestroyView detaches it from its old
     * container so that onCreateView can hand it out again.
     */
    private var rootView:View? = null
    private var datePickerShowing = false
    /**
     * False until onViewCreated finishes, and cleared again while loadBundleData fills the form.
     * The partnerid, pricerate and storeid listeners reprice pages only while it is true, and the
     * orderdate observer requests a new number when it is true.
     */
    protected var initialized = false
        private set
    /**
     * Set only when the document date is picked in the dialog. The bundle and views use the
     * orderdate string instead.
     */
    var orderDate : Date = Date()
    /**
     * Replacing the bundle rereads orderid and orderType. Once the fragment is attached, it also
     * replays every property from the new bundle through updateOrderView, so each observer
     * rewrites its key and redraws its view.
     */
    var dataBundle: Bundle = Bundle()
        set(value) {
            field = value
            initOrderInfo()
            if (isAdded) {
                updateOrderView()
            }
        }

    /**
     * Read once from the app preferences, with an empty default. It is sent as the last argument
     * of the number request in requestOrderNo.
     */
    val prefixCode: String by lazy {
        PreferenceUtils.getString(PreferenceUtils.getAppPrefs(context), "prefixCode", "")
    }

    /**
     * A positive id marks the bundle as an edit. A later zero or negative value leaves an existing
     * isedit flag unchanged.
     */
    var orderid: Int by observableNotify(Delegates, 0) { _, n ->
        dataBundle.putInt("orderid", n)
        if (n > 0) {
            dataBundle.putBoolean("isedit", true)
        }
    }

    /**
     * Merged from several PermissionManager callbacks with map plus, so a later load overwrites
     * same-named keys from an earlier one. Every lookup in this class treats a missing key as
     * false.
     */
    var permissions: Map<String, Boolean> = emptyMap()

    /**
     * Both the bundle and the number field get the trimmed text, so " A01 " is stored and shown as
     * "A01".
     */
    protected var orderno: String by observableNotify(Delegates, "") { _, n ->
        dataBundle.putString("orderno", n.trim())
        docno.setText(n.trim())
    }

    protected var partnerid: Int by observableNotify(Delegates, 0) { o, n ->
        dataBundle.putInt("partnerid", n)
        // Pages are repriced only after set-up, so restoring or filling a form does not reprice
        // them. Prepayment is refetched only when the id actually changes.
        if (initialized && n > 0) {
            (activity as BaseOrderAdd).checkItems(-1)
            if (o != n) {
                updatePrePay()
            }
        }
    }

    protected var settleid: Int by observableNotify(Delegates, 0) { _, n ->
        dataBundle.putInt("settleid", n)
    }

    /**
     * Only stored here. Repricing on a store change is attached separately, as a change listener
     * in bindStoreSelection.
     */
    protected var storeid: Int by observableNotify(Delegates, 0) { _, n ->
        dataBundle.putInt("storeid", n)
    }

    /**
     * Each text property below writes its raw value to the bundle but shows the fixed placeholder
     * when that value is empty. An empty bundle value therefore never turns into the placeholder
     * text. This property and partner use the variant with an extra check lambda, which here
     * always returns true.
     */
    protected var settle: String by observableWithBefore(Delegates, "", { docsettle.text.toString() }, { _, _ -> true }, { _, n ->
        dataBundle.putString("settle", n)
        docsettle.text = if (TextUtils.isEmpty(n)) "\u8bf7\u9009\u62e9" else n
    })

    protected var stock: String by observable(Delegates, "", { comestocktext.text.toString() }) { _, n ->
        dataBundle.putString("stock", n)
        comestocktext.text = if (TextUtils.isEmpty(n)) "\u8bf7\u9009\u62e9" else n
    }

    protected var partner: String by observableWithBefore(Delegates, "", { partnername.text.toString() }, { _, _ -> true }, { _, n ->
        dataBundle.putString("partner", n)
        partnername.text = if (TextUtils.isEmpty(n)) "\u8bf7\u9009\u62e9" else n
    })

    protected var outstock: String by observable(Delegates, "", { outstocktext.text.toString() }) { _, n ->
        dataBundle.putString("outstock", n)
        outstocktext.text = if (TextUtils.isEmpty(n)) "\u8bf7\u9009\u62e9" else n
    }

    protected var staff: String by observable(Delegates, "", { staffnaeme.text.toString() }) { _, n ->
        dataBundle.putString("staff", n)
        staffnaeme.text = if (TextUtils.isEmpty(n)) "\u8bf7\u9009\u62e9" else n
    }

    protected var depart: String by observable(Delegates, "", { departname.text.toString() }) { _, n ->
        dataBundle.putString("depart", n)
        departname.text = if (TextUtils.isEmpty(n)) "\u8bf7\u9009\u62e9" else n
    }

    protected var account: String by observable(Delegates, "", { pay_account.text.toString() }) { _, n ->
        dataBundle.putString("account", n)
        pay_account.text = if (TextUtils.isEmpty(n)) "\u8bf7\u9009\u62e9" else n
    }

    /**
     * Unlike the other name fields, an empty auditor shows empty text rather than the placeholder.
     */
    protected var audit: String by observable(Delegates, "", { auditname.text.toString() }) { _, n ->
        dataBundle.putString("audit", n)
        auditname.text = if (TextUtils.isEmpty(n)) "" else n
    }

    protected var outstockid: Int by observableNotify(Delegates, 0) { _, n ->
        dataBundle.putInt("outstockid", n)
        if (n != 0 && !initialized) {
        }
    }

    protected var pricerate: Int by observableNotify(Delegates, 0) { _, n ->
        dataBundle.putInt("pricerate", n)
        // Changing the price column reprices the pages after set-up.
        if (initialized) {
            (activity as BaseOrderAdd).checkItems(-1)
        }
    }

    protected var staffid: Int by observableNotify(Delegates, 0) { _, n ->
        dataBundle.putInt("staffid", n)
    }

    protected var departid: Int by observableNotify(Delegates, 0) { _, n ->
        dataBundle.putInt("departid", n)
    }

    /**
     * Both balances are delegated to watcher classes that receive this fragment. They are
     * reassigned from picker results, customer data, the prepayment query and the saved order.
     */
    protected var alreadypay: String by AlreadyPayWatcher("", this)

    protected var alreadyprepay: String by AlreadyPrepayWatcher("", this)

    /**
     * The default is the epoch string until initOrderData or the bundle supplies a real date.
     * After storing and showing the date, the observer realigns the arrival date. If a payment
     * term is recorded, setPayOrRecDate recomputes the arrival. If a monthly settlement day is
     * recorded, the arrival is only cleared, not recomputed. Otherwise an arrival earlier than the
     * new date is moved up to it.
     */
    protected var orderdate: String by observableNotify(Delegates, "1970-01-01") { _, n ->
        dataBundle.putString("orderdate", n)
        docdate.text = n
        try {
            if (dataBundle.containsKey("\u5e94\u6536\u5e94\u4ed8\u7ed3\u8d26\u671f")) {
                setPayOrRecDate(dataBundle.getString("\u5e94\u6536\u5e94\u4ed8\u7ed3\u8d26\u671f", ""))
            } else if (dataBundle.containsKey("\u6bcf\u6708\u7ed3\u8d26\u65e5")) {
                arrivedate = ""
            } else {
                val format = CommonData.DATE_FORMAT
                // Example: moving the order date to the 12th while the arrival is the 10th shows a
                // toast and sets the arrival to the 12th. An empty arrivedate fails to parse, so
                // the ParseException is swallowed and nothing moves.
                if (format.parse(n).after(format.parse(arrivedate))) {
                    DialogUtils.showToast(activity,
                            "\u5355\u636e\u65e5\u671f\u5927\u4e8e${instorename.text},\u5df2\u540c\u6b65\u8c03\u6574${instorename.text}")
                    arrivedate = n
                    arrival.text = n
                }
            }
        } catch (e: ParseException) {
        }
        // A number is requested on every date change after set-up. During set-up it is requested
        // only for forms without a copied orders parcel, so an edited or copied order keeps its
        // number while it is being filled.
        if (initialized || !dataBundle.containsKey("orders")) {
            requestOrderNo()
        }
    }

    /**
     * Clamps the value to the date shown in docdate: picking the 8th while docdate shows the 10th
     * stores and shows the 10th. An empty or unparsable value skips the check and is stored as
     * given. Because the check reads docdate's text, orderdate has to be assigned first, which is
     * the order updateOrderView uses.
     */
    protected var arrivedate: String by observableNotify(Delegates, "") { _, n ->
        var date = n
        try {
            val format = CommonData.DATE_FORMAT
            // the arrival date may not be earlier than the order date
            if (format.parse(docdate.text.toString()).after(format.parse(n))) {
                DialogUtils.showToast(activity, instorename.text.toString() + "\u4e0d\u80fd\u5c0f\u4e8e\u5355\u636e\u65e5\u671f")
                date = docdate.text.toString()
            }
        } catch (e: ParseException) {
        }
        dataBundle.putString("arrivedate", date)
        arrival.text = date
    }

    /**
     * The value -99999 disables the pay amount and account fields. Any other value leaves their
     * enabled state as it was.
     */
    protected var accountid: Int by observableNotify(Delegates, 0) { _, n ->
        if (n == -99999) {
            pay_money.isEnabled = false
            pay_account.isEnabled = false
        }
        dataBundle.putInt("accountid", n)
    }

    var notes: String by observableNotify(Delegates, "") { _, n ->
        dataBundle.putString("notes", n)
        note.setText(n)
    }

    protected var additional: String by observableNotify(Delegates, "") { _, n ->
        dataBundle.putString("additional", n)
        doc_additional.setText(n)
    }

    var paymoney: String by PayMoneyWatcher("", this)

    /**
     * Uses the standard observable, so every assignment, even of an unchanged value, rewrites the
     * bundle and the checkbox. 1 means checked; anything else means unchecked.
     */
    protected var pricetracked: Int by Delegates.observable(1) { _, _, n ->
        dataBundle.putInt("pricetracked", n)
        pricetricking.isChecked = n == 1
    }

    /**
     * Points typed by the user. The first lambda returns true only when both card ratio fields and
     * the input are nonzero. It always clears the points text, and for a zero or empty input it
     * also clears both bundle values and the money text. The second lambda then caps, rounds and
     * converts the points into money.
     */
    protected var pointvalue: String? by observableWithBefore<String?>(Delegates, "", { dataBundle.getString("pointvalue", "") }, { _, n ->
        val ratioValid = Misc.parse(vipCard["\u62b5\u73b0\u79ef\u5206"]).toDouble() != 0.0
                && Misc.parse(vipCard["\u62b5\u73b0\u91d1\u989d"]).toDouble() != 0.0
        if (Misc.parse(n).toDouble() > 0 && !ratioValid) {
            DialogUtils.showToast(activity, "\u79ef\u5206\u5151\u6362\u6bd4\u4f8b\u9519\u8bef")
        }
        pointsvalue.setText("")
        val hasValue = Misc.parse(n).toDouble() != 0.0
        if (!hasValue) {
            dataBundle.putString("pointvalue", "")
            dataBundle.putString("pointmoney", "")
            pointsmoney.setText("")
        }
        ratioValid && hasValue
    }, { _, n ->
        val input = Misc.parse(n)
        var points = Misc.parse(vipCard["\u6709\u6548\u79ef\u5206"])
        val exceeded: Boolean
        // For type 1 the input is limited to the card's available points. If the input is larger,
        // points keeps the card value: typing 500 with 300 available stores 300.
        if (orderType == 1 && input > points) {
            DialogUtils.showToast(activity, "\u8f93\u5165\u79ef\u5206\u5927\u4e8e\u53ef\u7528\u6709\u6548\u79ef\u5206")
            exceeded = true
        } else {
            points = input
            exceeded = false
        }
        // points must be a whole multiple of the redemption unit
        if (Misc.isTrue(vipCard["\u6574\u500d\u79ef\u5206\u62b5\u73b0"])) {
            if (Misc.parse(points) % Misc.parse(vipCard["\u62b5\u73b0\u79ef\u5206"]) != BigDecimal.ZERO) {
                // When the input was already capped, the rounding toast is skipped, so the user
                // sees only one toast.
                if (!exceeded) {
                    DialogUtils.showToast(activity, "\u8f93\u5165\u79ef\u5206\u5fc5\u987b\u4e3a\u6574\u6570\u500d\u79ef\u5206")
                }
                // Example with a unit of 100: 250 points gives a quotient of 2 (rounded down),
                // which is passed together with 100 to multiply2.
                points = multiply2(Misc.parse(points).divide(Misc.parse(vipCard["\u62b5\u73b0\u79ef\u5206"]), 0, RoundingMode.DOWN),
                        Misc.parse(vipCard["\u62b5\u73b0\u79ef\u5206"]))
            }
        }
        dataBundle.putString("pointvalue", Misc.formatString(points))
        // Money = points × money field ÷ points field, at AMOUNT_SCALE with rounding mode 4
        // (HALF_UP). For example, 200 points at 100 points per 1 gives 2.
        dataBundle.putString("pointmoney", Misc.formatString(points.multiply(Misc.parse(vipCard["\u62b5\u73b0\u91d1\u989d"]))
                .divide(Misc.parse(vipCard["\u62b5\u73b0\u79ef\u5206"]), CommonData.AMOUNT_SCALE, 4)))
        pointsmoney.setText(dataBundle.getString("pointmoney", ""))
        pointsvalue.setText(Misc.formatString(points))
    })

    /**
     * Money typed for points. It mirrors pointvalue, but first converts the money to points at
     * AMOUNT_SCALE with rounding mode 4 (HALF_UP). With 100 points per 1 money, an input of 2.5
     * gives 250 points.
     */
    protected var pointmoney: String? by observableWithBefore<String?>(Delegates, "", { dataBundle.getString("pointmoney", "") }, { _, n ->
        val ratioValid = Misc.parse(vipCard["\u62b5\u73b0\u79ef\u5206"]).toDouble() != 0.0
                && Misc.parse(vipCard["\u62b5\u73b0\u91d1\u989d"]).toDouble() != 0.0
        if (Misc.parse(n).toDouble() > 0 && !ratioValid) {
            DialogUtils.showToast(activity, "\u79ef\u5206\u5151\u6362\u6bd4\u4f8b\u9519\u8bef")
        }
        pointsmoney.setText("")
        val hasValue = Misc.parse(n).toDouble() != 0.0
        if (!hasValue) {
            dataBundle.putString("pointvalue", "")
            dataBundle.putString("pointmoney", "")
            pointsvalue.setText("")
        }
        ratioValid && hasValue
    }, { _, n ->
        var money = n
        val converted = Misc.parse(n).multiply(Misc.parse(vipCard["\u62b5\u73b0\u79ef\u5206"]))
                .divide(Misc.parse(vipCard["\u62b5\u73b0\u91d1\u989d"]), CommonData.AMOUNT_SCALE, 4)
        var points = Misc.parse(vipCard["\u6709\u6548\u79ef\u5206"])
        val exceeded: Boolean
        // On type 1, if the converted points exceed the available points, a nonpositive balance
        // becomes 0 and the money is recomputed from the capped points. With 300 points available
        // at the ratio above, the money becomes 3.
        if (orderType == 1 && converted > points) {
            DialogUtils.showToast(activity, "\u8f6c\u6362\u540e\u79ef\u5206\u5927\u4e8e\u53ef\u7528\u6709\u6548\u79ef\u5206")
            if (points <= BigDecimal.ZERO) {
                points = BigDecimal.ZERO
            }
            money = Misc.formatString(Misc.parse(points).multiply(Misc.parse(vipCard["\u62b5\u73b0\u91d1\u989d"]))
                    .divide(Misc.parse(vipCard["\u62b5\u73b0\u79ef\u5206"]), CommonData.AMOUNT_SCALE, 4))
            exceeded = true
        } else {
            points = converted
            exceeded = false
        }
        val finalMoney: String?
        if (Misc.isTrue(vipCard["\u6574\u500d\u79ef\u5206\u62b5\u73b0"])) {
            // When whole multiples are required, 250 points drop to 200 and the money is
            // recomputed to 2. Otherwise the money keeps its value, which may already have been
            // capped.
            if ((Misc.parse(points) % Misc.parse(vipCard["\u62b5\u73b0\u79ef\u5206"])).signum() != 0) {
                if (!exceeded) {
                    DialogUtils.showToast(activity, "\u8f93\u5165\u79ef\u5206\u5fc5\u987b\u4e3a\u6574\u6570\u500d\u79ef\u5206")
                }
                points = multiply2(Misc.parse(points).divide(Misc.parse(vipCard["\u62b5\u73b0\u79ef\u5206"]), 0, RoundingMode.DOWN),
                        Misc.parse(vipCard["\u62b5\u73b0\u79ef\u5206"]))
                finalMoney = Misc.formatString(Misc.parse(points).multiply(Misc.parse(vipCard["\u62b5\u73b0\u91d1\u989d"]))
                        .divide(Misc.parse(vipCard["\u62b5\u73b0\u79ef\u5206"]), CommonData.AMOUNT_SCALE, 4))
            } else {
                finalMoney = money
            }
        } else {
            finalMoney = money
        }
        dataBundle.putString("pointmoney", finalMoney)
        dataBundle.putString("pointvalue", Misc.formatString(points))
        pointsvalue.setText(dataBundle.getString("pointvalue", ""))
        pointsmoney.setText(finalMoney)
    })

    /**
     * For type 1, when the first card amount field is positive, the input is capped at the sum of
     * that field and a second card field. For example, 50 plus 20 with an input of 100 stores 70
     * and shows a toast. For other types, a nonpositive field, or an input within the sum, the
     * formatted input is stored. The view always shows the stored value.
     */
    protected var cardpayvalue: String by observableNotify(Delegates, "") { _, n ->
        if (orderType == 1
                && Misc.parse(vipCard["\u50a8\u503c\u4f59\u989d"]).toDouble() > 0
                && Misc.parse(vipCard["\u50a8\u503c\u4f59\u989d"])
                        .add(Misc.parse(vipCard["\u9ed8\u8ba4\u900f\u652f\u989d\u5ea6"])) < Misc.parse(n)) {
            DialogUtils.showToast(activity, "\u5df2\u8d85\u51fa\u8be5\u4f1a\u5458\u5361\u5145\u503c\u53ef\u900f\u652f\u8303\u56f4\uff01")
            dataBundle.putString("cardpayvalue", Misc.formatString(Misc.parse(vipCard["\u50a8\u503c\u4f59\u989d"])
                    .add(Misc.parse(vipCard["\u9ed8\u8ba4\u900f\u652f\u989d\u5ea6"]))))
        } else {
            dataBundle.putString("cardpayvalue", Misc.formatString(n))
        }
        cardvalue.setText(dataBundle.getString("cardpayvalue", ""))
    }

    protected var auditid: Int by observableNotify(Delegates, 0) { _, n ->
        dataBundle.putInt("auditid", n)
    }

    /**
     * The check lambda takes its state from s_Syb, but forces state 4 when the card's date field
     * parses earlier than orderdate; an unparsable date keeps the s_Syb state. Every state other
     * than 1 shows a toast, except -3 and -2, which toast only on type 1. A card counts as valid
     * for state 1, or for type 4 with state -3 or -2. Invalid or empty cards reset the label, and
     * the lambda returns true in every case.
     */
    var vipCard: Map<String, String> by observableWithCheck(Delegates, emptyMap<String, String>(), { _, n ->
        var valid = n.isNotEmpty()
        if (valid) {
            var state = Misc.toInt(n["s_Syb"])
            try {
                state = if (CommonData.DATE_FORMAT.parse(n["\u6709\u6548\u65e5\u671f"])
                                .compareTo(CommonData.DATE_FORMAT.parse(orderdate)) < 0) 4 else state
            } catch (e: ParseException) {
            }
            if (state != 1) {
                when (state) {
                    -3 -> if (orderType == 1) {
                        DialogUtils.showToast(activity, "\u6b64\u4f1a\u5458\u5361\u8d85\u51fa\u91d1\u989d\u6d88\u8d39\u9650\u5236")
                    }
                    -2 -> if (orderType == 1) {
                        DialogUtils.showToast(activity, "\u6b64\u4f1a\u5458\u5361\u8d85\u51fa\u6b21\u6570\u6d88\u8d39\u9650\u5236")
                    }
                    -1 -> DialogUtils.showToast(activity, "\u6b64\u5361\u5df2\u7ecf\u4f5c\u5e9f")
                    0 -> DialogUtils.showToast(activity, "\u6b64\u4e3a\u521d\u59cb\u5316\u5361\u7247\uff0c\u672a\u80fd\u4f7f\u7528")
                    2 -> DialogUtils.showToast(activity, "\u6b64\u5361\u5df2\u7ecf\u505c\u7528")
                    3 -> DialogUtils.showToast(activity, "\u6b64\u5361\u5df2\u7ecf\u6302\u5931")
                    4 -> DialogUtils.showToast(activity, "\u6b64\u4f1a\u5458\u5361\u8fc7\u671f\uff0c\u5237\u5361\u65e0\u6548")
                    5 -> DialogUtils.showToast(activity, "\u6b64\u4f1a\u5458\u5361\u5df2\u5931\u6548")
                }
            }
            valid = state == 1 || (orderType == 4 && state in -3..-2)
        }
        if (!valid) {
            membershiptext.text = "\u8bf7\u9009\u62e9"
        }
        true
    }, { _, n ->
        if (n.isEmpty()) {
            // Shows the card number and stores it as memcardno. If no partner is chosen yet and
            // the card names one, the code fills partner and then partnerid, which reprices pages
            // after set-up. The points and stored-value layouts appear only outside demo mode and
            // when the card's matching flag is true. Their inputs then report focus loss to
            // onFocusChange.
            membershiptext.text = "\u8bf7\u9009\u62e9"
        } else {
            dataBundle.putString("memcardno", n["\u5361\u53f7"])
            membershiptext.text = n["\u5361\u53f7"]
            val cardPartnerId = Misc.toInt(n["\u5f80\u6765\u5355\u4f4dID"])
            if (partnerid <= 0 && cardPartnerId > 0) {
                partner = CommonData.nullToEmpty(n["\u5f80\u6765\u5355\u4f4d\u540d\u79f0"])
                partnerid = cardPartnerId
            }
            if (!BaseApplication.isDemo() && Misc.isTrue(n["\u79ef\u5206\u7c7b\u578b"])) {
                pointlayout.visibility = View.VISIBLE
                pointvaluelayout.visibility = View.VISIBLE
                pointsmoney.onFocusChangeListener = this
                pointsvalue.onFocusChangeListener = this
            }
            if (!BaseApplication.isDemo() && Misc.isTrue(n["\u50a8\u503c\u7c7b\u578b"])) {
                paycardlayout.visibility = View.VISIBLE
                cardvalue.onFocusChangeListener = this
            }
        }
    })

    /**
     * Sets the focusability of the four amount inputs, then replays all values from the bundle
     * through updateOrderView, which runs every observer again.
     */
    var isshowprice: Boolean by observableNotify(Delegates, true) { _, n ->
        pay_money.isFocusable = n
        pointsmoney.isFocusable = n
        pointsvalue.isFocusable = n
        cardvalue.isFocusable = n
        updateOrderView()
    }

    protected var staffTel: String by observableNotify(Delegates, "") { _, n ->
        dataBundle.putString("\u7ecf\u624b\u4eba\u624b\u673a", n)
    }

    protected var staffPhone: String by observableNotify(Delegates, "") { _, n ->
        dataBundle.putString("\u7ecf\u624b\u4eba\u7535\u8bdd", n)
    }

    protected var deliverymen: String by observable(Delegates, "", { deliveryman.text.toString() }) { _, n ->
        dataBundle.putString("deliveryman", n)
        deliveryman.setText(n)
    }

    protected var deliveryadd: String by observable(Delegates, "", { deliveryadds.text.toString() }) { _, n ->
        dataBundle.putString("deliveryadd", n)
        deliveryadds.setText(n)
    }

    /**
     * Hides the department row. When a partner is already set, for an edit or a copy, it refetches
     * the prepayment and lets that call overwrite the arrival date. The method is open for
     * subclasses.
     */
    protected open fun initDepartLayout(){
        departfather.visibility = View.GONE
        if (partnerid>0){
            updatePrePay(true)
        }
    }

    /**
     * Fills the price column spinner from the customer_price array and checks each selection
     * against permissions. A choice that is not allowed shows a toast, snaps the spinner back to 0
     * and sets pricerate to 0, which reprices pages after set-up.
     */
    protected fun initPriceLayout(){
        pricelayout.visibility = View.VISIBLE
        val spinnerAdapter = object :BaseSpinnerAdapter<String>(activity){
            override fun getLayoutResId(): Int = R.layout.spinneritem
            override fun bindView(holder: BaseSpinnerAdapter<String>.ViewHolder, position: Int) {
                holder.findView<TextView>(R.id.textView).text = getItem(position)
            }
        }

        spinnerAdapter.addAll(resources.getStringArray(R.array.customer_price).toList())
        pricerates.adapter = spinnerAdapter
        pricerates.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Position 0 is always allowed. Positions 1 to 10 check a key ending in the
                // position number; position 3, for instance, checks the key ending in 3. Position
                // 12 checks a key built from the item text and also needs costVisible. Positions
                // 11 and 13 to 15 check the item-text key, and any later position stays false.
                // Position 12 must be tested before the 11..15 range, or it would skip the cost
                // check.
                var flag = false
                if (position==0){
                    flag  = true
                }else if (position in 1..10){
                    flag  = permissions["\u5546\u54c1\u9884\u8bbe\u552e\u4ef7$position"] ?: false
                }else if (position==12){
                    flag  = (permissions["商品${spinnerAdapter.getItem(position)}"] ?: false) && costVisible
                }else if (position in 11..15){
                    flag  = permissions["商品${spinnerAdapter.getItem(position)}"] ?: false
                }
                if (!flag){
                    DialogUtils.showToast(context, "\u4f60\u6ca1\u6709\u6743\u9650\u9009\u62e9\u6b64\u4ef7\u683c")
                    pricerates.setSelection(0, true)
                    pricerate = 0
                }else{
                    pricerate = position
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * On recreation, restores permissions and vipCard from their parcel wrappers before the
     * bundle, passes itself to the host's setFragment with 0, and rereads orderid and orderType.
     * Assigning dataBundle replays the whole form once the fragment is attached.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            val permiss: Parcelable = savedInstanceState.getParcelable("permiss")
            if (permiss is ParcelableMap<*, *>) {
                permissions = permiss.map as Map<String, Boolean>
            }
            val vip: Parcelable = savedInstanceState.getParcelable("vipcard")
            if (vip is ParcelableMap<*, *>) {
                vipCard = vip.map as HashMap<String, String>
            }
            dataBundle = savedInstanceState.getBundle("bundle")
            if (activity != null) {
                (activity as BaseOrderAdd).setFragment(0, this)
            }
            initOrderInfo()
        }
    }

    /**
     * Ignores results that lack an Intent or extras. The result code selects the kind of picker,
     * and the request code selects which field it fills. Request 0 comes from the partner, store,
     * staff or card pickers; request 1 comes from the settlement, outgoing store or delivery
     * person pickers.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data==null){
            return
        }
        val dataMap = data.extras?:return
        when(resultCode){
            1->{
                when(requestCode){
                    0->{
                        // The partner is replaced only when the id differs, so picking the same
                        // partner again keeps the name and triggers no repricing. The partner's
                        // staff fills the staff fields only when its id is positive and either no
                        // staff is set or flagstaff is still true, meaning nobody has chosen staff
                        // by hand.
                        val newPartnerId = Misc.toInt(dataMap.getString("\u5f80\u6765\u5355\u4f4dID"))
                        if (partnerid!=newPartnerId){
                            partner = dataMap.getString("\u540d\u79f0","")
                            partnerid = newPartnerId
                        }
                        val newStaffId = Misc.toInt(dataMap.getString("\u4e1a\u52a1\u5458ID"))
                        if (newStaffId>0&&(staffid<=0||dataBundle.getBoolean("flagstaff",true))){
                            staffid = newStaffId
                            staff = dataMap.getString("\u4e1a\u52a1\u5458\u540d\u79f0","")
                            staffTel = dataMap.getString("\u4e1a\u52a1\u5458\u624b\u673a\u53f7","")
                            staffPhone = dataMap.getString("\u4e1a\u52a1\u5458\u7535\u8bdd","")
                        }
                        // The balance is one returned amount minus the other: 100 and 30 give 70.
                        alreadypay = Misc.formatString(Misc.parse(dataMap.getString("\u6b64\u524d\u5e94\u6536"))
                                .subtract(Misc.parse(dataMap.getString("\u6b64\u524d\u5e94\u4ed8"))))
                        alreadyprepay = Misc.formatString(dataMap.getString("\u6b64\u524d\u9884\u6536"))
                        dataBundle.putString("\u5f80\u6765\u5355\u4f4d\u5730\u5740", dataMap.getString("\u8054\u7cfb\u4eba\u5730\u5740",""))
                    }
                    else->{
                        // A settlement pick sets flagsettle to false and refreshes both balances
                        // from the settlement partner.
                        settle = dataMap.getString("\u540d\u79f0","")
                        dataBundle.putBoolean("flagsettle",false)
                        settleid = Misc.toInt(dataMap.getString("\u5f80\u6765\u5355\u4f4dID"))
                        alreadyprepay = Misc.formatString(Misc.parse(dataMap.getString("\u6b64\u524d\u9884\u6536")))
                        alreadypay = Misc.formatString(Misc.parse(dataMap.getString("\u6b64\u524d\u5e94\u6536"))
                                .subtract(Misc.parse(dataMap.getString("\u6b64\u524d\u5e94\u4ed8"))))
                    }
                }
            }
            62->{
                when(requestCode){
                    0->{
                        stock = dataMap.getString("\u540d\u79f0","")
                        storeid = Misc.toInt(dataMap.getString("\u4ed3\u5e93ID"))
                    }
                    else->{
                        outstock = dataMap.getString("\u540d\u79f0","")
                        outstockid = Misc.toInt(dataMap.getString("\u4ed3\u5e93ID"))
                    }
                }
            }
            63 ->{
                when(requestCode){
                    0->{
                        staff = dataMap.getString("\u804c\u5458\u4fe1\u606f","")
                        staffid = Misc.toInt(dataMap.getString("\u804c\u5458ID"))
                        staffTel = dataMap.getString("\u624b\u673a\u53f7","")
                        staffPhone = dataMap.getString("\u8054\u7cfb\u7535\u8bdd","")
                        // Choosing staff by hand sets flagstaff to false, so a later partner pick
                        // keeps it. On platform or demo builds, the staff's department fills in
                        // under the same rule, using flagdepart.
                        dataBundle.putBoolean("flagstaff",false)
                        if (BaseApplication.isPlatformOrDemo()){
                            val newDepartId = Misc.toInt(dataMap.getString("\u90e8\u95e8ID"))
                            if (newDepartId>0&&(departid<=0||dataBundle.getBoolean("flagdepart",true))){
                                depart = dataMap.getString("\u90e8\u95e8\u540d\u79f0","")
                                departid = newDepartId
                            }
                        }
                    }
                    else->{
                        deliverymen = dataMap.getString("\u804c\u5458\u4fe1\u606f","")
                    }
                }
            }
            64 ->{
                depart = dataMap.getString("\u90e8\u95e8\u540d\u79f0","")
                departid = Misc.toInt(dataMap.getString("s_ID"))
                dataBundle.putBoolean("flagdepart",false)
            }
            75 ->{
                accountid  = Misc.toInt(dataMap.getString("\u8d26\u6237ID"))
                account = dataMap.getString("\u8d26\u6237\u540d\u79f0", "")
                dataBundle.putBoolean("flagaccount", false)
            }
            98 ->{
                auditid = Misc.toInt(dataMap.getString("\u804c\u5458ID"))
                audit = dataMap.getString("\u804c\u5458\u540d\u79f0","")
            }
            107 ->{
                deliveryadd = dataMap.getString("\u5730\u5740","")
                if (BaseApplication.isPlatformOrDemo()){
                    deliverymen = dataMap.getString("\u8054\u7cfb\u4eba","")
                }
            }
            300->{
                // A new card clears points, money and card pay before all pages are repriced, so
                // no amount computed for the previous card survives.
                val cardMap: Parcelable = dataMap.getParcelable("membercard")
                if (cardMap is ParcelableMap<*, *>){
                    vipCard = cardMap.map as Map<String, String>
                    pointvalue = ""
                    pointmoney = ""
                    cardpayvalue = ""
                    (activity as BaseOrderAdd).checkItems(-1)
                }
            }
        }
    }

    /**
     * Runs just before some pickers start, so subclasses can add extras to the Intent. It does
     * nothing here.
     */
    protected open fun onChildReturn(viewId: Int, it: Intent) {

    }

    /**
     * Inflates only on the first call. Later calls return the cached view with the state it
     * already had.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater?.inflate(R.layout.orderaddmain, container, false)
        }
        return rootView
    }

    /**
     * An empty bundle means first creation. The arguments become the bundle (the setter already
     * replays the views), and new, copied or customer-based data fills in. A bundle that is not
     * empty, because it was restored or set earlier, is only replayed.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindStoreSelection()
        addClickListener()
        if (dataBundle.isEmpty){
            dataBundle = arguments
            initOrderInfo()
            initOrderData()
        }else {
            updateOrderView()
        }

        initDepartLayout()
        loadOrderPermissions()
        // Set last, so the observers fired during set-up skip page repricing.
        initialized = true
    }

    /**
     * Starts two loads. The order-type config callback normalizes pricetracked and then starts
     * loadSystemConfig, which in turn starts loadMultiAudit. The goods permission callback sets
     * amount and cost visibility and whether the date and number can be edited.
     */
    protected fun loadOrderPermissions() {
        val typeManager = PermissionManager(activity, "order_type_conf")
        typeManager.setOrderTypeId(orderType)
        typeManager.setPermissionListener { item ->
            permissions = permissions + item
            // Any value other than 1 becomes 0. The reassignment also resyncs the checkbox and the
            // bundle.
            pricetracked = if (pricetracked != 1) 0 else 1
            loadSystemConfig()
        }
        PermissionManager(activity, "ordergoods").setPermissionListener {
            permissions = permissions + it
            isshowprice = it["\u67e5\u770b\u91d1\u989d\u6743\u9650"] ?: false
            costVisible = it["\u67e5\u770b\u6210\u672c\u6743\u9650"] ?: false
            // For types 5 and 0, amounts are shown only when the cost permission is granted as
            // well.
            if ((orderType == 5 || orderType == 0) && isshowprice) {
                isshowprice = costVisible
            }
            docdate.isEnabled = it["\u4fee\u6539\u767b\u5f55\u3001\u5355\u636e\u65e5\u671f"] ?: false
            docno.isEnabled = it["\u5141\u8bb8\u4fee\u6539\u5355\u636e\u7f16\u53f7"] ?: false
            updateOrderView()
        }
    }

    /**
     * Applies config defaults only for a non-null map, and runs loadMultiAudit last so that its
     * auditor setting overrides the defaults made here.
     */
    fun loadSystemConfig() {
        val configManager = PermissionManager(activity, "systemconfig")
        configManager.setOrderTypeId(orderType)
        configManager.setPermissionListener { map ->
            if (map != null) {
                permissions = permissions + map
                val mustAuditFirst = Misc.isTrue(map["\u5fc5\u987b\u5ba1\u6838\u540e\u624d\u80fd\u8fc7\u8d26"])
                if (Misc.isTrue(map["\u5f55\u5165\u5355\u636e\u65f6\u7cfb\u7edf\u9ed8\u8ba4\u5ba1\u6838\u4eba\u662f\u5236\u5355\u4eba"])) {
                    // the creator becomes the default auditor when allowed to audit
                    if (!dataBundle.getBoolean("isedit", false) && auditid <= 0
                            && (BaseApplication.isPlatformOrDemo() || (permissions["\u5ba1\u6838"] ?: false))) {
                        auditid = BaseApplication.getId()
                        audit = BaseApplication.getEmpName()
                    }
                } else if (BaseApplication.isPlatformOrDemo()) {
                    // When the creator is not the default auditor, platform or demo builds mark
                    // the order for multi-level audit with auditid -1 and the fixed name.
                    auditid = -1
                    audit = "多级审核"
                }
                // A new order without an account gets account id 6 and its fixed name when the
                // config flag is set.
                if (accountid <= 0 && orderid <= 0) {
                    if (map["\u5f55\u5165\u5355\u636e\u65f6\u9ed8\u8ba4\u5355\u636e\u6536\u4ed8\u6b3e\u8d26\u6237\u4e3a\u73b0\u91d1\u8d26\u6237"] ?: false) {
                        accountid = 6
                        account = "\u73b0\u91d1"
                    }
                }
                // When audit is required before posting and no auditor id is positive, the shown
                // auditor name is cleared.
                if (mustAuditFirst && auditid <= 0) {
                    audit = ""
                }
                // Automatic summary locks the note field and fills in the fixed text only when the
                // note is empty, so an existing summary is kept.
                if (Misc.isTrue(map["\u5f55\u5165\u5355\u636e\u65f6\u5355\u636e\u81ea\u52a8\u751f\u6210\u6458\u8981"])) {
                    note.isEnabled = false
                    if (note.length() == 0) {
                        notes = "APP\u63d0\u4ea4\u5355\u636e"
                    }
                }
                if (Misc.isTrue(map["\u64cd\u4f5c\u5458\u53ef\u4ee5\u9009\u62e9\u5ba1\u6838\u4eba"])) {
                    auditname.setOnClickListener(this)
                }
                // A positive card id in the bundle reloads the card on an edit. On a copy of type
                // 4 or 1, it reloads the card only when the config allows copying card data.
                if (Misc.toInt(dataBundle.getString("\u4f1a\u5458\u5361ID")) > 0) {
                    if (dataBundle.getBoolean("isedit", false)) {
                        loadMemberCard(dataBundle.getString("\u4f1a\u5458\u5361"))
                    } else if ((orderType == 4 || orderType == 1)
                            && dataBundle.getParcelable<Parcelable>("orders") != null
                            && Misc.isTrue(map["\u5355\u636e\u590d\u5236\u65f6\u540c\u65f6\u590d\u5236\u4f1a\u5458\u5361\u4fe1\u606f"])) {
                        loadMemberCard(dataBundle.getString("\u4f1a\u5458\u5361"))
                    }
                }
                loadMultiAudit()
            }
        }
    }

    /**
     * The key is a fixed prefix followed by orderType, so type 1 checks the prefix plus 1. When
     * the key is true, the auditor becomes -1 with the fixed name, and the field and its delete
     * button are disabled. The lambda parameter hides the property, which is why this.permissions
     * is written out.
     */
    fun loadMultiAudit() {
        val PermissionManager = PermissionManager(activity, "multi_audit")
        PermissionManager.setOrderTypeId(orderType)
        PermissionManager.setPermissionListener { permissions->
            this.permissions = this.permissions + permissions
            if (this.permissions["\u591a\u7ea7\u5ba1\u6838" + orderType] ?: false) {
                this.auditid = -1
                this.audit = "多级审核"
                auditname.isFocusable = false
                auditdel.visibility = View.GONE
                auditname.isEnabled = false
            }
        }
    }

    /**
     * Reassigns every property from the bundle so each observer redraws its view. The order
     * matters: orderdate comes before arrivedate because the arrival clamp reads docdate's text,
     * and partner comes before partnerid. Points and card pay are replayed only while a card is
     * loaded, because their checks read the card's ratio fields.
     */
    fun updateOrderView() {
        val bundle = dataBundle
        partner = bundle.getString("partner", "")
        partnerid = bundle.getInt("partnerid", 0)
        orderdate = bundle.getString("orderdate", "")
        arrivedate = bundle.getString("arrivedate", "")
        orderno = bundle.getString("orderno", "")
        outstock = bundle.getString("outstock", "")
        outstockid = bundle.getInt("outstockid", 0)
        stock = bundle.getString("stock", "")
        storeid = bundle.getInt("storeid", 0)
        staff = bundle.getString("staff", "")
        staffid = bundle.getInt("staffid", 0)
        settle = bundle.getString("settle", "")
        settleid = bundle.getInt("settleid", 0)
        alreadypay = bundle.getString("alreadypay", "")
        alreadyprepay = bundle.getString("alreadyprepay", "")
        notes = bundle.getString("notes", "")
        additional = bundle.getString("additional", "")
        account = bundle.getString("account", "")
        accountid = bundle.getInt("accountid", 0)
        audit = bundle.getString("audit", "")
        auditid = bundle.getInt("auditid", 0)
        paymoney = bundle.getString("paymoney", "")
        departid = bundle.getInt("departid", 0)
        depart = bundle.getString("depart", "")
        if (vipCard.isNotEmpty()) {
            pointvalue = bundle.getString("pointvalue", "")
            pointmoney = bundle.getString("pointmoney", "")
            cardpayvalue = bundle.getString("cardpayvalue", "")
        }
        deliverymen = bundle.getString("deliveryman", "")
        deliveryadd = bundle.getString("deliveryadd", "")
        pricetracked = bundle.getInt("pricetracked", 1)
    }

    /**
     * orderid may be stored under any type, so it is read with get and toInt. orderType keeps its
     * current value when the bundle has no ordertypeid.
     */
    protected fun initOrderInfo() {
        orderid = Misc.toInt(dataBundle.get("orderid"))
        orderType = dataBundle.getInt("ordertypeid", orderType)
    }

    protected fun addClickListener() {
        docno.setOnClickListener(this)
        reset.setOnClickListener(this)
        print.setOnClickListener(this)
        auditdel.setOnClickListener(this)
        staffnaeme.setOnClickListener(this)
        departname.setOnClickListener(this)
        partnername.setOnClickListener(this)
        comestocktext.setOnClickListener(this)
        arrival.setOnClickListener(this)
        docdate.setOnClickListener(this)
        pay_account.setOnClickListener(this)
        outstocktext.setOnClickListener(this)
        arrow_more.setOnClickListener(this)
        pricetricking.setOnClickListener(this)
        docno.onFocusChangeListener = this
        docno.textSize = 14f
        note.onFocusChangeListener = this
        doc_additional.onFocusChangeListener = this
        pay_money.onFocusChangeListener = this
        pay_money.addTextChangedListener(PayInputWatcher(pay_money, this))
        // This second watcher copies the text into the bundle only while the field has focus. Text
        // set from code on an unfocused field is therefore not copied by it.
        val payView: TextView = pay_money
        payView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (payView.hasFocus()) {
                    dataBundle.putString("paymoney", s.toString())
                }
            }
        })
    }

    /**
     * Attaches a change listener to the storeid observable. If findObservable returns null, no
     * listener is attached and store changes never reprice.
     */
    protected open fun bindStoreSelection() {
        val store = findObservable(storeid, "storeid")
        // Reprices a page only after set-up and only for a positive value. orderType 14 uses page
        // 2, all others page 1.
        store?.addChangeListener { _: Int, newDate: Int ->
            if (initialized&&newDate>0){
                val switchNo  = if (orderType==14) 2 else 1
                (activity as BaseOrderAdd).confirmPriceReset(switchNo)
                (activity as BaseOrderAdd).checkItems(switchNo)
            }
        }
    }

    /**
     * The dialog starts at today, not at the field's current date. The flag blocks a second dialog
     * while one is open, and both the set and the dismiss handlers clear it.
     */
    protected fun showDatePicker(textView: TextView) {
        val calendar = Calendar.getInstance()
        if (!datePickerShowing) {
            val dialog = DatePickerDialog(activity, object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                    datePickerShowing = false
                    // Calendar months are zero-based, the same as DatePicker's month, so the value
                    // is passed through unchanged.
                    calendar.set(Calendar.YEAR,year)
                    calendar.set(Calendar.MONTH,month)
                    calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth)

                    val sdf = CommonData.DATE_FORMAT
                    val date = calendar.time

                    // Picking the document date updates orderDate and the orderdate string, which
                    // realigns the arrival and may request a number. Picking the arrival goes
                    // through the arrivedate clamp.
                    if (textView==docdate){
                        orderDate = date
                        orderdate = sdf.format(date)
                    }else if (textView==arrival) {
                        arrivedate = sdf.format(date)

                    }
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface?) {
                    datePickerShowing = false
                }
            })
            dialog.show()
            datePickerShowing = true

        }
    }

    /**
     * Detaches the cached root view from its container so onCreateView can return it for a new
     * one. An Android view can have only one parent.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (rootView?.parent != null) {
            (rootView?.parent as ViewGroup).removeView(rootView)
        }
    }

    /**
     * Each branch matches one view id. Pickers that serve two fields share a callno but use
     * request code 0 or 1, so onActivityResult can tell which field to fill.
     */
    override fun onClick(v: View) {
        if (v.getId() == R.id.reset) {
            resetForm()
        }else if (v.getId() == R.id.del) {
            // Pages are repriced only when a card was actually removed.
            if (clearMemberCard()){
                (activity as BaseOrderAdd).checkItems(-1)
            }

        } else if (v.getId()  == R.id.print) {
            (activity as BaseOrderAdd).onButtonClick()
        } else if (v.getId() == R.id.docno) {

            // Tapping the number requests a new one only when the field is empty.
            if (TextUtils.isEmpty(docno.text.toString())) {
                requestOrderNo()
            }
        } else if (v.getId() == R.id.docdate) {
            showDatePicker(docdate)
        } else if (v.getId() == R.id.pay_account) {
            val intent = Intent(activity, AccountChoose::class.java)
            intent.putExtra("ordertypeid", orderType)
            intent.putExtra("partnerid", partnerid)
            intent.putExtra("payorin", 0)
            onChildReturn(v.getId(), intent)
            startActivityForResult(intent, 0)
        } else if (v.getId() == R.id.partnername) {
            val intent = Intent(activity, Customer_Manage::class.java)
            intent.putExtra("Custchoice", true)
            intent.putExtra("title", "往来单位列表")
            intent.putExtra("custtype", 3)
            onChildReturn(v.getId(), intent)
            intent.putExtra("includestop", 0)
            startActivityForResult(intent, 0)

        } else if (v.getId() == R.id.staffnaeme) {
            val intent = Intent(activity,
                    EDchoiceActivility::class.java)
            intent.putExtra("callno", 63)
            intent.putExtra("title", "职员选择列表")
            intent.putExtra("includestop", 0)
            startActivityForResult(intent, 0)
        } else if (v.getId() == R.id.docsettle) {
            val intent = Intent(activity, Customer_Manage::class.java)
            intent.putExtra("Custchoice", true)
            intent.putExtra("title", "结算单位列表")
            intent.putExtra("custtype", 3)
            onChildReturn(v.getId(), intent)
            intent.putExtra("includestop", 0)
            startActivityForResult(intent, 1)
        }  else if (v.getId() == R.id.comestocktext) {
            val intent = Intent(activity, EDchoiceActivility::class.java)
            intent.putExtra("callno", 62)
            intent.putExtra("title", "仓库选择列表")
            intent.putExtra("includestop", 0)
            intent.putExtra("inorout", 1)
            onChildReturn(v.getId(), intent)
            startActivityForResult(intent, 0)
        } else if (v.getId() == R.id.outstocktext) {
            val intent = Intent(activity,
                    EDchoiceActivility::class.java)
            intent.putExtra("callno", 62)
            intent.putExtra("title", "仓库选择列表")
            intent.putExtra("includestop", 0)
            startActivityForResult(intent, 1)
        }
        else if (v.getId() == R.id.departname) {
            val intent = Intent(activity,
                    EDchoiceActivility::class.java)
            intent.putExtra("callno", 64)
            intent.putExtra("title", "部门选择列表")
            intent.putExtra("includestop", 0)
            startActivityForResult(intent, 0)
        } else if (v.getId()  == R.id.arrival) {
            showDatePicker(arrival)
        }
        else if (v.getId() == R.id.membershiptext) {
            val intent = Intent(activity, MemberShipCheck::class.java)
            intent.putExtra("ordertypeid", orderType)
            intent.putExtra("orderdate", orderdate)
            startActivityForResult(intent, 0)
        }else if ( v.getId()== R.id.auditname) {
            val intent = Intent(activity,
                    EDchoiceActivility::class.java)
            intent.putExtra("callno", 98)
            intent.putExtra("ordertypeid", orderType)
            intent.putExtra("title", "审核人选择")
            startActivityForResult(intent, 0)
        }else if (v.getId()  == R.id.auditdel) {
            auditid = 0
            audit = ""
        }else if (v.getId()  == R.id.deliverymanclk) {
            val intent = Intent(activity,
                    EDchoiceActivility::class.java)
            intent.putExtra("callno", 63)
            intent.putExtra("title", "送货人选择列表")
            intent.putExtra("includestop", 0)
            startActivityForResult(intent, 1)
        } else if (v.getId()==R.id.deliveryaddclk) {
            // The delivery address picker needs a partner. Without one, it shows a toast and opens
            // nothing.
            if (partnerid <=0){
                DialogUtils.showToast(context,"请先选择往来单位")
                return
            }
            val intent = Intent(activity, DeliveryAddChoose::class.java)
            intent.putExtra("title", "送货人地址列表")
            intent.putExtra("partnerid", partnerid)
            intent.putExtra("vipNo", Misc.toInt(vipCard["\u5361ID"]))
            startActivityForResult(intent, 1)
        }else if (v.getId()==R.id.pricetricking ){
            // Reads the checkbox state after the click has already toggled it.
            pricetracked  = if (pricetricking.isChecked) 1 else 0
        }else if ( v.getId() == R.id.arrow_more){
            val basicLayout = basiclayout

            // Each tap toggles the details block and rotates the arrow a further 180 degrees from
            // its current angle over 300 ms.
            basicLayout.visibility = (if (basicLayout.visibility ==View.GONE) View.VISIBLE else View.GONE)

            // 获取当前旋转角度

            val animator = arrow_more.animate()
                    .rotation(arrow_more.rotation + 180f)

            // 设置动画持续时间
            animator.setDuration(300)

            // 设置动画插值器（可选，用于控制动画的速度变化）
            animator.setInterpolator(AccelerateDecelerateInterpolator())

            // 开始动画
            animator.start()

        }
    }

    /**
     * Commits edited text to the properties when a field loses focus. Gaining focus does nothing.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            when (v.id) {
                // A number edited by hand sets reGetNo to false.
                R.id.docno -> if (orderno != docno.text.toString()) {
                    orderno = docno.text.toString()
                    dataBundle.putBoolean("reGetNo", false)
                }
                R.id.pay_money -> paymoney = pay_money.text.toString()
                // The points fields are reassigned only when their text changed, so leaving them
                // unedited does not rerun the capping, rounding and toasts.
                R.id.pointsvalue -> if (pointvalue != pointsvalue.text.toString()) {
                    pointvalue = pointsvalue.text.toString()
                }
                R.id.pointsmoney -> if (pointmoney != pointsmoney.text.toString()) {
                    pointmoney = pointsmoney.text.toString()
                }
                R.id.cardvalue -> cardpayvalue = cardvalue.text.toString()
                R.id.deliveryman -> deliverymen = deliveryman.text.toString()
                R.id.deliveryadds -> deliveryadd = deliveryadds.text.toString()
                R.id.note -> notes = note.text.toString()
                R.id.doc_additional -> additional = doc_additional.text.toString()
            }
        }
    }

    /**
     * Resets the header for a new entry. The flags go back to true so that partner picks can fill
     * staff, department and the rest again. orderdate becomes today, which requests a new number
     * because initialized is true. Notes are kept while auto summary locks the field. Platform or
     * demo builds clear the settlement; other builds clear only a positive auditor, so a -1
     * multi-level marker stays.
     */
    protected open fun resetForm() {
        val sdf = CommonData.DATE_FORMAT
        dataBundle.putBoolean("flagaccount", true)
        dataBundle.putBoolean("flagstaff",true)
        dataBundle.putBoolean("flagdepart",true)
        dataBundle.putBoolean("flagsettle",true)
        dataBundle.putBoolean("flagpay",true)
        dataBundle.putBoolean("reGetNo", BaseApplication.isDemo())
        departid = 0
        depart = ""
        storeid = 0
        stock = ""
        outstockid = 0
        outstock = ""
        staffid = 0
        staff = ""
        accountid= 0
        account = ""
        orderdate = sdf.format(Date())
        arrivedate  = ""
        additional = ""
        if (note.isEnabled){
            notes = ""
        }
        deliveryadd = ""
        deliverymen = ""
        doc_additional.setText(additional)
        paymoney = ""
        partnerid = 0
        partner = ""
        if (BaseApplication.isPlatformOrDemo()) {
            settleid = 0
            settle = ""
        }else if (auditid>0){
            auditid = 0
            audit = ""
        }

        alreadypay = ""
        alreadyprepay = ""

        defs()
    }

    /**
     * Removes the member card, then asks the host to reset prices and reprice all pages, passing
     * -1.
     */
    open fun defs() {
        clearMemberCard()
        (activity as BaseOrderAdd).confirmPriceReset(-1)
        (activity as BaseOrderAdd).checkItems(-1)
    }

    /**
     * Queries code 300 with the card code, today and the user, and uses only the first row, only
     * while attached. vipCard is set before the points values because their checks read its ratio
     * fields. Money is set before points, so the points step recomputes the final money.
     */
    protected fun loadMemberCard(cardCode: String) {
        val callback = object : DataCallback {
            override fun onRequestError(failedMessage: String, exception: Exception?) {
                exception?.printStackTrace()
            }

            override fun onDataLoaded(list: List<Map<String, String>>, keyword: Array<String>, empty: Boolean) {
                if (activity != null && !empty) {
                    vipCard = list[0]
                    arrivedate = dataBundle.getString("\u5230\u8d27/\u53d6\u8d27\u65e5\u671f", "")
                    pointmoney = dataBundle.getString("\u79ef\u5206\u62b5\u73b0", "")
                    pointvalue = dataBundle.getString("\u5151\u6362\u79ef\u5206", "")
                    cardpayvalue = Misc.formatString(Misc.parse(dataBundle.getString("\u50a8\u503c\u5361\u652f\u4ed8")), CommonData.AMOUNT_SCALE)
                }
            }
        }
        val list = arrayListOf<Any>(300, cardCode, "", "", BaseApplication.getCurrentDate(), BaseApplication.getLoginUserId())
        dataCapture.queryListWithLoading(callback, list, false)
    }

    /**
     * Fills the partner from a customer record in the bundle. Platform or demo builds read the
     * settlement-prefixed fields and also fill staff, settlement and department; other builds read
     * the plain amount fields. In both branches, type 5 reads the other prepayment field.
     */
    protected fun fillFromCustomer() {
        partner = dataBundle.getString("\u540d\u79f0", "")
        partnerid = Misc.toInt(dataBundle.getString("s_ID"))
        if (BaseApplication.isPlatformOrDemo()) {
            staffid = Misc.toInt(dataBundle.getString("\u5bf9\u53e3\u8054\u7cfb\u4ebaID"))
            staff = dataBundle.getString("\u5bf9\u53e3\u8054\u7cfb\u4eba", "")
            alreadypay = Misc.formatString(Misc.parse(dataBundle.getString("\u7ed3\u7b97_\u6b64\u524d\u5e94\u6536"))
                    .subtract(Misc.parse(dataBundle.getString("\u7ed3\u7b97_\u6b64\u524d\u5e94\u4ed8"))))
            alreadyprepay = Misc.formatString(if (orderType != 5) Misc.parse(dataBundle.getString("\u7ed3\u7b97_\u6b64\u524d\u9884\u6536"))
                    else Misc.parse(dataBundle.getString("\u7ed3\u7b97_\u6b64\u524d\u9884\u4ed8")), CommonData.AMOUNT_SCALE)
            settle = dataBundle.getString("\u7ed3\u7b97\u5355\u4f4d\u540d\u79f0", "")
            settleid = Misc.toInt(dataBundle.getString("\u7ed3\u7b97\u5355\u4f4dID"))
            departid = Misc.toInt(dataBundle.get("\u5bf9\u53e3\u8054\u7cfb\u4eba\u90e8\u95e8ID"))
            depart = dataBundle.getString("\u5bf9\u53e3\u8054\u7cfb\u4eba\u90e8\u95e8", "")
        } else {
            alreadypay = Misc.formatString(Misc.parse(dataBundle.getString("\u6b64\u524d\u5e94\u6536"))
                    .subtract(Misc.parse(dataBundle.getString("\u6b64\u524d\u5e94\u4ed8"))))
            alreadyprepay = Misc.formatString(if (orderType != 5) Misc.parse(dataBundle.getString("\u6b64\u524d\u9884\u6536"))
                    else Misc.parse(dataBundle.getString("\u6b64\u524d\u9884\u4ed8")))
        }
    }

    /**
     * Queries code 107 for the current partner. An error clears only the address; an empty result
     * clears both the address and the person.
     */
    fun loadDeliveryAddress() {
        dataCapture.query(object : DataCallback {
            override fun onRequestError(failedMessage: String?, exception: Exception?) {
                deliveryadd = ""
            }

            override fun onDataLoaded(list: List<Map<String, String>>?, keyword: Array<String>?, empty: Boolean) {
                if (!empty) {
                    // Only the first row is used. An empty result leaves the address
                    // empty.
                    deliveryadd = list?.firstOrNull()?.get("\u5730\u5740") ?: ""
                    if (BaseApplication.isPlatformOrDemo()) {
                        deliverymen = list?.firstOrNull()?.get("\u8054\u7cfb\u4eba") ?: ""
                    }
                } else {
                    deliveryadd = ""
                    deliverymen = ""
                }
            }
        }, 107, 20, 1, partnerid)
    }

    /**
     * A parcel under orders means an edit or a copy, which loadBundleData fills. Otherwise the
     * form is filled from a customer record or the default set. The date then becomes today, which
     * fires the orderdate observer and requests a number.
     */
    protected fun initOrderData() {
        if (dataBundle.getParcelable<Parcelable>("orders") != null) {
            loadBundleData()
        } else {
            if (dataBundle.getBoolean("iscustomer", false)) {
                fillFromCustomer()
            } else {
                applyDefaultSet()
            }
            orderdate = CommonData.DATE_FORMAT.format(Date())
        }
    }

    /**
     * Applies the defultset list only when it has at least 8 entries. The base applyDefaults reads
     * only entries 0 and 1.
     */
    protected fun applyDefaultSet() {
        val parcelable = dataBundle.getParcelable<ParcelableList<Map<String, String>>>("defultset")
        if (parcelable != null) {
            val list = parcelable.items
            if (list != null && list.size >= 8) {
                applyDefaults(list)
            }
        }
    }

    /**
     * Returns true when a card was loaded and has been removed, and false when none was loaded.
     * Focus moves to the card label in both cases. Points and card pay are cleared before vipCard
     * is emptied, because their checks read the card's ratio fields.
     */
    protected fun clearMemberCard():  Boolean{//清空vip
        val clear = vipCard.isEmpty()
        membershiptext.isFocusable =true
        membershiptext.isFocusableInTouchMode =true
        membershiptext.requestFocus() //获取焦点

        if (!clear){
            pointmoney = ""
            pointvalue = ""
            cardpayvalue = ""
            dataBundle.putString("memcardno", "")
            vipCard = emptyMap()
            dataBundle.remove("会员卡")
            dataBundle.remove("持卡人")
            dataBundle.remove("会员卡名称")
            dataBundle.remove("余额")
            dataBundle.remove("membership")
            dataBundle.putString("pointmoney","")
            dataBundle.putString("pointvalue","")
            dataBundle.putString("cardpayvalue","")
            pointlayout.visibility = View.GONE
            pointvaluelayout.visibility = View.GONE
            paycardlayout.visibility = View.GONE
        }
        return !clear
    }

    /**
     * Queries code 96 with orderType, the bundle's order date, the user and prefixCode. A
     * non-empty number replaces orderno while the fragment is attached. Errors print the stack
     * trace and show a toast.
     */
    protected fun requestOrderNo() {
        dataCapture.queryListWithLoading(object : DataCallback {
            override fun onDataLoaded(list: List<Map<String, String>>, keyword: Array<String>, empty: Boolean) {
                if (!empty && activity != null && !CommonData.isEmpty(list[0]["\u5355\u636e\u7f16\u53f7"])) {
                    orderno = list[0]["\u5355\u636e\u7f16\u53f7"] ?: ""
                    dataBundle.putBoolean("reGetNo", BaseApplication.isDemo())
                }
            }

            override fun onRequestError(message: String, exception: Exception?) {
                exception?.printStackTrace()
                if (activity!=null){
                    DialogUtils.showToast(activity, message)
                }
            }

        }, arrayListOf<Any>(96, orderType, dataBundle.getString("orderdate",""), BaseApplication.getLoginUserId(), prefixCode), false)
    }

    /**
     * Queries code 61 by the partner name from the bundle, using the first row. Type 0 subtracts
     * in the opposite direction and reads the other prepayment field: amounts 100 and 30 give 70
     * for other types and -70 for type 0. Types 0 and 1 also apply the partner's payment term or
     * monthly day. With updateArriveDate false, the term is recorded but the arrival is kept.
     */
    fun updatePrePay(updateArriveDate: Boolean = false) {
        val callback = object : DataCallback {
            override fun onRequestError(failedMessage: String, exception: Exception?) {
                exception?.printStackTrace()
            }

            override fun onDataLoaded(list: List<Map<String, String>>, keyword: Array<String>, empty: Boolean) {
                if (!empty) {
                    val item = list[0]
                    if (orderType != 0) {
                        alreadypay = Misc.formatString(Misc.parse(item["\u6b64\u524d\u5e94\u6536"])
                                .subtract(Misc.parse(item["\u6b64\u524d\u5e94\u4ed8"])))
                        alreadyprepay = Misc.formatString(item["\u6b64\u524d\u9884\u6536"])
                    } else {
                        alreadypay = Misc.formatString(Misc.parse(item["\u6b64\u524d\u5e94\u4ed8"])
                                .subtract(Misc.parse(item["\u6b64\u524d\u5e94\u6536"])))
                        alreadyprepay = Misc.formatString(item["\u6b64\u524d\u9884\u4ed8"])
                    }
                    if (orderType in 0..1) {
                        setPayOrRecDate(item["\u5e94\u6536\u5e94\u4ed8\u7ed3\u8d26\u671f"] ?: "",
                                item["\u6bcf\u6708\u7ed3\u8d26\u65e5"] ?: "", updateArriveDate)
                    }
                }
            }
        }
        val list = arrayListOf<Any>(61, dataBundle.getString("partner", ""), 0, 0, 0, 1, BaseApplication.getLoginUserId(), 20, 0, 1)
        dataCapture.queryListWithLoading(callback, list, false)
    }

    // derives the arrival date from a payment term in days or a monthly settlement day
    fun setPayOrRecDate(limitDate: String = "", dayOfMonth: String = "", updateArriveDate: Boolean = true) {
        // Both bundle keys are removed first, so only the kind found now stays recorded for the
        // orderdate observer. An unparsable orderdate throws ParseException, which the orderdate
        // observer catches when it is the caller.
        val calendar = Calendar.getInstance(Locale.CHINA)
        calendar.time = CommonData.DATE_FORMAT.parse(orderdate)
        dataBundle.remove("\u5e94\u6536\u5e94\u4ed8\u7ed3\u8d26\u671f")
        dataBundle.remove("\u6bcf\u6708\u7ed3\u8d26\u65e5")
        if (!CommonData.isEmpty(limitDate)) {
            // Term example: a term of 30 gives the order date plus 30 days.
            val days = Misc.toInt(limitDate)
            dataBundle.putString("\u5e94\u6536\u5e94\u4ed8\u7ed3\u8d26\u671f", limitDate)
            calendar.add(Calendar.DAY_OF_YEAR, days)
            arrivedate = if (updateArriveDate) CommonData.DATE_FORMAT.format(calendar.time) else arrivedate
        } else {
            val day = Misc.toInt(dayOfMonth)
            // Monthly example: day 5 with an order on the 20th falls before the order, so the
            // result is the 5th of next month; day 25 gives the 25th of the same month. Day 31 in
            // a 30-day month rolls the lenient calendar into the next month. The month comparison
            // then sets day 0, which is the last day of the order month. A day of 0 or less
            // changes nothing beyond removing the keys.
            if (day > 0) {
                val orderCalendar = Calendar.getInstance(Locale.CHINA)
                orderCalendar.time = CommonData.DATE_FORMAT.parse(orderdate)
                dataBundle.putInt("\u6bcf\u6708\u7ed3\u8d26\u65e5", day)
                calendar.set(Calendar.DAY_OF_MONTH, day)
                if (calendar.time.before(orderCalendar.time)) {
                    calendar.add(Calendar.MONTH, 1)
                } else if (orderCalendar.get(Calendar.MONTH) < calendar.get(Calendar.MONTH)) {
                    calendar.set(Calendar.DAY_OF_MONTH, 0)
                }
                val dates = CommonData.DATE_FORMAT.format(calendar.time) + " 3 " + CommonData.DATE_FORMAT.format(orderCalendar.time)
                println(dates)
                arrivedate = if (updateArriveDate) CommonData.DATE_FORMAT.format(calendar.time) else arrivedate
            }
        }
    }

    /**
     * Entry 0 supplies staff and entry 1 supplies the department. Each fills in only when its
     * default id is positive and nothing is set yet, and then marks its flag false so later
     * partner picks keep it.
     */
    protected open fun applyDefaults(defaultList: List<Map<String, String>>) {
        val staffItem = defaultList[0]
        val defaultStaffId = Misc.toInt(staffItem["\u57fa\u672c\u4fe1\u606fID"])
        if (defaultStaffId > 0 && staffid <= 0) {
            staffid = defaultStaffId
            staff = staffItem["\u540d\u79f0"] ?: ""
            staffTel = staffItem["tel"] ?: ""
            staffPhone = staffItem["phone"] ?: ""
            dataBundle.putBoolean("flagstaff", false)
        }
        val departItem = defaultList[1]
        val defaultDepartId = Misc.toInt(departItem["\u57fa\u672c\u4fe1\u606fID"])
        if (defaultDepartId > 0 && departid <= 0) {
            departid = defaultDepartId
            depart = departItem["\u540d\u79f0"] ?: ""
            dataBundle.putBoolean("flagdepart", false)
        }
    }

    /**
     * With isEdit true, reads the full saved order. With false, treats the bundle as a source to
     * copy from and first drops any loaded card.
     */
    open fun loadBundleData(isEdit: Boolean = true) {
        // Cleared during the fill so the partnerid and pricerate observers skip page repricing.
        initialized = false
        if (isEdit) {
            orderno = dataBundle.getString("\u5355\u636e\u7f16\u53f7", "")
            notes = dataBundle.getString("\u6458\u8981", "")
            orderdate = dataBundle.getString("\u5355\u636e\u65e5\u671f")
            // Price tracking is read from arguments, not from dataBundle.
            pricetracked = if (Misc.isTrue(arguments!!.getString("\u4ef7\u683c\u8ddf\u8e2a\u672c\u5355", ""))) 1 else 0
            alreadypay = Misc.formatString(dataBundle.getString("\u6b64\u524d\u5e94\u6536/\u4ed8", ""))
            alreadyprepay = Misc.formatString(dataBundle.getString("\u6b64\u524d\u9884\u6536/\u4ed8", ""))
            auditid = Misc.toInt(dataBundle.get("\u5ba1\u6838\u4ebaID"))
            if (auditid > 0) {
                audit = dataBundle.getString("\u5ba1\u6838\u4eba", "")
            }
            account = dataBundle.getString("\u6536/\u4ed8\u6b3e\u8d26\u6237", "")
            paymoney = dataBundle.getString("\u6536/\u4ed8\u6b3e\u91d1\u989d", "")
            accountid = Misc.toInt(dataBundle.get("\u6536/\u4ed8\u6b3e\u8d26\u6237id"))
            deliveryadd = dataBundle.getString("\u9001\u8d27\u5730\u5740", "")
            deliverymen = dataBundle.getString("\u9001\u8d27\u4eba", "")
        } else if (vipCard.isNotEmpty()) {
            clearMemberCard()
        }
        // Stock fields are filled on an edit, for type 0, or on a copy that has no outgoing store
        // yet. Types 6 and 1 put the first store into the outgoing field; other types put it into
        // the store field. Types 14, 7 and 950 also take the second store as the outgoing one.
        if (isEdit || orderType == 0 || !isEdit && outstockid <= 0) {
            val firstStockId = Misc.toInt(dataBundle.get("\u5e93\u5b581ID"))
            if (firstStockId > 0) {
                if (orderType != 6 && orderType != 1) {
                    storeid = firstStockId
                    stock = dataBundle.getString("\u5e93\u623f1", "")
                } else {
                    outstockid = firstStockId
                    outstock = dataBundle.getString("\u5e93\u623f1", "")
                }
            }
            val secondStockId = Misc.toInt(dataBundle.get("\u5e93\u5b582ID"))
            if ((orderType == 14 || orderType == 7 || orderType == 950) && secondStockId > 0) {
                outstockid = secondStockId
                outstock = dataBundle.getString("\u5e93\u623f2", "")
            }
        }
        val bundlePartnerId = Misc.toInt(dataBundle.get("\u5f80\u6765\u5355\u4f4dID"))
        if (bundlePartnerId > 0) {
            partner = dataBundle.getString("\u5f80\u6765\u5355\u4f4d\u540d\u79f0", "")
            // The prepayment is refetched only on a copy whose partner differs from the current
            // one, and that call also overwrites the arrival date.
            val partnerChanged = !isEdit && partnerid != bundlePartnerId
            partnerid = bundlePartnerId
            if (partnerChanged) {
                updatePrePay(true)
            }
        }
        if (BaseApplication.isPlatformOrDemo()) {
            departid = Misc.toInt(dataBundle.get("\u90e8\u95e8ID"))
            depart = dataBundle.getString("\u90e8\u95e8\u540d\u79f0", "")
            settle = dataBundle.getString("\u7ed3\u7b97\u5355\u4f4d\u540d\u79f0", "")
            settleid = Misc.toInt(dataBundle.get("\u7ed3\u7b97\u5355\u4f4dID"))
        }
        val handlerId = Misc.toInt(dataBundle.get("\u7ecf\u624b\u4ebaID"))
        if (Misc.toInt(dataBundle.getString("\u7ecf\u624b\u4ebaID")) > 0) {
            staff = dataBundle.getString("\u7ecf\u624b\u4eba", "")
            staffid = handlerId
        }
        additional = dataBundle.getString("\u9644\u52a0\u8bf4\u660e", "")
        // Types 0 and 1 take their arrival date from the payment terms instead.
        if (orderType !in 0..1) {
            arrivedate = dataBundle.getString("\u5230\u8d27/\u53d6\u8d27\u65e5\u671f", "")
        }
        // A copy leaves initialized true, so later changes reprice pages. An edit leaves it false,
        // and onViewCreated sets it true after this call.
        initialized = !isEdit
    }

    companion object {
        /**
         * Maps order type codes to subclasses; any other code gets the base class. It sets the
         * arguments and orderType, and initOrderInfo later overwrites orderType from ordertypeid
         * if the bundle has that key.
         */
        @JvmStatic
        fun newInstance(bundle: Bundle, orderType: Int): BillOrderFragment {
            val fragment: BillOrderFragment = when (orderType) {
                0 -> PaymentInfoFragment2()
                1 -> OrderAddFragment2()
                4 -> PaymentFragment()
                5 -> PaymentInfoFragment()
                6 -> ArrivalOrderFragment()
                7 -> TransferOrderFragment()
                14 -> PayMoneyFragment()
                101 -> PartnerSelectFragment()
                950 -> OrderAddFragment()
                else -> BillOrderFragment()
            }
            fragment.arguments = bundle
            fragment.orderType = orderType
            return fragment
        }
    }

}
