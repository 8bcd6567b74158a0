/*
 * An activity for editing the print layout of one order type: which column titles appear in the
 * header, body, footer, company and custom sections, plus copy count, blank lines, paper width and
 * an erasure checkbox. Settings are stored as one JSON string in SharedPreferences named after the
 * ztName and user name, under a key built from orderTypeId and yhFlag. onCreate builds a four-span
 * grid of rows that can be dragged and swiped, then calls loadPrintSet, which falls back to
 * resource defaults through loadDefaultRows when nothing usable is stored. Tapping the title opens
 * a popup that switches the order type and asks first if there are unsaved changes. saveSettings
 * checks the rows and numbers before it writes.
 */
package com.fensatra.t1fy.activity

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.adapter.ColumnSelectAdapter
import app.order.DataResult
import app.order3.AppUtil
import app.order3.PopupHelper as DateFilterPopup
import app.order3.DialogUtils
import app.order3.StringUtils
import app.order3.SwipeCallback
import com.fensatra.resources.R
import com.fensatra.resources.Resources2.Id
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.JsonHelper

class BlueToothPrinterSet : BaseActivity() {

    /**
     * Popup opened from the title; its TextView items name the order types to switch to.
     */
    private val popWindowsHelper = DateFilterPopup.create()

    private lateinit var layoutManager : GridLayoutManager

    /**
     * Selects the printCodes report name and is part of the preference key; 1 maps to "xsd".
     */
    private var orderTypeId = 1
    /**
     * Set true only at the end of a successful saveSettings and reset by every loadPrintSet, so
     * the switch handler can skip the unsaved-changes prompt.
     */
    private var saved = false
    /**
     * Part of the preference key; also turns on the adapter's check column and adds an extra body
     * row in loadDefaultRows.
     */
    private var yhFlag = false

    /**
     * One section header row per section, indexed by section number 0 to 4; they all carry type
     * "5", which saveSettings skips, so headers are never stored.
     */
    private val defaultTitles = listOf(
            mapOf("title" to "表头","type" to 5.toString()),
            mapOf("title" to "表体","type" to 5.toString()),
            mapOf("title" to "表尾","type" to 5.toString()),
            mapOf("title" to "企业信息","type" to 5.toString()),
            mapOf("title" to "自定义","type" to 5.toString())

    )

    private lateinit var adapter: ColumnSelectAdapter


    override fun setContentLayout() {
        setContentView(R.layout.fragment_printset)
    }

    override fun initToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = intent.extras
        orderTypeId = bundle.getInt("ordertypeid", 1)
        title = "${bundle.getString("ordertypename", "销售单")}打印设置"
        titleClickable = true
        actionVisible = false
        yhFlag = bundle.getBoolean("isYh", false)
        // The four spans are split by the lookup below: positions the adapter reports as removable
        // take the full width, and all others take one span.
        layoutManager = GridLayoutManager(this, 4, RecyclerView.VERTICAL, false)
        val recyclerView = findViewById<RecyclerView>(Id.recyclerView)
        recyclerView.layoutManager = layoutManager

        adapter = ColumnSelectAdapter(this)
        adapter.setSourceList(defaultTitles)
        adapter.setShowCheckColumn(yhFlag)

        // A swipe removes the row at that position, and a drop is allowed only when
        // adapter.moveItem returns true for that target and source.
        val swipeCallback = object :SwipeCallback(true, true, ItemTouchHelper.UP +
                ItemTouchHelper.DOWN+ItemTouchHelper.LEFT + ItemTouchHelper.RIGHT,0){
            override fun onItemSwiped(position: Int) {
                adapter.removeAt(position)
            }

            override fun canDropTo(target: Int, fromPosition: Int): Boolean = adapter.moveItem(target,fromPosition)

        }

        ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView)

        // Rows are loaded into the adapter before it is attached to the RecyclerView.
        loadPrintSet(orderTypeId)

        recyclerView.adapter = adapter

        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.isRemovable(position)) layoutManager.spanCount else 1
            }
        })

        findViewById<Button>(Id.confirm).setOnClickListener { saveSettings() }

        popWindowsHelper.setClickListener(View.OnClickListener { v ->

            if (v is TextView) {
                // The tapped item's text is looked up in the order type map; text that is not
                // found falls back to type 1.
                val tempId = StringUtils.getOrderTypeMap()[v.text.toString()] ?: 1

                // Platform order types are blocked unless the app is a platform or demo build, or
                // the user is a super user; this return skips the dismiss call below, so the popup
                // stays open.
                if (StringUtils.isPlatformOrderType(tempId) && !BaseApplication.isPlatformOrDemo() && !BaseApplication.isSuperUser()) {
                    DialogUtils.showToastRes(this, R.string.platformwanning)
                    return@OnClickListener
                }

                // Reloads only when the order type or the title actually changes.
                if (tempId != orderTypeId || title != v.text.toString()) {

                    val oldTitle = title
                    setTitleView(v.text.toString()+"打印设置")
                    // Applied right before loadPrintSet so the new flag is already part of the
                    // preference key when it is read.
                    val newYh = title.contains("验货")


                    // Without unsaved edits, or right after a save, the new type loads at once.
                    // Otherwise the confirm button saves first and switches only if the save
                    // passed its checks, or else restores the old title. The other button drops
                    // the edits and switches.
                    if (!adapter.isChanged || saved) {
                        setYh(newYh)
                        (loadPrintSet(tempId))
                    } else {


                        DialogUtils.showConfirmDialog(this, "当前设置尚未保存,是否保存设置",
                                DialogInterface.OnClickListener { dialog, which ->
                                    saveSettings()
                                    if (saved) {
                                        setYh(newYh)
                                        loadPrintSet(tempId)
                                    } else {
                                        setTitleView(oldTitle)
                                    }
                                }, DialogInterface.OnClickListener { dialog, which ->

                            setYh(newYh)
                            (loadPrintSet(tempId))

                        })
                    }

                }

            }
            // The popup is dismissed after every tap that gets past the platform check, whether or
            // not the type changed.
            popWindowsHelper.dismiss()
        })

        popWindowsHelper.inflateContent(this, R.layout.pop_print_order_set)
        adapter.setReportName(printCodes[orderTypeId])

        // Rebuilds all five sections from resource defaults and resets the copy count to 1;
        // blankNum, paper type and erasure are left as they are.
        findViewById<Button>(Id.reset).setOnClickListener {
            val reportName = printCodes[orderTypeId]
            adapter.clear()
            for (i in 0..4)
                loadDefaultRows(reportName?:"",i)

            findViewById<EditText>(Id.printNum).setText("1")
        }

    }

    fun setYh(yh: Boolean) {
        yhFlag = yh
    }

    override fun onTitleClick() {
        super.onTitleClick()

        popWindowsHelper.show(titleView)

    }

    companion object {
        /**
         * Maps an order type id to the name prefix used to find the "<code>_head_default",
         * "<code>_body_default" and "<code>_tail_default" arrays. An id that is not listed gives
         * null, which becomes an empty name, so loadDefaultRows adds nothing.
         */
        val printCodes = mapOf(
                5 to "jhdd",
                6 to "xsdd",
                1 to "xsd",
                4 to "xsthd",
                14 to "xshhd",
                7 to "tjddd",
                101 to "skd",
                0 to "jhd",
                950 to "pdcjd"
        )
        /**
         * 加载打印设置
         */
        private fun BlueToothPrinterSet.loadPrintSet(typeId: Int) {

            // Loading counts as a clean state until the next edit.
            saved = false
            orderTypeId = typeId

            val reportName = printCodes[orderTypeId]

            adapter.setReportName(reportName)

            adapter.clear()
            adapter.setShowCheckColumn(yhFlag)

            val sp = getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), Context.MODE_PRIVATE)


            try {
                // A missing key yields "", and JSONObject("") throws a JSONException, which sends
                // control to the catch below and the full defaults.
                val obj = JSONObject(sp.getString("printJson" + orderTypeId + yhFlag, ""))
                for (i in 0..4) {

                    adapter.add(defaultTitles[i])

                    // For section i, the fallback lambda adds that section's default rows and
                    // returns DataResult.companion.emptyArray.
                    fillRowsFromJson(JsonHelper.optArray(obj, "jsonArray$i", {
                        loadDefaultRows(reportName ?: "", i)
                        DataResult.companion.emptyArray
                    }),i)

                    // The scalar settings are read once, on the last pass; a missing printNum,
                    // blankNum or erasure throws and drops everything built so far.
                    if (i == 4) {
                        findViewById<EditText>(Id.printNum).setText(obj.getInt("printNum").toString())
                        findViewById<EditText>(Id.blankNum).setText(obj.getInt("blankNum").toString())
                        // A printType other than 0, 1 or 2 leaves the radio group as it was.
                        when (obj.get("printType")) {
                            0 -> {
                                findViewById<RadioButton>(Id.type58).isChecked = true
                            }
                            1 -> {
                                findViewById<RadioButton>(Id.type80).isChecked = true
                            }
                            2 -> {
                                findViewById<RadioButton>(Id.type120).isChecked = true
                            }
                        }
                        findViewById<CheckBox>(
                                Id.erasure).isChecked = obj.getBoolean("erasure")
                    }
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                adapter.clear()
                for (i in 0..4)
                    loadDefaultRows(reportName ?: "", i)

                findViewById<EditText>(Id.printNum).setText("1")
                findViewById<EditText>(Id.blankNum).setText("3")
                findViewById<RadioButton>(Id.type58).isChecked = true
            }


        }

        /**
         * 保存打印设置
         */
        private fun BlueToothPrinterSet.saveSettings() {

            // An empty selection returns silently and leaves saved unchanged.
            val list = adapter.getSelected()

            if (list.isEmpty())
                return

            try {

                // One bucket per section, indexed by each row's "type" value.
                val array = Array(5) {
                    JSONArray()
                }
                for (item in list) {

                    // A row without a type is put in section 0.
                    val type = item["type"]?.toInt() ?: 0
                    if (type == 5)
                        continue

                    array[type].put(item["title"]!!)
                }


                val printNum = AppUtil.toInt(findViewById<EditText>(Id.printNum).text.toString())
                val blankNum = AppUtil.toInt(findViewById<EditText>(Id.blankNum).text.toString())
                // Any checked button other than type58 or type80, including none, counts as type
                // 2.
                val printType = when (findViewById<RadioGroup>(Id.radios).checkedRadioButtonId) {
                    R.id.type58 -> 0
                    R.id.type80 -> 1
                    else -> 2
                }

                // Header, body and footer each need at least one column, while the company and
                // custom sections may be empty.
                if (array[0].length() == 0 || array[1].length() == 0 || array[2].length() == 0) {
                    DialogUtils.showToast(this, "表头,表体,表尾并不能为空")
                    return
                }

                // The body column limit depends on paper type: 5, 8 or 10. For example, 9 body
                // columns with printType 1 are rejected.
                if (printType == 0) {
                    if (array[1].length() > 5) {
                        DialogUtils.showToast(this, "58打印机表体列数量不得超过5")
                        return
                    }
                } else if (printType == 1) {
                    if (array[1].length() > 8) {
                        DialogUtils.showToast(this, "80打印机表体列数量不得超过8")
                        return
                    }
                } else if (printType == 2) {
                    if (array[1].length() > 10) {
                        DialogUtils.showToast(this, "110打印机表体列数量不得超过10")
                        return
                    }
                }


                // printNum must be between 1 and 50; blankNum has only an upper limit of 50
                // checked.
                if (printNum <= 0) {
                    DialogUtils.showToast(this, "打印数量不能为0或空")
                    return
                }

                if (printNum > 50) {
                    DialogUtils.showToast(this, "打印数量不能大于50")
                    return
                }

                if (blankNum > 50) {
                    DialogUtils.showToast(this, "空行数量不能大于60")
                    return
                }


                val sp = getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), Context.MODE_PRIVATE)

                val editor = sp.edit()

                // Holds the same keys that loadPrintSet reads: jsonArray0 to jsonArray4 hold title
                // strings, plus printNum, printType, blankNum and erasure.
                val json = JSONObject()

                for (i in array.indices) {
                    json.put("jsonArray$i", array[i])
                }

                json.put("printNum", printNum)
                json.put("printType", printType)
                json.put("blankNum", blankNum)
                json.put("erasure", findViewById<CheckBox>(Id.erasure).isChecked)

                // For example, order type 1 with yhFlag false is stored under "printJson1false",
                // so each flag value keeps its own layout.
                editor.putString("printJson" + orderTypeId + yhFlag, json.toString())
                // apply() writes in the background; the toast below does not wait for the disk
                // write.
                editor.apply()

                saved = true

                DialogUtils.showToast(this, "保存单据打印设置成功")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

       /**
        * Each stored title becomes a row of the given section. Only the body section, type 1,
        * triggers a full adapter refresh.
        */
       private fun BlueToothPrinterSet.fillRowsFromJson(array: JSONArray,rowType: Int) {

            for (i in 0..array.length()-1) {
                adapter.add(mapOf("title" to array.getString(i), "type" to rowType.toString()))
            }

            if (rowType == 1){
                adapter.notifyDataSetChanged()
            }

        }

        /**
         * Default rows also carry an empty "value" entry, which rows restored from JSON do not
         * have.
         */
        private fun BlueToothPrinterSet.fillRowsFromArray(typedArray: Array<String>, rowType: Int) {
            for (title in typedArray) {
                adapter.add(mapOf("type" to rowType.toString(), "title" to title, "value" to ""))
            }
        }

    }

    /**
     * An empty key adds nothing, not even the section header. Otherwise the header is added, then
     * the section's array is looked up by name; getIdentifier returns 0 when that name is missing.
     */
    fun loadDefaultRows(key: String,rowType:Int) {
        if (StringUtils.isEmpty(key))
            return

        adapter.add(defaultTitles[rowType])

        when (rowType) {
            0 -> {
                val headDefaultId = resources.getIdentifier(key + "_head_default", "array", packageName)
                if (headDefaultId > 0) {
                    val headDefaultArray = resources.getStringArray(headDefaultId)
                    fillRowsFromArray(headDefaultArray,0)
                }
            }
            1 -> {
                // A missing order-specific body array falls back to the shared "body_default"
                // array.
                var bodyDefaultId = resources.getIdentifier(key + "_body_default", "array", packageName)
                if (bodyDefaultId <= 0) {
                    bodyDefaultId = resources.getIdentifier("body_default", "array", packageName)
                }
                if (bodyDefaultId > 0) {
                    val bodyDefaultArray = resources.getStringArray(bodyDefaultId)
                    fillRowsFromArray(bodyDefaultArray,1)
                }

                // With yhFlag set, one extra body column "验货数量" is appended after the defaults.
                if (yhFlag) {
                    fillRowsFromArray(arrayOf("验货数量"),1)
                }

            }
            2 -> {
                val tailDefaultId = resources.getIdentifier(key + "_tail_default", "array", packageName)
                if (tailDefaultId > 0) {
                    val tailDefaultArray = resources.getStringArray(tailDefaultId)
                    fillRowsFromArray(tailDefaultArray,2)
                }
            }
            // Section 3 uses company_default for every key; section 4 gets only its header.
            3->{
                val tailDefaultArray = resources.getStringArray(R.array.company_default)
                fillRowsFromArray(tailDefaultArray,3)
            }
        }
    }

    /**
     * Platform or demo builds get the same array back; all others get a new array holding only the
     * elements for which f returns true.
     */
    fun Array<String>.filterStrings(f:(String)->Boolean):Array<String>{

        if(BaseApplication.isPlatformOrDemo())
            return this

        val tempStrings = mutableListOf<String>()

        this.filterTo(tempStrings, f)

        return tempStrings.toTypedArray()
    }

}
