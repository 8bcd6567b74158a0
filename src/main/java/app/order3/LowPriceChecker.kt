/*
 * Decides whether an order with goods priced below a threshold may be posted, and reports the
 * outcome through resultCallback as an int code together with the lowSalePrice flag. loadSettings
 * merges boolean flags from several PermissionManager instances into settings, and the later steps
 * read those flags. showWarningDialog either goes straight to checkLowPrice or first shows a list
 * of the flagged goods. That list is filled by a query on dataCapture, and its visible columns are
 * kept per user in shared preferences. checkLowPrice compares the typed password with a configured
 * one and asks again until they match or the user cancels.
 */
package app.order3

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.adapter.WarningColumnAdapter
import com.fensatra.resources.R
import com.fensatra.t1fy.activity.BaseApplication
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import pricing.DataCallback

/**
 * 检查商品是否低于最低售价/成本价
 */
class LowPriceChecker(val context: Context, private val shopId: Int) {
    private val dataCapture = PriceProviderFactory.createPriceProvider(context, PriceProviderFactory.ACTIVITY_NET)
    /**
     * Flags merged from every loaded PermissionManager. A key missing here reads as false in each
     * lookup below.
     */
    var settings = mapOf<String, Boolean>()
    /**
     * Receives a code and the lowSalePrice flag. The code is 1 when posting may continue, 0 when
     * the user cancels a dialog, and -1 in the lowSalePrice case when posting below is not allowed
     * and no password is configured.
     */
    var resultCallback: ((Int, Boolean) -> Unit)? = null
    private var orderType = -1
    /**
     * Last password the user typed. showWarningDialog resets it on each call, and checkLowPrice
     * compares the configured key against it.
     */
    private var password = ""

    fun loadSettings(orderTypeId: Int, initOver: (Boolean) -> Unit) {
        // One count per PermissionManager created below. Each onLoaded decrements it, and
        // initOver(true) is called from any load that brings it to zero or below.
        var pending = 5
        // The first failure of any manager reports initOver(false) once; the count then never
        // reaches zero.
        var failed = false
        val onError = object : PermissionManager.ErrorListener {
            override fun onError(message: String) {
                if (!failed) {
                    failed = true
                    initOver(false)
                }
            }
        }
        var n1 = PermissionManager(context, "order_type_conf")
        n1.orderTypeId = orderTypeId
        n1.setRequester(dataCapture)
        n1.permissionListener = object : PermissionManager.PermissionListener {
            override fun onLoaded(data: Map<String, Boolean>) {
                // Adding two maps builds a new map, so a key loaded by a later manager replaces
                // the value an earlier one set.
                settings = settings + data
                if (--pending <= 0) {
                    initOver(true)
                }
            }
        }
        n1.errorListener = onError
        n1 = PermissionManager(context, "systemconfig")
        n1.orderTypeId = orderTypeId
        n1.setRequester(dataCapture)
        n1.permissionListener = object : PermissionManager.PermissionListener {
            override fun onLoaded(data: Map<String, Boolean>) {
                settings = settings + data
                if (--pending <= 0) {
                    initOver(true)
                }
            }
        }
        n1.errorListener = onError
        n1 = PermissionManager(context, "multi_audit")
        n1.orderTypeId = orderTypeId
        n1.setRequester(dataCapture)
        n1.permissionListener = object : PermissionManager.PermissionListener {
            override fun onLoaded(data: Map<String, Boolean>) {
                settings = settings + data
                if (--pending <= 0) {
                    initOver(true)
                }
            }
        }
        n1.errorListener = onError
        n1 = PermissionManager(context, "ordergoods")
        n1.setRequester(dataCapture)
        n1.permissionListener = object : PermissionManager.PermissionListener {
            override fun onLoaded(data: Map<String, Boolean>) {
                settings = settings + data
                if (--pending <= 0) {
                    initOver(true)
                }
            }
        }
        n1.errorListener = onError
        n1 = PermissionManager(context, "order_type_conf")
        n1.orderTypeId = orderTypeId
        n1.setRequester(dataCapture)
        n1.permissionListener = object : PermissionManager.PermissionListener {
            override fun onLoaded(data: Map<String, Boolean>) {
                settings = settings + data
                if (--pending <= 0) {
                    initOver(true)
                }
            }
        }
        n1.errorListener = onError
    }

    /**
     * Branches are tried in order: posting below is allowed, then no key is configured in the
     * lowSalePrice case, then the key equals the stored password, and otherwise a password dialog
     * opens. A missing key becomes an empty string through the elvis fallback.
     */
    private fun checkLowPrice(lowSalePrice: Boolean) {
        val password_key: String
        if (lowSalePrice) {
            password_key = PermissionManager.getConfigPasswords()["录入单据时低于最低售价提示"] ?: ""
        } else {
            password_key = PermissionManager.getConfigPasswords()["录入单据时低于成本过账显示提示信息"] ?: ""
        }
        // Only consulted in the lowSalePrice case; the other case always relies on the password
        // comparison.
        val lowSalePriceSubmit = settings["允许低于最低售价过账"] ?: false
        if (lowSalePrice && lowSalePriceSubmit) {
            resultCallback?.invoke(1, lowSalePrice)
        } else if(lowSalePrice&&password_key==""){
            resultCallback?.invoke(-1, lowSalePrice)
        } else if (password_key == password) {
            resultCallback?.invoke(1, lowSalePrice)
        } else {
            val title = if (lowSalePrice) "请输入低于最低售价过账密码" else "请输入成本价过账密码"
            DialogUtils.showInputDialog(context, title, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    false, object : DialogUtils.InputCallback {
                        override fun onInput(data: String, cancel: Boolean) {
                            if (cancel) {
                                resultCallback?.invoke(0, lowSalePrice)
                            } else {
                                password = data
                                // A wrong entry shows a toast, and the recursive call below opens
                                // the dialog again. A correct entry makes that call take the
                                // equality branch and report 1. The loop ends only on a cancel or
                                // a match.
                                if (password_key != password) {
                                    DialogUtils.showToast(context, "密码错误，请检查后重试！")
                                }
                                checkLowPrice(lowSalePrice)
                            }
                        }
                    })
        }
    }

    fun showWarningDialog(orderTypeId: Int, lowSalePrice: Boolean) {
        orderType = orderTypeId
        // Clears any earlier entry so a password typed for a previous order does not pass this
        // check.
        password = ""
        val warningAdapter: WarningColumnAdapter
        // A missing flag counts as false. Without loaded settings the goods list is skipped and
        // only the password check runs.
        if ((if (lowSalePrice) settings["录入单据时低于最低售价提示"] ?: false else settings["录入单据时低于成本过账显示提示信息"] ?: false) == false) {
            checkLowPrice(lowSalePrice)
        } else {
            warningAdapter = WarningColumnAdapter(context, lowSalePrice)
            val columnVisible = warningAdapter.shows
            // Overwrites the array returned by shows with the saved column visibility before the
            // list is bound.
            loadWarningGoods(columnVisible)
            warningAdapter.setUnmasked(AppUtil.isTrue(settings["商品最低售价"]))
            val layout = LayoutInflater.from(context).inflate(R.layout.bluetoothlist, null, false)
            layout.setPadding(0, 0, 0, 0)
            val listView = layout.findViewById<View>(R.id.listView) as ListView
            val t = layout.findViewById<View>(R.id.textView) as TextView
            val titleLayout = layout.findViewById<View>(R.id.relativeLayout) as LinearLayout
            val settingBtn = ImageButton(context)
            settingBtn.setBackgroundColor(0)
            settingBtn.setImageResource(R.drawable.popup_icon_network_url_set)
            settingBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Edits a copy, so dismissing with cancel leaves the adapter's columns
                    // unchanged.
                    val columnVisibleChecked = warningAdapter.shows.clone()
                    AlertDialog.Builder(context)
                            .setMultiChoiceItems(warningAdapter.columnNames, columnVisibleChecked, object : DialogInterface.OnMultiChoiceClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
                                    columnVisibleChecked.set(which, isChecked)
                                }
                            })
                            .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    var b = false
                                    // Refuses to save a selection in which every column is hidden;
                                    // the toast is shown and nothing is stored.
                                    for (i in 0..columnVisibleChecked.size - 1) {
                                        if (columnVisibleChecked[i]) {
                                            b = true
                                            break
                                        }
                                    }
                                    if (!b) {
                                        DialogUtils.showToast(context, "请至少选择一项")
                                    } else {
                                        var pfs: SharedPreferences
                                        try {
                                            pfs = context.getSharedPreferences(BaseApplication.getZtName() +
                                                    BaseApplication.getUserName(), Activity.MODE_PRIVATE)
                                            val json = JSONObject()
                                            val arr = JSONArray()
                                            for (v in columnVisibleChecked) {
                                                arr.put(v)
                                            }
                                            json.put("warningGoods", arr)
                                            // Stored as an object holding a warningGoods array in
                                            // the per-user preferences, which is the same file,
                                            // key and shape that loadWarningGoods reads back.
                                            pfs.edit().putString(OrderSubmitPresenter::class.java.name,
                                                    json.toString()).apply()
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        }
                                        // Assigned only after saving, so a JSONException still
                                        // applies the new columns for this dialog but does not
                                        // persist them.
                                        warningAdapter.shows = columnVisibleChecked
                                    }
                                }
                            })
                            .setNegativeButton("取消", null).show()
                }
            })
            // Index 0 places the button before the existing title views.
            titleLayout.addView(settingBtn, 0)
            t.text = if (lowSalePrice) "是否低于最低价售价继续过账" else "是否低于成本价继续过账"
            warningAdapter.bindListView(listView, false)
            // Moves the title bar to the first position in its parent, so it sits above the list.
            val parent = titleLayout.parent as ViewGroup
            parent.removeView(titleLayout)
            parent.addView(titleLayout, 0)
            listView.adapter = warningAdapter
            // The dialog cannot be dismissed outside its buttons. Confirm runs the password check,
            // and cancel reports 0.
            val ddef = AlertDialog.Builder(context)
                    .setView(layout)
                    .setCancelable(false)
                    .setPositiveButton("确定",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    checkLowPrice(lowSalePrice)
                                }
                            })
                    .setNegativeButton("取消",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    resultCallback?.invoke(0, lowSalePrice)
                                }
                            }).create()

            ddef.show()
            val parentPanel = ddef.window.findViewById<View>(R.id.parentPanel)
            parentPanel.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    val p = parentPanel.parent as ViewGroup
                    // Example: a 600 px panel inside an 800 px parent sets the parent to 600 and
                    // returns false, which cancels this frame. Once the heights are equal it
                    // returns true and drawing proceeds. The listener is never removed, so the
                    // check repeats on every pre-draw.
                    val diff = p.measuredHeight != parentPanel.measuredHeight
                    if (diff) {
                        p.layoutParams.height = parentPanel.measuredHeight
                    }
                    return !diff
                }
            })
            val priceCallback = object : DataCallback {
                override fun onRequestError(message: String, e: Exception) {
                    // A request error only shows a toast; the dialog stays open with an empty
                    // list, and its buttons still work.
                    DialogUtils.showToast(context, message)
                }

                // Rows are added only for callbacks with empty false. fillRow gets the keywords
                // before the rows are added.
                override fun onDataLoaded(list: List<Map<String, String>>, keyword: Array<out String>, empty: Boolean) {
                    if (!empty) {
                        warningAdapter.fillRow(keyword)
                        warningAdapter.addAll(list)
                    }
                }
            }
            // Called after ddef.show(), so any rows from onDataLoaded are added to a dialog that
            // is already visible.
            dataCapture.query(priceCallback, 108, shopId, orderTypeId)
        }
    }

    /**
     * Overwrites warningGoods in place from preferences. Any JSONException sets every column to
     * true, which also replaces values already copied. This happens when nothing was saved,
     * because the parse then fails, or when the saved array is shorter. Example: 5 columns and 4
     * saved flags make getBoolean(4) throw, and all 5 columns end up true.
     */
    private fun loadWarningGoods(warningGoods: BooleanArray) {
        try {
            val kvs = context.getSharedPreferences(
                    BaseApplication.getZtName()
                            + BaseApplication.getUserName(), Activity.MODE_PRIVATE)
            // The key is the OrderSubmitPresenter class name, which matches the key the settings
            // button writes.
            val json = JSONObject(kvs.getString(OrderSubmitPresenter::class.java.name, ""))
            val warnings = json.getJSONArray("warningGoods")
            for (i in warningGoods.indices) {
                warningGoods[i] = warnings.getBoolean(i)
            }
        } catch (e: JSONException) {
            for (i in warningGoods.indices) {
                warningGoods[i] = true
            }
        }

    }
}
