/*
 * Hosts the home screen: a ViewPager of HomeFragment pages built from the function labels the user
 * may use, and a toolbar with a settings button and an add button that opens either a dropdown or
 * a grid menu of order types. Startup runs as a chain. onCreate sets up the views, and the "model"
 * permission load then builds the pages and calls loadUserPermissions, which triggers the
 * company-info request. Unless the app is offline, that request leads to downloadDatabase, which
 * checks authorization and fetches the database key and the server date. Every click handler reads
 * the shared permissions map, and popupWindow holds whichever popup was opened last.
 */
package com.fensatra.t1fy.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.GridView
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.Toast
import app.adapter.AuditItemAdapter
import app.order2.HomeFragment
import app.order3.AppUtil
import app.order3.BluetoothPrinter
import app.order3.DialogUtils
import app.order3.PermissionManager
import app.order3.StringUtils
import com.fensatra.resources.R
import java.io.File
import org.json.JSONObject
import pricing.DataCallback
import pricing.ErrorListener
import views.CursorView

class MainActivity : BaseActivity(), View.OnClickListener {

    private val addNew: ImageButton by lazy { findViewOrThrow<ImageButton>(R.id.actionadd) }
    private val cursor: CursorView by lazy { findViewOrThrow<CursorView>(R.id.cursor) }
    /**
     * Inflated once on first use; its three entries (new order, scan, customer) all route to this
     * activity's onClick, which checks the view id.
     */
    private val popView by lazy {
        View.inflate(this, R.layout.popwindow_add, null).apply {
            findViewById<View>(R.id.neworder).setOnClickListener(this@MainActivity)
            findViewById<View>(R.id.qrsacn).setOnClickListener(this@MainActivity)
            isFocusable = true
            isFocusableInTouchMode = true
            findViewById<View>(R.id.customer_layout).setOnClickListener(this@MainActivity)
        }
    }

    /**
     * Shared by the add dropdown and the function grid menu, so each opening replaces the
     * reference held here.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Permission keys mapped to granted flags. The "model" load replaces the whole map, while the
     * "ordergoods" load and openPermissionedPage add to it; a key that is missing counts as
     * denied.
     */
    private var permissions: MutableMap<String, Boolean> = mutableMapOf()
    private val adapter by lazy { FMPagerAdapter(supportFragmentManager) }

    private val mViewpager: ViewPager by lazy { findViewOrThrow(R.id.viewpage) as ViewPager }
    /**
     * Label keys the user may use, in the iteration order of StringUtils.getLabelMap().keys, later
     * sliced into pages of six.
     */
    private var allowedKeys: MutableList<String> = mutableListOf()


    /**
     * Empty until the permission load finishes, so the pager adapter reports zero pages before
     * then.
     */
    private var pages = arrayOf<HomeFragment>()

    /**
     * Runs checkAuthorization first, then sends query 103 for the database key and query 86 for
     * the server date, each with its own callback.
     */
    private fun downloadDatabase() {
        checkAuthorization()
        val callback: DataCallback = object : DataCallback {
            // retry the request a few times before giving up
            private var retries: Int = 0

            override fun onRequestError(failedMessage: String, e: Exception) {
                // retries is compared before it is incremented, so errors one to three re-send
                // query 103 with this same callback and the fourth error stops.
                if (retries++ < 3) {
                    request.query(this, 103)
                }
            }

            override fun onDataLoaded(list: List<Map<String, String>>, keyword: Array<String>, empty: Boolean) {
                if (!empty) {
                    // The database file goes in the external files dir, or in internal filesDir
                    // when that is null. Its name is the first row's "key" value for a super user
                    // or "KEY" otherwise, plus ".db", so a key "abc" gives abc.db.
                    BaseApplication.setFile(File(if (getExternalFilesDir("") == null) filesDir else getExternalFilesDir(""), (if (BaseApplication.isSuperUser()) list[0]["key"] else list[0]["KEY"]) + ".db"))
                }
            }
        }
        request.query(callback, 103)
        request.query(ServerDateCallback(), 86)
    }

    /**
     * Sends query 104. Whether it fails or succeeds, the database download follows unless the app
     * is offline, so printer settings are applied before that download starts.
     */
    private fun fetchCompanyInfo() {
        request.query(object : DataCallback {
            override fun onRequestError(failedMessage: String, e: Exception) {
                DialogUtils.showToast(this@MainActivity, "获取公司信息失败!")
                if (!BaseApplication.isOfflineMode()) {
                    downloadDatabase()
                }
            }

            override fun onDataLoaded(list: List<Map<String, String>>, keyword: Array<String>, empty: Boolean) {
                if (!empty) {
                    BluetoothPrinter.getInstance().setSettings(list)
                }
                if (!BaseApplication.isOfflineMode()) {
                    downloadDatabase()
                }
            }
        }, 104, "")
    }

    private fun setupViews() {
        addNew.setOnClickListener(this)
        findViewOrThrow<View>(R.id.actionmenu).setOnClickListener(this)
        startService(Intent(this, MyService::class.java))
        mViewpager.adapter = adapter
        // Only scroll offsets are used: the cursor indicator follows the fractional page position
        // while the user swipes.
        mViewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                cursor.setCurrentPosition(position, positionOffset)
            }

            override fun onPageScrollStateChanged(position: Int) {
            }

            override fun onPageSelected(state: Int) {

            }
        })

        // Any touch on the pager closes open popups, and returning false lets the pager still
        // handle the swipe.
        mViewpager.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                dismissPopup()
                return false
            }
        })

        // At this point pages is still empty, so the count is zero; onCreate sets it again once
        // the permissions arrive.
        cursor.setCount(adapter.getCount())
    }

    /**
     * Any request code is accepted. A result missing the "result" extra passes an empty string to
     * onScanResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.extras != null) {
                val barcode = data.extras!!.getString("result", "")
                onScanResult(barcode)
            }
        }
    }

    override fun onBackPressed() {
        // Exits only after confirmation: it stops MyService with an "isexit" extra, clears the
        // cached permissions, then finishes with RESULT_OK.
        DialogUtils.showMessageDialog(this, "是否退出程序?", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                val intent = Intent(this@MainActivity, MyService::class.java)
                intent.putExtra("isexit", true)
                stopService(intent)
                PermissionManager.clearCache()
                setResult(Activity.RESULT_OK, Intent())
                finish()
            }
        })
    }

    override fun onClick(view: View) {

        val i: Int = view.id
        // While a popup is showing, a click first dismisses it and then only the popup's own item
        // ids act; the early return keeps the toolbar actions from also firing.
        if (popupWindow != null) {
            if (popupWindow!!.isShowing) {

                dismissPopup()

                when (i) {
                    R.id.neworder -> {
                        showFunctionMenu()
                    }

                    R.id.qrsacn -> {

                        if (hasPermission("sp")) {

                            val openCameraIntent = Intent(this, CaptureActivity::class.java)
                            startActivityForResult(openCameraIntent, 0) // Request
                            // code
                            // 0
                        } else {
                            DialogUtils.showToastRes(this, R.string.author_forbidden)
                        }
                    }

                    R.id.customer_layout -> {
                        if (hasPermission("kh")) {
                            // Uses a cached server answer when one exists. Otherwise
                            // openPermissionedPage asks the server and stores the answer under
                            // this same key, since "往来单位" with type 2 gets "编辑" appended.
                            if (permissions.containsKey("往来单位编辑")) {
                                if (permissions["往来单位编辑"] ?: false) {
                                    val intent = Intent(MainActivity@ this, AddnewCustomer::class.java)
                                    intent.putExtra("title", "新增往来单位")
                                    intent.putExtra("isaddnew", true)
                                    startActivity(intent)
                                } else {
                                    DialogUtils.showToastRes(MainActivity@ this, R.string.author_forbidden)
                                }
                            } else {
                                openPermissionedPage("往来单位", 2)
                            }
                        } else {
                            DialogUtils.showToastRes(MainActivity@ this, R.string.author_forbidden)
                        }
                    }

                }

                return
            }
        }

        when (i) {

            R.id.actionmenu -> if (hasPermission("sz")) {
                val intent = Intent(this, Settings::class.java)
                startActivity(intent)
            } else {
                Toast.makeText(MainActivity@ this, R.string.author_forbidden, Toast.LENGTH_SHORT).show()
            }

            // Offline mode skips the three-item dropdown and opens the order-type grid directly.
            R.id.actionadd -> if (BaseApplication.isOfflineMode()) {
                showFunctionMenu()
            } else {

                popupWindow = PopupWindow(popView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true)

                popupWindow!!.setBackgroundDrawable(BitmapDrawable())
                popupWindow!!.isFocusable = false
                popupWindow!!.isOutsideTouchable = true
                popupWindow!!.contentView = popView
                popupWindow!!.update()
                popupWindow!!.showAsDropDown(addNew)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the base class sees it while it builds the layout.
        actionBarEnabled = false
        super.onCreate(savedInstanceState)
        setupViews()
        PermissionManager(MainActivity@ this, "model").setPermissionListener(object : PermissionManager.PermissionListener {
            override fun onLoaded(map: Map<String, Boolean>) {
                // The map is replaced here, before loadUserPermissions runs, so entries added
                // later by putAll go into the map that is kept.
                permissions = HashMap(map)
                for (s in StringUtils.getLabelMap().keys) {
                    if (hasPermission(s)) {
                        allowedKeys.add(s)
                    }

                }
                // six entries per page
                val pageCount = if (allowedKeys.size % 6 == 0) allowedKeys.size / 6 else allowedKeys.size / 6 + 1
                // Fourteen allowed keys give 14 % 6 = 2, so 14 / 6 + 1 = 3 pages; the last page
                // gets keys 12 and 13 under arguments "0" and "1".
                val fragArr = arrayOfNulls<HomeFragment>(pageCount)

                for (i in 0 until pageCount) {
                    val args = Bundle()
                    // takeWhile cuts the slot range short on the last page, so no index past
                    // allowedKeys is read.
                    for (j in (0..5).takeWhile { it + (i * 6) < allowedKeys.size }) {
                        args.putString(j.toString(), allowedKeys[j + (i * 6)])
                    }
                    args.putInt("position", i)
                    val item = HomeFragment()
                    item.setPermissions(permissions)
                    item.setArguments(args)
                    fragArr[i] = item
                }
                // Every slot was filled by the loop above, so requireNoNulls turns the array into
                // a non-null one.
                pages = fragArr.requireNoNulls()
                adapter.notifyDataSetChanged()
                cursor.setCount(adapter.getCount())
                loadUserPermissions()
                initScanner()
            }
        })

    }

    /**
     * The home background is held only while the activity is visible and is dropped again in
     * onStop.
     */
    override fun onResume() {
        super.onResume()
        findViewOrThrow<View>(R.id.contentPanel).setBackgroundResource(R.drawable.home_bg)
    }

    override fun onStop() {
        super.onStop()
        findViewOrThrow<View>(R.id.contentPanel).setBackgroundDrawable(null)
    }


    /**
     * Adds the "ordergoods" flags into the existing map, starts the "System_Demail" load without a
     * listener, then starts the company-info chain.
     */
    fun loadUserPermissions() {

        PermissionManager(this, "ordergoods")
                .setPermissionListener(object : PermissionManager.PermissionListener {
                    override fun onLoaded(map: Map<String, Boolean>) {
                        permissions.putAll(map)
                    }
                })

        PermissionManager(this, "System_Demail").load()
        checkCompanyInfo()
    }

    fun checkAuthorization() {
        val listener: ErrorListener = object : ErrorListener {
            override fun onRequestError(failedMessage: String, e: Exception?) {
                if (e != null) {
                    e.printStackTrace()
                }
            }

            override fun onDataLoaded(list: List<Map<String, String>>, keyword: Array<String>, empty: Boolean) {}
            // Stores the raw JSON under "authorize" in default preferences before any check, so it
            // is saved even if a later branch exits.
            override fun onJsonLoaded(json: JSONObject) {
                try {
                    val editor = PreferenceManager.getDefaultSharedPreferences(this@MainActivity).edit()
                    editor.putString("authorize", json.toString())
                    editor.apply()
                    // Any difference between the installed versionName and "CSVersion" starts the
                    // version check; it is an equality test, not an ordering.
                    if (packageManager.getPackageInfo(packageName, 0).versionName != json.getString("CSVersion")) {
                        AppUtil.checkAppVersion(this@MainActivity, json.getString("CSVersion"))
                    }
                    if (json.has("Day")) {
                        val day = json.getInt("Day")
                        // A negative "Day" means expired: the cache is cleared and Login is
                        // started without finishing this activity. Values from 0 to 7 only show a
                        // warning, and larger values do nothing.
                        if (day < 0) {
                            DialogUtils.showToast(this@MainActivity, "授权服务已到期！")
                            PermissionManager.clearCache()
                            val intent = Intent(this@MainActivity, Login::class.java)
                            startActivity(intent)
                        } else if (day <= 7) {
                            DialogUtils.showMessageDialog(this@MainActivity, StringUtils.concat("你的授权时间", day, "天后到期！"), null)
                        }
                    } else if (json.has("Result") || json.has("错误")) {
                        DialogUtils.showToast(this@MainActivity, json.getString("错误"))
                        PermissionManager.clearCache()
                        setResult(Activity.RESULT_OK, Intent())
                        finish()
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

            }
        }
        request!!.query(listener, "outtime")
    }

    /**
     * If this activity's popup is showing, it is dismissed and false is returned. Otherwise each
     * page's popup is asked in turn, and true comes back only when some page's dismissPopup
     * returned false, which stops the loop.
     */
    fun dismissPopup(): Boolean {
        var dismissed = true
        if (popupWindow != null) {
            if (popupWindow!!.isShowing) {
                popupWindow!!.dismiss()
                return !dismissed
            }
        }
        for (i in pages.indices) {
            if (!pages[i].dismissPopup()) {
                dismissed = false
                break
            }
        }
        return !dismissed
    }

    /**
     * A key that is absent or set to null reads as false.
     */
    fun hasPermission(key: String): Boolean {
        return permissions[key] ?: false
    }

    override fun setContentLayout() {
        setContentView(R.layout.mainlayout)
    }

    override fun initToolbar() {

    }

    fun checkCompanyInfo() {
        // Demo mode skips company info, and with it the whole downloadDatabase step.
        if (!BaseApplication.isDemo()) {
            fetchCompanyInfo()
        }
    }

    fun showFunctionMenu() {
        val view = View.inflate(this, R.layout.activity_warnning, null)
        val gridView = view.findViewById<View>(R.id.gridView) as GridView
        gridView.horizontalSpacing = 0
        val adapter = AuditItemAdapter(this)
        adapter.setData(AppUtil.getAuditTypeMap())
        gridView.adapter = adapter
        // The grid popup is square at 80% of the screen width, so a 1080 px screen gives 864 by
        // 864. The negative x offset shifts it left by its full width from the add button.
        val popWin_h_w = (resources.displayMetrics.widthPixels * 0.8f).toInt()
        popupWindow = PopupWindow(view, popWin_h_w, popWin_h_w)
        popupWindow!!.animationStyle = R.style.mainanimation
        popupWindow!!.setBackgroundDrawable(BitmapDrawable())
        popupWindow!!.isFocusable = false
        popupWindow!!.isOutsideTouchable = true
        popupWindow!!.showAsDropDown(addNew, -popWin_h_w, 0)
        adapter.setOnItemSelectListener(object : AuditItemAdapter.OnItemSelectListener {
            override fun onItemSelected(position: Int, item: String) {
                // An item with no permission key looks up null, which reads as denied. An item
                // with no order type defaults to 0 and so needs "yw".
                val s = StringUtils.getPermissionKeys()[item]
                val orderType = StringUtils.getOrderTypeMap()[item] ?: 0
                if (permissions[s] ?: false) {
                    // Order types 5 and 6 need "dd", and every other type needs "yw", on top of
                    // the item's own permission.
                    if (orderType == 5 || orderType == 6) {
                        if (hasPermission("dd")) {
                            PermissionManager.startOrderAdd(this@MainActivity, orderType, item, null)
                        } else {
                            DialogUtils.showToastRes(this@MainActivity, R.string.author_forbidden)
                        }
                    } else {
                        if (hasPermission("yw")) {
                            PermissionManager.startOrderAdd(this@MainActivity, orderType, item, null)
                        } else {
                            DialogUtils.showToastRes(this@MainActivity, R.string.author_forbidden)
                        }
                    }
                } else {
                    DialogUtils.showToastRes(this@MainActivity, R.string.author_forbidden)
                }
                // The menu closes after every selection, whether or not the order screen opened.
                dismissPopup()
            }

        })
    }

    /**
     * After the base class's handling, the scanned code opens the goods list filtered by that
     * code.
     */
    override fun onScanResult(code: String) {
        super.onScanResult(code)
        val intent = Intent(this@MainActivity, GoodsManage::class.java)
        intent.putExtra("filter", code)
        startActivity(intent)
    }

    fun openPermissionedPage(baseInfo: String, type: Int) {
        // Type 1 uses baseInfo itself as the cache key, and any other type appends "编辑". These
        // keys are the ones onClick later checks in permissions.
        val title = if (type == 1) baseInfo else baseInfo + "编辑"

        val listener = object : DataCallback {
            override fun onRequestError(failedMessage: String, e: Exception?) {
                if (e != null) {
                    e.printStackTrace()
                }
                DialogUtils.showToast(this@MainActivity, failedMessage)
            }

            override fun onDataLoaded(list: List<Map<String, String>>, keyword: Array<String>, empty: Boolean) {
                if (!empty) {
                    val map = list[0]
                    // A granted answer is cached as true before navigating. "商品信息" opens the goods
                    // list whatever the type, and "往来单位" opens either the add-customer or the
                    // customer-management screen.
                    if (AppUtil.isTrue(map["权限"])) {
                        permissions.put(title, true)
                        when (baseInfo) {
                            "往来单位" -> {
                                if (type != 1) {
                                    val addNewCust = Intent(this@MainActivity, AddnewCustomer::class.java)
                                    addNewCust.putExtra("title", "新增往来单位")
                                    addNewCust.putExtra("isaddnew", true)
                                    startActivity(addNewCust)
                                } else {
                                    val intent1 = Intent(MainActivity@ this@MainActivity, Customer_Manage::class.java)
                                    intent1.putExtra("title", "往来单位管理")
                                    startActivity(intent1)
                                }
                            }
                            "商品信息" -> {
                                val intent2 = Intent(MainActivity@ this@MainActivity, GoodsManage::class.java)
                                intent2.putExtra("title", "商品列表")
                                startActivity(intent2)
                            }
                        }

                    } else {
                        // Codes -1 and -2 only show an error and are not cached, so the next tap
                        // asks the server again. Any other denial is cached as false.
                        if (AppUtil.toInt(map["权限"]) == -1) {
                            DialogUtils.showToast(this@MainActivity, "明细权限项参数不正确")
                        } else if (AppUtil.toInt(map["权限"]) == -2) {
                            DialogUtils.showToast(this@MainActivity, "信息类型参数不正确")
                        } else {
                            permissions.put(title, false)
                            DialogUtils.showToastRes(this@MainActivity, R.string.author_forbidden)
                        }
                    }
                }
            }

        }
        // Sends query 83 with the logged-in user id, baseInfo and type. An empty result does
        // nothing.
        request!!.query(listener, 83, BaseApplication.getLoginUserId(), baseInfo, type)
    }

    /**
     * Reads straight from the pages array, so replacing pages and calling notifyDataSetChanged is
     * enough to rebuild the pager.
     */
    private inner class FMPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            return pages.size
        }

        override fun notifyDataSetChanged() {
            super.notifyDataSetChanged()
            for (i in 0 until count) {
                getItem(i)
            }
        }

        override fun getItem(position: Int): Fragment {
            return pages[position]
        }
    }

}
