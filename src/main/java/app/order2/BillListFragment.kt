/*
 * Shows a paged, searchable list of bills with a running amount total, either from the server or
 * from locally stored offline bills. onViewCreated reads the fragment arguments, wires the views
 * and the adapter, and registers permission listeners that fill the shared permissions map and
 * flags. The first load starts when the enter animation ends: loadData sends positional parameters
 * to the current price provider, pageFilter drops rows, and the response listener appends or
 * merges rows while keeping totalAmount in step. In offline mode, checkbox taps drive `selected`,
 * which swaps the total line for a select bar; selected bills go to the bill submitter, whose
 * report callback rewrites the list. A tapped row opens a detail screen with its row index as
 * request code, so a RESULT_OK can remove that row and take its amount off the total.
 */
package app.order2

import app.adapter.SortableListAdapter as BaseListViewAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import com.fensatra.resources.R
import com.fensatra.t1fy.activity.BaseActivity
import com.fensatra.t1fy.activity.BaseApplication
import com.fensatra.t1fy.activity.Orders_Detail
import pricing.DataCallback as DataResponseListener
import kotlinx.android.synthetic.main.listmaincontain.*
import app.order.DataResult
import app.order3.PriceProviderFactory as DataCaptureFactory
import app.order3.DialogUtils
import app.order3.AppUtil as Misc
import app.order3.BillSubmitter as OfflineBillOperator
import app.order3.PermissionManager
import app.order3.PopupHelper as PopWindowsHelper
import app.order3.StringUtils
import views.XListView
import java.math.BigDecimal
import java.util.Date
import kotlin.properties.Delegates

/**
 * Open, so subclasses can change loading, binding, arguments and detail bundles through the open
 * and protected open members.
 */
open class BillListFragment : ActionBarFragment(), View.OnClickListener {

    // ── State fields ──────────────────────────────────────────────────

    var hint: String by observableNotify(Delegates, "") { o, n ->
        search_text.hint = n
    }

    /**
     * The date range sent with every query; restoreArguments fills it from the arguments and
     * onSearchSubmit fills it from the date popup.
     */
    var startDate = ""
    var endDate   = ""
    /**
     * Starts as -1 when the bundle has no "ordertypeid". It decides the transfer layout (7),
     * amount masking (0 and 5) and which permission key a new bill needs.
     */
    var orderTypeId = 1
        private set
    var orderNo   = ""
        private set

    var notes       = ""
        private set
    var additional  = ""
        private set

    var totalAmount: BigDecimal = BigDecimal.ZERO

    /**
     * The next page to fetch; it is incremented only after a non-empty page is appended, and
     * removeAndReload resets it to 1.
     */
    var pageNo   = 1
    /**
     * Sent as the page size with each query; it cannot be changed from outside.
     */
    var pageSize = 20
        private set

    var staffId     = 0
        private set
    var partnerId   = 0
        private set
    var stockId     = 0
        private set
    var departId    = 0
        private set
    var auditStatus = 0
        private set
    var gId         = 0
        private set
    var billState   = 0
        private set

    // ── Permission flags ──────────────────────────────────────────────

    var draft           = false    // 业务草稿
    var viewCost        = false    // 查看成本权限
    var viewAmount      = false    // 查看金额权限
    var businessHistory = false    // 经营历程

    /**
     * Permission results merged from the "ordergoods" and "model" listeners, with later keys
     * overwriting earlier ones. onPageSelected and onAttachPage read it.
     */
    var permissions: Map<String, Boolean> = emptyMap()

    // ── Flags ─────────────────────────────────────────────────────────

    /** true  → local/offline mode; false → server/online */
    var offline: Boolean by Delegates.observable(false) { _, _, new ->
        selected = 0
        // Setting the flag also swaps the data source and clears the selection. Because the
        // observer runs after the new value is stored, a windowsHelper built here for the first
        // time already sees the new mode.
        dataCapture = DataCaptureFactory.createPriceProvider(context, if (new) 2 else DataCaptureFactory.FORCE_NET)
        (windowsHelper.contentView.findViewById(R.id.choice) as TextView).visibility =
            if (new) View.VISIBLE else View.GONE
    }

    /**
     * In offline mode this chooses between the unsubmitted bills and the uploaded ones. It sends a
     * 1 or 0 with each query and sets the popup's choice label.
     */
    var complete: Boolean by Delegates.observable(false) { _, _, new ->
        (windowsHelper.contentView.findViewById(R.id.choice) as TextView).text =
            if (new) "未提交" else "已上传"
    }

    /**
     * Read only once, in onViewCreated, so a subclass must set it before the view is created.
     */
    var pullRefreshEnabled = true
    private var pullLoadEnabled = true

    /** Number of checked rows; swaps the total line for the multi-select bar. */
    var selected: Int by Delegates.observable(0) { _, old, new ->
        if (new > 0 && old <= 0) {
            // The views are swapped only when the count crosses zero, so the bar is never added
            // twice and the total line is never removed twice while the count moves between
            // positive values.
            containlayout.apply {
                removeView(totalcount)
                addView(multiSelectView)
            }
            // For the uploaded list the action icon becomes delete; for unsubmitted bills it
            // becomes the confirm icon.
            actionResId = if (complete) R.drawable.ic_delete_white_24dp else R.drawable.editok
        } else if (old > 0 && new <= 0) {
            containlayout.apply {
                removeView(multiSelectView)
                addView(totalcount)
            }
            actionResId = R.drawable.main_new
        }
    }

    // ── Lazy collaborators ────────────────────────────────────────────

    val report: OfflineBillOperator.ReportCallback by lazy {
        // Receives the outcome from the bill submitter started in onAttachPage; the deleted flag
        // tells a deletion apart from an upload.
        object : OfflineBillOperator.ReportCallback {
            override fun onSubmitFinished(deleted: Boolean, success: Int, failed: Int) {
                if (deleted) {
                    DialogUtils.showAlertDialog(context, "成功删除" + success + "张已上传单据", null)
                    selected = 0
                    actionResId = R.drawable.main_new
                    // After a deletion the list is fetched again from page 1.
                    removeAndReload()
                } else {
                    DialogUtils.showAlertDialog(context, "同步完成:成功" + success + "张,失败" + failed + "张", null)
                    // After an upload the view switches to the uploaded list without reloading.
                    // Only rows whose "success" value is true are kept.
                    complete = true
                    selected = 0
                    actionResId = R.drawable.main_new
                    adapter.setItems(adapter.items.filter { Misc.isTrue(it["success"]) })
                    // The total is rebuilt from the remaining rows. For example, kept rows of 40
                    // and 60 give a total of 100.
                    totalAmount = adapter.items.fold(BigDecimal.ZERO) { total, i -> add2(total, Misc.parse(i["金额"])) }
                    bindTotals(emptyMap())
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Built on first use, from onAttachPage, and tied to the report callback above.
     */
    val operator: OfflineBillOperator by lazy { OfflineBillOperator(context, report) }

    /**
     * The bottom bar shown while rows are checked; its three buttons route to onClick for select
     * all, invert and cancel.
     */
    val multiSelectView: View by lazy {
        val view = View.inflate(context, R.layout.bottomlayout, null)
        (view.findViewById(R.id.actionbtn) as TextView).apply {
            setOnClickListener(this@BillListFragment)
            // The labels are set here, not in the layout, so the same layout can serve other
            // screens.
            text = "全选"
        }
        (view.findViewById(R.id.button) as TextView).apply {
            setOnClickListener(this@BillListFragment)
            visibility = View.VISIBLE
            text = "反选"
        }
        (view.findViewById(R.id.delbtn) as TextView).apply {
            setOnClickListener(this@BillListFragment)
            visibility = View.VISIBLE
            text = "取消"
        }
        view
    }

    /**
     * Called by the date popup with start, end and the id of the clicked view. The search text is
     * cleared first so the new query is not narrowed by an old keyword.
     */
    var onSearchSubmit: (String, String, Int) -> Unit =
        { start, end, viewId ->
            search_text.setText("")
            if (offline && viewId == R.id.choice) {
                // In offline mode the choice entry switches between the unsubmitted and the
                // uploaded lists instead of changing dates.
                complete = !complete
                selected = 0
            } else {
                startDate = start
                endDate = end
            }
            removeAndReload()
        }
        /**
         * Subclasses can read it but cannot replace it.
         */
        private set

    /**
     * Built lazily; its first access may come from the offline or complete observer during
     * restoreArguments.
     */
    val windowsHelper: PopWindowsHelper by lazy {
        val helper = PopWindowsHelper.create()
        val view = LayoutInflater.from(context).inflate(R.layout.popdate, null)
        // Shows the custom range entry in the date popup.
        view.findViewById<View>(R.id.custom).visibility = View.VISIBLE
        if (offline) {
            val choice = view.findViewById(R.id.choice) as TextView
            choice.text = if (complete) "未提交" else "已上传"
            choice.visibility = View.VISIBLE
        }
        helper.setContentView(view)
        helper.setClickListener(helper.createClickListener(onSearchSubmit))
        helper
    }

    /** Drops rows the user may not see, unless an inspector with draft rights is browsing. */
    val pageFilter: (DataResult) -> DataResult = { o ->
        val iterator = o.rows.iterator()
        val inspector = arguments.getBoolean("inspector", false) && draft
        while (iterator.hasNext()) {
            // A row is kept when the viewer is an inspector, when its "单据状态" contains "草稿" and
            // draft is set, or when it contains "已过账" and businessHistory is set. Any other row is
            // removed in place from the result.
            val map = iterator.next()
            if (!inspector
                && !(StringUtils.nullToEmpty(map["单据状态"]).contains("草稿") && draft)
                && !(StringUtils.nullToEmpty(map["单据状态"]).contains("已过账") && businessHistory)
            ) {
                iterator.remove()
            }
        }
        o
    }

    /**
     * Built lazily through the open createAdapter, so a subclass can supply its own.
     */
    val adapter: BaseListViewAdapter<Map<String, String>> by lazy { createAdapter() }

    // ── Click handling ────────────────────────────────────────────────

    override fun onClick(v: View?) {
        // The three bar buttons store "true" or "false" under the "choice" key of each row, then
        // recompute selected, which swaps the bottom views.
        when (v?.id) {
            R.id.actionbtn -> {
                // Rows are cast to MutableMap because the choice flag is written into the row data
                // itself.
                adapter.items.forEach { row ->
                    (row as MutableMap<String, String>)["choice"] = true.toString()
                }
                // For example, with 12 rows loaded, selected becomes 12.
                selected = adapter.items.size
                adapter.notifyDataSetChanged()
            }
            R.id.button -> {
                adapter.items.forEach { row ->
                    (row as MutableMap<String, String>)["choice"] = (!Misc.isTrue(row["choice"])).toString()
                }
                // After inverting, selected is set by counting, because some rows may already have
                // been checked.
                selected = adapter.items.count { Misc.isTrue(it["choice"]) }
                adapter.notifyDataSetChanged()
            }
            R.id.delbtn -> {
                adapter.items.forEach { row ->
                    (row as MutableMap<String, String>)["choice"] = false.toString()
                }
                // Setting zero removes the bar and restores the total line and the add icon.
                selected = 0
                adapter.notifyDataSetChanged()
            }
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater?.inflate(R.layout.listmaincontain, container, false)

    /**
     * The first load happens here, when the slide-in finishes, not in onViewCreated.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation =
        if (enter) {
            AnimationUtils.makeInAnimation(context, false).apply {
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(a: Animation)  {}
                    override fun onAnimationEnd(a: Animation)    = reloadData()
                    override fun onAnimationRepeat(a: Animation) {}
                })
            }
        } else {
            // Exit slides out with no listener.
            AnimationUtils.makeOutAnimation(context, true)
        }

    /**
     * Open hook for the animation end; by default it does a full reload.
     */
    open fun reloadData() {
        removeAndReload()
    }

    /**
     * The rows and the total are cleared before loading so the total is rebuilt only from the
     * pages that follow.
     */
    open fun removeAndReload() {
        adapter.clearItems()
        totalAmount = BigDecimal.ZERO
        pageNo = 1
        loadData()
    }

    /** Reloads the first page while keeping the current page number for later "load more" calls. */
    protected open fun onPullRefresh() {
        // The unique flag routes the response into the merge branch of loadData; the response
        // listener clears it again.
        adapter.setUnique(true)
        val currentPage = pageNo
        pageNo = 1
        loadData()
        pageNo = currentPage
    }

    // ── Data loading ──────────────────────────────────────────────────

    open fun loadData() {
        // The query takes its arguments by position, so their order has to match what the provider
        // expects. The keyword is the current search box text and the login user id comes last.
        val params = mutableListOf<Any>(
            89,
            /* pageSize    */ pageSize,
            /* pageNo      */ pageNo,
            /* filterStart */ startDate,
            /* filterEnd   */ endDate,
            /* orderType   */ orderTypeId,
            /* orderNo     */ orderNo,
            /* staffId     */ staffId,
            /* partnerId   */ partnerId,
            /* stockId     */ stockId,
            /* auditStatus */ auditStatus,
            /* billState   */ billState,
            /* notes       */ notes,
            /* additional  */ additional,
            /* keyword     */ search_text.text.toString(),
            BaseApplication.getLoginUserId()
        )
        // Only offline queries carry the extra flag, which selects uploaded (1) or unsubmitted (0)
        // bills.
        if (offline) {
            params.add(if (complete) 1 else 0)
        }
        // An empty page never reaches this lambda (the listener shows a warning instead), so
        // pageNo only advances on real data.
        val listener = buildDataResponseListener(resp = { l, _ ->
            if (!StringUtils.isEmpty(l)) {
                if (!adapter.isUnique()) {
                    // Normal paging: the page number moves on and the row amounts are added to the
                    // total.
                    pageNo++
                    adapter.addAll(l)
                    totalAmount = l.fold(totalAmount) { total, i -> add2(total, Misc.parse(i["金额"])) }
                } else {
                    // A refresh adds the new rows and takes off the rows they replace.
                    totalAmount = l.fold(totalAmount) { total, i -> add2(total, Misc.parse(i["金额"])) }
                    // For example, with a total of 100, refresh rows of 30 and 20, and one
                    // replaced row of 30, the total becomes 100 + 50 − 30 = 120.
                    totalAmount = adapter.prependUnique(l).fold(totalAmount) { total, i -> subtract2(total, Misc.parse(i["金额"])) }
                    // Only a refresh updates the pull-down time.
                    containlist.setRefreshTime(Date())
                }
                // The total line is redrawn after every non-empty response.
                bindTotals(emptyMap())
            }
        })
        // pageFilter runs on the result before the rows reach the listener.
        dataCapture.queryListMapped(listener, pageFilter, params)
    }

    /**
     * Wraps a success lambda and a warning lambda into the provider's callback. The default
     * warning shows a toast.
     */
    protected fun buildDataResponseListener(
        resp: (List<Map<String, String>>, Array<String>) -> Unit,
        warning: (String, Exception?) -> Unit = { str, _ -> DialogUtils.showToast(context, str) }
    ): DataResponseListener = object : DataResponseListener {

        override fun onRequestError(message: String, e: Exception?) {
            // Replies that arrive after the fragment is detached are ignored, because the views
            // and context may be gone.
            if (isAdded) {
                warning(message, e)
                // The unique flag is cleared and both list indicators stop on error as well as on
                // success, so a failed refresh does not leave the next load in merge mode.
                adapter.setUnique(false)
                containlist.stopRefresh()
                containlist.stopLoadMore()
            }
        }

        override fun onDataLoaded(resultList: List<Map<String, String>>, keyword: Array<String>, empty: Boolean) {
            if (isAdded) {
                if (empty) {
                    // An empty result shows a fixed message instead of calling the success lambda.
                    warning("没有找到合适的内容", null)
                } else {
                    resp(resultList, keyword)
                }
                adapter.setUnique(false)
                containlist.stopRefresh()
                containlist.stopLoadMore()
            }
        }
    }

    /**
     * The map argument is ignored; the text comes only from totalAmount and the permission flags.
     */
    protected open fun bindTotals(map: Map<String, BigDecimal>) {
        var showAmount = viewAmount
        // For order type 0 the total also needs the cost right. With viewAmount true and viewCost
        // false, the total is shown as "***".
        if (orderTypeId == 0 && showAmount) {
            showAmount = showAmount && viewCost
        }
        if (showAmount) {
            totalcount.text = StringUtils.join("总金额：", Misc.formatAmount(totalAmount))
        } else {
            totalcount.text = "总金额：***"
        }
    }

    // ── Arguments ─────────────────────────────────────────────────────

    open fun restoreArguments(bundle: Bundle) {
        // Sets the search hint, and so search_text, through the hint observer.
        hint = "输入往来单位\\经手人\\单据编号查询"
        title = bundle.getString("title", "")
        startDate   = bundle.getString("startdate", "")
        endDate     = bundle.getString("enddate", "")
        orderTypeId = bundle.getInt("ordertypeid", -1)
        orderNo     = bundle.getString("orderno", "")
        staffId     = bundle.getInt("staffid", 0)
        partnerId   = bundle.getInt("partnerid", 0)
        stockId     = bundle.getInt("stockid", 0)
        departId    = bundle.getInt("departid", 0)
        gId         = bundle.getInt("g_ID", 0)
        notes       = bundle.getString("notes", "")
        additional  = bundle.getString("additional", "")
        // Setting offline here fires its observer, which replaces the data source and may build
        // the popup.
        offline     = bundle.getBoolean("offline", false)
        auditStatus = bundle.getInt("auditStatus", 0)
        billState   = bundle.getInt("billState", 0)
        // A missing "filter" key leaves the search box empty.
        search_text.setText(bundle.getString("filter"))
        // Always starts on the unsubmitted list, which also sets the popup label.
        complete = false
    }

    /**
     * Every row field is copied as a string. The list's filters, its mode flags, the order type
     * and a title made from the bill type are then added for the detail screen.
     */
    protected open fun createDetailBundle(item: Map<String, String>): Bundle {
        val extras = Bundle()
        for ((key, value) in item) {
            extras.putString(key, value)
        }
        extras.putInt("auditStatus", auditStatus)
        extras.putInt("billState", billState)
        extras.putString("单据ID", item["单据ID"])
        extras.putString("审核状态", item["审核状态"])
        extras.putString("单据状态", item["单据状态"])
        extras.putString("单据类型", item["单据类型"])
        extras.putString("title", StringUtils.join(item["单据类型"], "单据详情"))
        extras.putBoolean("offline", offline)
        extras.putBoolean("complete", complete)
        extras.putInt("type", orderTypeId)
        return extras
    }

    // ── Views ─────────────────────────────────────────────────────────

    protected open fun setupViews() {
        // The total line starts visible; the selected observer later swaps it out.
        totalcount.visibility = View.VISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // restoreArguments must run before the adapter and listeners are set up, because offline,
        // orderTypeId and the search text decide how they behave.
        showActionView = true
        showVane = true
        actionResId = R.drawable.main_new
        restoreArguments(arguments)
        setupViews()
        // prependUnique matches rows by this key when a refresh merges a page.
        adapter.setUniqueKey("单据ID")
        containlist.adapter = adapter
        search_text.imeOptions = EditorInfo.IME_ACTION_GO
        // Returning false lets the keyboard keep its default handling after the reload starts.
        search_text.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) removeAndReload()
            false
        }
        val searchText: TextView = search_text
        searchText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The search button is shown only while the box has focus and holds text, so
                // setting the text from code does not show it.
                if (searchText.isFocused) {
                    search_button.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                }
            }
        })
        search_button.setOnClickListener { removeAndReload() }
        // Updates the permission flags and the amount masking of the rows. Order types 0 and 5
        // need both the amount and the cost rights to show row amounts; other types need only the
        // amount right.
        PermissionManager(context, "ordergoods").setPermissionListener { item ->
            permissions = permissions + item
            viewAmount      = item["查看金额权限"] ?: false
            viewCost        = item["查看成本权限"] ?: false
            draft           = item["业务草稿"] ?: false
            businessHistory = item["经营历程"] ?: false
            if (orderTypeId != 0 && orderTypeId != 5) {
                adapter.isShowAll = viewAmount
            } else {
                adapter.isShowAll = viewAmount && viewCost
            }
        }
        // The list position includes header views, so they are subtracted to get the adapter
        // index.
        containlist.setOnItemClickListener { _, _, position, _ ->
            onPageSelected(position - containlist.headerViewsCount)
        }
        containlist.setPullLoadEnable(pullLoadEnabled)
        containlist.setPullRefreshEnable(pullRefreshEnabled)
        containlist.setXListViewListener(object : XListView.XListViewListener {
            // Load more fetches the page in pageNo and appends it.
            override fun onLoadMore() {
                loadData()
            }

            override fun onRefresh() {
                onPullRefresh()
            }
        })
        // Adds the "model" permissions to the same map without touching the flags.
        PermissionManager(context, "model").setPermissionListener {
            permissions = permissions + it
        }
    }

    // ── Adapter factory ───────────────────────────────────────────────

    protected open fun createAdapter(): BaseListViewAdapter<Map<String, String>> =
        object : BaseListViewAdapter<Map<String, String>>(context) {

            // Row binding is split into bindRow and bindCheck so subclasses can override either
            // one.
            override fun getLayoutResId(): Int = R.layout.oreder_results

            override fun bindView(holder: BaseListViewAdapter<Map<String, String>>.ViewHolder, position: Int) {
                // isShowAll is set by the "ordergoods" permission listener and decides whether row
                // amounts are masked.
                this@BillListFragment.bindRow(holder, position, isShowAll)
                this@BillListFragment.bindCheck(holder, position)
            }
        }

    /**
     * Generic in the holder type, but the holder is cast to the adapter's ViewHolder, so any other
     * type fails at runtime.
     */
    protected open fun <T> bindRow(
        holder: T,
        position: Int,
        showAmount: Boolean
    ) {
        val item = adapter.getItem(position) as Map<String, String>?
        if (item != null) {
            val viewHolder = holder as BaseListViewAdapter<Map<String, String>>.ViewHolder
            // transfer bills (type 7) show both warehouses instead of staff and partner
            if (orderTypeId == 7) {
                viewHolder.findView<TextView>(R.id.custNO).text    = item["仓库"]
                viewHolder.findView<TextView>(R.id.cust_comp).text = item["仓库2"]
            } else {
                viewHolder.findView<TextView>(R.id.custNO).text    = item["经手人"]
                viewHolder.findView<TextView>(R.id.cust_comp).text = item["往来单位名称"]
            }
            viewHolder.findView<TextView>(R.id.date).text         = item["单据日期"]
            viewHolder.findView<TextView>(R.id.no).text           = item["单据编号"]
            // Masked rows show "***" instead of the amount.
            viewHolder.findView<TextView>(R.id.money).text        =
                StringUtils.join("金额:", if (showAmount) Misc.formatAmount(item["金额"]) else "***")
            viewHolder.findView<TextView>(R.id.order_type).text   = item["单据类型"]
            viewHolder.findView<TextView>(R.id.audit_stat).text   = item["审核状态"]
            viewHolder.findView<TextView>(R.id.orderstat).text    = item["单据状态"]
        }
    }

    /**
     * Offline rows get a toggle checkbox. Online rows show the R.drawable.more icon, and no click
     * handler is set on it here.
     */
    protected open fun bindCheck(holder: BaseListViewAdapter<Map<String, String>>.ViewHolder, position: Int) {
        val check = holder.findView<ImageView>(R.id.imageView)
        if (offline) {
            // The row map is changed in place, so the choice survives rebinding and is seen by
            // onClick and the submitter.
            val item = adapter.getItem(position) as MutableMap<String, String>
            var isChecked = Misc.isTrue(item["choice"])
            check.setImageResource(
                if (isChecked) R.drawable.goods_cb_checked else R.drawable.goods_cb_default
            )
            check.setOnClickListener {
                // The click keeps its own copy of the state. Each tap flips it and moves selected
                // by one, so three taps on an unchecked row leave it checked and add one.
                isChecked = !isChecked
                selected += if (isChecked) +1 else -1
                item["choice"] = isChecked.toString()
                (it as ImageView).setImageResource(
                    if (isChecked) R.drawable.goods_cb_checked else R.drawable.goods_cb_default
                )
            }
            val remoteNo = holder.findView<TextView>(R.id.remoteNO)
            // The platform number and the "本地已上传" status are shown only in the uploaded list;
            // these labels replace the ones set by bindRow.
            remoteNo.visibility = if (complete) View.VISIBLE else View.GONE
            if (complete) {
                remoteNo.text = item["平台编号"]
                holder.findView<TextView>(R.id.audit_stat).text = "本地已上传"
                holder.findView<TextView>(R.id.orderstat).text = ""
            }
        } else {
            check.setImageResource(R.drawable.more)
        }
    }

    // ── onPageSelected ────────────────────────────────────────────────

    protected open fun onPageSelected(pageIndex: Int) {
        // The row's "单据类型" is mapped to a numeric type, and the "order_type_conf" permissions for
        // that type are requested first.
        val item = adapter.getItem(pageIndex) as Map<String, String>?
        if (item != null) {
            val type = Misc.toInt(StringUtils.getOrderTypeMap()[item["单据类型"]])
            val pm = PermissionManager(context, "order_type_conf")
            pm.setOrderTypeId(type)
            pm.setPermissionListener { map ->
                if (map["查看"] ?: false) {
                    val perms = permissions
                    // Opening needs three things: the view right for the type, the per-type key,
                    // and "dd" for an order type (5, 6) or "yw" otherwise.
                    if (Misc.isTrue(perms[StringUtils.getPermissionKeys()[item["单据类型"]]]) &&
                        Misc.isTrue(permissions[if (StringUtils.isPlatformOrderType(type)) "dd" else "yw"])
                    ) {
                        // The row index is used as the request code so onActivityResult can find
                        // the row again.
                        val intent = Intent(context, Orders_Detail::class.java)
                        intent.putExtras(createDetailBundle(item))
                        startActivityForResult(intent, pageIndex)
                        // The return skips the forbidden toast below when the screen opens.
                        return@setPermissionListener
                    }
                }
                // Shown whenever any of the checks fails.
                DialogUtils.showToastRes(context, R.string.author_forbidden)
            }
        }
    }

    // ── onActivityResult ──────────────────────────────────────────────

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK leaves the list unchanged.
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // The request code is the row index that was opened
            val item = adapter.getItem(requestCode) as Map<String, String>?
            val amount = item?.get("金额") ?: ""
            // The opened row's amount is taken off before the row is removed. For example, a total
            // of 500 and a row of 120 leave 380.
            totalAmount -= Misc.parse(amount)
            adapter.removeItemAt(requestCode)
            bindTotals(emptyMap())
            // All checks are cleared, so the selection bar is removed and the total line comes
            // back.
            adapter.items.forEach { (it as MutableMap<String, String>)["choice"] = false.toString() }
            selected = 0
            adapter.notifyDataSetChanged()
        }
    }

    // ── Page lifecycle ────────────────────────────────────────────────

    override fun onDetachPage() {
        super.onDetachPage()
        // Shows the date popup under the activity's title view; the activity must be a
        // BaseActivity.
        windowsHelper.show((activity as BaseActivity).findViewById(R.id.title))
    }

    override fun onAttachPage() {
        super.onAttachPage()
        // With rows checked, every loaded row goes to the submitter. The uploaded list saves
        // drafts and the other list confirms a submit, and the report callback handles the result.
        if (selected > 0) {
            operator.setBills(adapter.items as List<MutableMap<String, String>>)
            if (complete) operator.saveAllDrafts() else operator.confirmSubmit()
        } else {
            // With nothing checked, this starts a new bill of the type named in the arguments, if
            // the permissions allow it.
            val typeName = arguments.getString("ordertypename", "")
            val typeId = Misc.toInt(StringUtils.getOrderTypeMap()[typeName])
            // An order type (5, 6) needs platform or demo mode plus the "dd" right.
            // Otherwise orderTypeId is used and checked against "yw".
            if (StringUtils.isPlatformOrderType(typeId)) {
                // Platform order types show a warning outside platform or demo mode before any
                // right is checked.
                if (!BaseApplication.isPlatformOrDemo()) {
                    DialogUtils.showToastRes(context, R.string.platformwanning)
                } else {
                    val perms = permissions
                    if (Misc.isTrue(perms[StringUtils.getPermissionKeys()[typeName]]) && Misc.isTrue(permissions["dd"])) {
                        PermissionManager.startOrderAdd(context, typeId, typeName, null)
                    } else {
                        DialogUtils.showToastRes(context, R.string.author_forbidden)
                    }
                }
            } else {
                val perms = permissions
                if (Misc.isTrue(perms[StringUtils.getPermissionKeys()[typeName]]) && Misc.isTrue(permissions["yw"])) {
                    // This branch passes orderTypeId, not the typeId looked up from the name.
                    PermissionManager.startOrderAdd(context, orderTypeId, typeName, null)
                } else {
                    DialogUtils.showToastRes(context, R.string.author_forbidden)
                }
            }
        }
    }
}
