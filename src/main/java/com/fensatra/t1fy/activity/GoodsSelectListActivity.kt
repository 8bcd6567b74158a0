/*
 * Lets the user pick goods for an order from a category tree in a drawer and a paged goods list,
 * then hands the picks back to the calling screen. Closing the drawer while the menu is empty
 * loads the top categories, and expanding a node loads its children once. Tapping a category name
 * loads that category's goods. Checking a goods row puts it into selectedItems and then either
 * fetches its price or sends it through batch selection, using the BatchinfoChoose screen or, for
 * order type 950, an in-process batch query with dialogs. reorderSelected is the exit path: it
 * sorts the picks, sends the next manual-cost item without a batch to batch selection, and once
 * none is left it stores the list in CommonData.pendingBundle and finishes with result code 9.
 */
package com.fensatra.t1fy.activity

import app.adapter.SortableListAdapter as BaseListViewAdapter
import android.animation.Animator
import android.animation.TimeInterpolator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import pricing.Callback
import pricing.DataCallback
import com.fensatra.resources.R
import app.order.TreeNode as Node
import app.order.DataResult as QueryResult
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import app.order3.CommonData
import app.order3.DialogUtils
import app.order3.AppUtil as Misc
import app.order3.ParcelableList
import app.order3.ParcelableMap
import app.order3.PriceProviderFactory
import app.order3.PrefsUtil as SpUtil

class GoodsSelectListActivity : GoodsManage() {

    private val cachedViews = HashMap<Int, View?>()

    /**
     * Extras are read on first use, and a missing extra falls back to the default given here, for
     * example outorin 1 and ordertypeid 5.
     */
    private val unitId: Int by lazy { intent.getIntExtra("partnerid", 0) }
    private val stockId: Int by lazy { intent.getIntExtra("storeid", 0) }
    private val singlePick: Boolean by lazy { intent.getBooleanExtra("singel", false) }
    private val outorin: Int by lazy { intent.getIntExtra("outorin", 1) }
    private val staffId: Int by lazy { intent.getIntExtra("staffid", 0) }

    /**
     * Picks collected so far, filled by several asynchronous callbacks. reorderSelected rewrites
     * it in place, while unchecking in openGoodsAt replaces it with a filtered copy.
     */
    private var selectedItems: MutableList<MutableMap<String, String>> = ArrayList()

    private val vipNo: String? by lazy { intent.getStringExtra("memcardno") }
    /**
     * Set once in onCreate, then written into "数量" of every item newly picked here or returned by
     * BatchinfoChoose.
     */
    private var defaultNumber: String = ""
    private val departID: Int by lazy { intent.getIntExtra("departId", 0) }
    private val fmPov: Int by lazy { intent.getIntExtra("fmPov", 1) }
    /**
     * Rows already on the order, read once from the shared pendingBundle under "goodslist", or an
     * empty list when absent. addGoodsItem uses them to spot goods already present, and its mapper
     * uses them to drop batches that are already there.
     */
    private val alreadyPicked: List<MutableMap<String, String>> by lazy {
        val wrapper = CommonData.pendingBundle.getParcelable<ParcelableList<MutableMap<String, String>>>("goodslist")
        var result: List<MutableMap<String, String>> = emptyList()
        if (wrapper != null && !CommonData.isEmpty(wrapper.getItems())) {
            result = wrapper.getItems()
        }
        result
    }

    private val ordertypeid: Int by lazy { intent.getIntExtra("ordertypeid", 5) }

    /**
     * Root of the category tree, holding an empty map. Its nodes list backs menuAdapter, and its
     * callback refreshes the drawer list.
     */
    private val root: Node.RootNode<MutableMap<String, String>> by lazy {
        Node.RootNode<MutableMap<String, String>>(HashMap()).apply {
            isReady = true
            menuAdapter.setItems(this.nodes)
            setCallback(object : Callback {
                override fun invoke() {
                    menuAdapter.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * Draws each tree node as a row with a selection checkbox, an arrow that expands the node and
     * a name that opens the node's goods.
     */
    private val menuAdapter: BaseListViewAdapter<Node<MutableMap<String, String>>> by lazy {
        object : BaseListViewAdapter<Node<MutableMap<String, String>>>(this) {
            private var indent: Int = 0
            private val res: Resources = resources

            override fun getLayoutResId(): Int {
                return R.layout.tree_view_item
            }

            override fun bindView(holder: ViewHolder, position: Int) {
                val view: TextView = holder.findView<TextView>(R.id.itemName)
                val box: CheckBox = holder.findView<CheckBox>(R.id.checked)
                val icon: ImageView = holder.findView<ImageView>(R.id.icon)
                val node: Node<MutableMap<String, String>>? = getItem(position) as Node<MutableMap<String, String>>?
                if (node != null) {
                    box.visibility = View.VISIBLE
                    box.isChecked = node.isSelected
                    // In single-pick mode any checkbox change at once gathers the goods of all
                    // checked categories and ends the screen through showHelp.
                    box.setOnClickListener { it ->
                        node.isSelected = (it as CheckBox).isChecked
                        if (singlePick) {
                            showHelp()
                        }
                    }
                    val params: LinearLayout.LayoutParams =
                        icon.layoutParams as LinearLayout.LayoutParams
                    icon.setImageDrawable(
                        res.getDrawable(R.drawable.ic_keyboard_arrow_right_white_36pt)
                    )
                    // The arrow points down at 90 degrees for an expanded node. The 1 ms animation
                    // puts a recycled row's arrow at the right angle with no visible turn.
                    val angle: Float = if (node.isExpanded) 90f else 0f
                    if (icon.rotation != angle) {
                        icon.animate().rotation(angle).setDuration(1L)
                            .setListener(null).start()
                    }
                    // The indent step is taken once, from the first bound icon: a left padding of
                    // 8 px gives 16 px per level, so a node at depth 3 gets a 32 px margin.
                    if (indent <= 0) {
                        indent = icon.paddingLeft * 2
                    }
                    // indent by tree depth, top level has no margin
                    params.leftMargin = indent *
                            (if (node.depth - 1 >= 0) node.depth - 1 else 0)
                    icon.layoutParams = params
                    icon.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // The target angle is read before the node's state flips, so an
                            // expanded node turns back to 0.
                            view.animate().rotation(if (node.isExpanded) 0f else 90f)
                                .setInterpolator(AccelerateInterpolator() as TimeInterpolator)
                                .setDuration(200L)
                                .setListener(object : Animator.AnimatorListener {
                                    // Fresh for each click. Android calls onAnimationEnd after
                                    // onAnimationCancel, so without this flag a cancelled
                                    // animation would toggle the node twice.
                                    private var handled = false

                                    // Expansion flips once, on cancel or on end, so a cut-short
                                    // animation still toggles the node. Children are fetched only
                                    // while children is null, that is, on the first expand.
                                    override fun onAnimationEnd(animator: Animator) {
                                        if (handled) return
                                        handled = true
                                        node.isExpanded = !node.isExpanded
                                        if (node.children == null) {
                                            loadChildren(node)
                                        }
                                    }

                                    override fun onAnimationRepeat(animator: Animator) {}

                                    override fun onAnimationCancel(animator: Animator) {
                                        if (handled) return
                                        handled = true
                                        node.isExpanded = !node.isExpanded
                                        if (node.children == null) {
                                            loadChildren(node)
                                        }
                                    }

                                    override fun onAnimationStart(animator: Animator) {}
                                }).start()
                        }
                    })
                    // The label is the value stored under the fifth column title.
                    view.text = node.value[columnTitles[4]]
                    view.setOnClickListener {
                        // onMenuItemClick sets categoryId again from the same node and reloads the
                        // goods list for it.
                        categoryId = Misc.toInt(node.value["商品ID"])
                        onMenuItemClick(position)
                    }
                }
            }
        }
    }

    /**
     * Fetches the price data for one picked item. GoodsPriceFiller then writes the result into the
     * same map, so the entry in selectedItems is updated in place.
     */
    private fun submitItem(map: MutableMap<String, String>) {
        val callback = createLoadCallback(GoodsPriceFiller(map))
        val outType: Int = outorin
        // Order type 7 always sends 0 here. Other types pass outorin on unchanged.
        val inout: Int = if (ordertypeid == 7) 0 else outType
        val list2: MutableList<Any?> = ArrayList()
        list2.add(94)
        list2.add(ordertypeid)
        list2.add(Misc.toInt(map["商品ID"]))
        list2.add(unitId)
        list2.add(Misc.toInt(map["单位ID"]))
        list2.add(stockId)
        // Platform or demo logins send the staff id from the intent. Other logins send
        // BaseApplication.getId().
        if (BaseApplication.isPlatformOrDemo()) {
            list2.add(staffId)
        } else {
            list2.add(BaseApplication.getId())
        }
        list2.add(intent.getIntExtra("pricerate", 0))
        list2.add(intent.getStringExtra("orderdate"))
        list2.add(BaseApplication.getLoginUserId())
        list2.add(inout)
        list2.add(vipNo)
        list2.add(departID)
        // Quantity in base units: "单位换算率" 12 and "数量" 2 send 24.0.
        list2.add(
            Misc.toBigDecimal(map["单位换算率"])
                .multiply(Misc.toBigDecimal(map["数量"]))
                .toDouble()
        )
        request.queryListWithLoading(callback, list2, false)
    }

    /**
     * Flags picks that match a freshly loaded goods row by "商品ID". The flag goes onto the matching
     * entries of selectedItems, not onto the loaded row.
     */
    private fun markChosen(map: Map<String, String>) {
        if (!CommonData.isEmpty(selectedItems)) {
            val chosen: MutableList<MutableMap<String, String>> = ArrayList()
            for (o1 in selectedItems) {
                if (map["商品ID"] == o1["商品ID"]) {
                    chosen.add(o1)
                }
            }
            for (map1 in chosen) {
                map1["choice"] = "true"
            }
        }
    }

    /**
     * Runs repeatedly until the screen ends. Each pass handles at most one item that still needs a
     * batch and then waits for that batch to come back before it runs again.
     */
    private fun reorderSelected() {
        // items with a batch come first, the rest once per goods id
        if (!CommonData.isEmpty(selectedItems)) {
            val buckets: MutableMap<Int, MutableList<MutableMap<String, String>>> = LinkedHashMap()
            for (m in selectedItems) {
                // Bucket 1 holds manual-cost items that already carry a "批号" key. The
                // LinkedHashMap keeps the entries of each bucket in their original order.
                val key = if (isManualCost(m) && m.containsKey("批号")) 1 else 0
                // Example: [X manual cost with "批号", Y goods 7, Y2 goods 7, Z manual cost without
                // "批号", goods 9] becomes [X, Y, Z]. Z is then found at index 2.
                buckets.getOrPut(key) { ArrayList() }.add(m)
            }

            selectedItems.clear()
            selectedItems.addAll(buckets[1] ?: emptyList())
            val noBatch: MutableList<MutableMap<String, String>>? = buckets[0]
            if (noBatch != null) {
                val counters: MutableSet<Any?> = HashSet<Any?>()
                val ordered: MutableList<MutableMap<String, String>> = ArrayList()
                for (item: MutableMap<String, String> in noBatch) {
                    // HashSet.add returns false for an id already seen, so only the first entry
                    // per goods id is kept. Entries in bucket 1 are never deduplicated.
                    if (counters.add(Misc.toInt(item["商品ID"]))) {
                        ordered.add(item)
                    }
                }
                selectedItems.addAll(ordered)
            }
        }

        // the first item that still needs a batch number is handled before returning the result
        var found: Int = -1
        var i = 0
        val it: MutableIterator<MutableMap<String, String>> = selectedItems.iterator()
        while (it.hasNext()) {
            val m: Map<String, String> = it.next()
            if (isManualCost(m) && !m.containsKey("批号")) {
                found = i
                break
            }
            i++
        }

        if (found >= 0) {
            // Request code 1 makes onActivityResult, or addGoodsItem with auto set to true, call
            // this method again once the batch is chosen. The item is removed because the chosen
            // batch rows are added as new entries.
            chooseBatch(selectedItems[found], 1)
            selectedItems.removeAt(found)
        } else {
            val intent2 = Intent()
            val bundle: Bundle = Bundle()
            bundle.putParcelable(
                "selectgoods",
                ParcelableList<MutableMap<String, String>>(selectedItems) as Parcelable
            )
            // The list travels in the shared CommonData.pendingBundle under "selectgoods", not in the
            // result intent, which only carries the "ok" flag. Result code 9 is the same one
            // onActivityResult accepts.
            CommonData.pendingBundle = bundle
            intent2.putExtra("ok", true)
            setResult(9, intent2)
            finish()
        }
    }

    /**
     * Outside order type 950, a separate screen picks the batch, and its result comes back through
     * onActivityResult with the same request code. Type 950 resolves batches here, and the flow
     * continues automatically only when requestCode is 1.
     */
    private fun chooseBatch(map: MutableMap<String, String>, requestCode: Int) {
        if (ordertypeid != 950) {
            val i = Intent(
                this as Context,
                BatchinfoChoose::class.java
            )
            i.putExtra("goodsid", Misc.toInt(map["商品ID"]))
            i.putExtra("storeid", stockId)
            i.putExtra("item", ParcelableMap(map) as Parcelable)
            startActivityForResult(i, requestCode)
        } else {
            addGoodsItem(map, requestCode == 1)
        }
    }

    /**
     * Loads the batches of one goods in the current store, drops the ones already on the order,
     * and then adds rows or asks the user, depending on what is left.
     */
    private fun addGoodsItem(item: MutableMap<String, String>, auto: Boolean) {
        val goodsId: Int = Misc.toInt(item["商品ID"])
        var index: Int = -1
        var position = 0
        // The goods counts as already on the order when a row with the same "商品ID" and "单位ID" and
        // a "ListID" of at least 0 exists.
        for (m in alreadyPicked) {
            if (m["商品ID"] == item["商品ID"]
                && m["单位ID"] == item["单位ID"]
                && Misc.toInt(m["ListID"]) >= 0
            ) {
                index = position
                break
            }
            position++
        }

        val existed = index >= 0
        // Adds one resolved item. The flow moves on only when this pass was started from
        // reorderSelected or the screen is in single-pick mode.
        val onItem: (MutableMap<String, String>) -> Unit = { it ->
            synchronized(selectedItems) {
                selectedItems.add(it)
            }
            if (auto || singlePick) {
                reorderSelected()
            }
        }

        // Every batch row left over is added as a pick straight away. Dialogs appear only when no
        // row is left or the goods is already on the order.
        val onList: (List<MutableMap<String, String>>, Array<String>) -> Unit = { list, keys ->
            if (list.isNotEmpty()) {
                this@GoodsSelectListActivity.selectedItems.addAll(list)
            }
            if (!existed && list.isNotEmpty()) {
                if (auto || singlePick) {
                    reorderSelected()
                }
            } else {
                val algo: String = item["成本算法"] ?: ""
                // Weighted-cost goods need no real batch. An existing goods needs a confirmation
                // before a second line is added, and a new goods gets an empty batch and a cost of
                // "0".
                if (algo.contains("加权")) {
                    if (existed) {
                        DialogUtils.showConfirmDialog(
                            this@GoodsSelectListActivity,
                            String.format(
                                Locale.CHINA,
                                "是否新增商品'%s'?",
                                item["名称"] ?: ""
                            ),
                            DialogInterface.OnClickListener { dialog, which ->
                                val manual = HashMap(item)
                                // Works on a copy, so item keeps its values. With keys [a, b, c,
                                // d], only c and d are blanked in the new entry.
                                var i = 0
                                // keys after the first two are cleared for the new entry
                                for (key in keys) {
                                    if (i >= 2) {
                                        manual[key] = ""
                                    }
                                    i++
                                }
                                onItem(manual)
                            }, DialogInterface.OnClickListener { dialog, which ->
                                if (auto || singlePick) {
                                    reorderSelected()
                                }
                            }, false
                        )
                    } else {
                        if (CommonData.isEmpty(item["批号"])) {
                            item["批号"] = ""
                            item["成本价"] = "0"
                        }
                        onItem(item)
                    }
                } else {
                    // Other cost methods let the user enter a batch by hand, prefilled with the
                    // item's shelf life. A null result means the dialog was dismissed.
                    DialogUtils.showBatchDialog(
                        this@GoodsSelectListActivity,
                        "", "", "", "", item["保质期"], item,
                        object : DialogUtils.ResultCallback {
                            override fun onResult(result: MutableMap<String, String>?) {
                                if (result != null) {
                                    onItem(result)
                                } else if (auto || singlePick) {
                                    reorderSelected()
                                }
                            }
                        }
                    )
                }
            }
        }

        // drops batches that were already picked and fills the rows with the goods data
        fun mapper(result: QueryResult): QueryResult {
            val fresh = ArrayList<MutableMap<String, String>>()
            for (child in result.rows) {
                child.putAll(item)
                var dup = false
                for (m in alreadyPicked) {
                    if (Misc.toInt(m["ListID"]) >= 0
                        && m["商品ID"] == child["商品ID"]
                        && m["单位ID"] == child["单位ID"]
                        && m["批号"] == child["批号"]
                        && m["出厂日期"] == child["出厂日期"]
                    ) {
                        if (Misc.toBigDecimal(m["成本价"])
                                .compareTo(Misc.toBigDecimal(child["成本价"])) == 0
                        ) {
                            dup = true
                            break
                        }
                    }
                }
                if (!dup) {
                    fresh.add(child)
                }
            }
            result.rows.clear()
            // Kept rows lose their store name and id fields before they are handed to onList.
            for (m in fresh) {
                m.remove("仓库名称")
                m.remove("仓库ID")
            }
            result.rows.addAll(fresh)
            return result
        }

        val cb = createLoadCallback(onList)
        request.queryListMapped(
            cb, ::mapper,
            listOf<Any?>(
                90,
                goodsId, stockId, BaseApplication.getEmpName(),
                BaseApplication.getLoginUserId(), 20, 0
            )
        )
    }


    /**
     * Result code 9 from a child screen carries the picks in the intent extras, unlike this
     * screen's own result, which uses pendingBundle. Each returned row gets the default quantity
     * and a price request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == 9) {
            var parcelable: ParcelableList<MutableMap<String, String>>? = null
            if (intent != null) {
                parcelable = intent.getParcelableExtra<ParcelableList<MutableMap<String, String>>>("selectgoods")
            }
            if (parcelable != null && !CommonData.isEmpty(parcelable.getItems())) {
                val newItems: List<MutableMap<String, String>> = parcelable.getItems()
                selectedItems.addAll(newItems)
                for (item in newItems) {
                    item["数量"] = defaultNumber
                    submitItem(item)
                }
            }
            // Request code 0, a manual pick in multi-pick mode, only adds the rows. Request code 1
            // comes from reorderSelected, so the finishing flow goes on.
            if (singlePick || requestCode == 1) {
                reorderSelected()
            }
        }
    }

    /**
     * The filter button cycles its label. From "只显示有库存", which lacks "全部", a tap sets "显示全部" and
     * hides zero stock. The next tap sets "无库存过滤" and shows all stock.
     */
    override fun onClick(view: View?) {
        when (view?.id ?: 0) {
            R.id.qrscan -> {
                val tv = actionBar.contentView.findViewById<View>(R.id.qrscan) as TextView
                val showAll = tv.text.toString().contains("全部")
                if (showAll) {
                    tv.text = "无库存过滤"
                } else {
                    tv.text = "显示全部"
                }
                goodsAdapter.setHideZeroStock(!showAll)
            }
            else -> super.onClick(view)
        }
    }

    /**
     * The price provider is created here, before any method that queries through request can run.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        request = PriceProviderFactory.createPriceProvider(this, 1)
        sortField = "名称"
        actionIcon = R.drawable.editok
        goodsAdapter.setReadOnly(singlePick)
        goodsAdapter.setPriceType(ordertypeid)
        goodsAdapter.setSelectMode(true)
        // A missing preference or order type 950 leaves the default quantity empty.
        defaultNumber =
            SpUtil.getUserPrefs(this).getString("defaultnum", "") ?: ""
        // Order type 950 never uses a default quantity. Otherwise the stored value is rounded to
        // QTY_SCALE places, and an unset value stays empty.
        if (!TextUtils.isEmpty(defaultNumber) && ordertypeid != 950) {
            defaultNumber = Misc.formatString(defaultNumber, CommonData.QTY_SCALE)
        } else {
            defaultNumber = ""
        }
        (actionBar.contentView.findViewById<View>(R.id.qrscan) as TextView).text = "只显示有库存"
    }

    /**
     * getOrPut runs the lookup again when the cached value is null, so only views that were found
     * are reused.
     */
    fun findCachedView(id: Int): View? {
        return cachedViews.getOrPut(id) { findViewById(id) }
    }

    /**
     * toggleItemChecked returns the row's new checked state.
     */
    override fun openGoodsAt(index: Int) {
        val item = goodsAdapter.getGoodsAt(index) as MutableMap<String, String>?
        if (item != null) {
            val selected = goodsAdapter.toggleItemChecked(index)
            if (selected) {
                item["数量"] = defaultNumber
                // Request code 0 means a batch pick from here does not finish the screen unless
                // single-pick mode applies.
                if (isManualCost(item) || ordertypeid == 950) {
                    chooseBatch(item, 0)
                } else {
                    selectedItems.add(item)
                    if (singlePick) {
                        reorderSelected()
                    } else {
                        submitItem(item)
                    }
                }
            } else {
                // Unchecking removes every pick with this goods id, including all of its batch
                // lines.
                val goodsId: Int = Misc.toInt(item["商品ID"])
                selectedItems = selectedItems.filter { Misc.toInt(it["商品ID"]) != goodsId }.toMutableList()
            }
        }
    }

    /**
     * The top categories load on the first drawer close only. After that the menu keeps its nodes.
     */
    override fun onDrawerClosed() {
        if (menuAdapter.count == 0) {
            loadChildren(root)
        }
    }

    override fun onMenuItemClick(position: Int) {
        // A category click restarts paging at page 1 with no filter and empties the goods list
        // before loading that category's goods.
        goodsAdapter.clear()
        pageIndex = 1
        // Throws when the position has no node. A node without "商品ID" falls back to category 0.
        val idValue: Any = menuAdapter.getItem(position)!!.value["商品ID"] ?: 0
        categoryId = Misc.toInt(idValue)
        filter = ""
        goodsAdapter.setSortEnabled(false)
        setupListeners()
    }

    /**
     * The drawer list gets menuAdapter after the base class has loaded its data.
     */
    override fun loadData() {
        super.loadData()
        (findCachedView(R.id.menulist) as ListView).adapter = menuAdapter as ListAdapter
    }

    /**
     * Collects the goods of every checked category, then ends the screen through reorderSelected.
     * Checked A, its checked child B and C give the groups A and C, so two requests are sent.
     */
    override fun showHelp() {
        val selected1: List<Node<MutableMap<String, String>>> = root.nodes.filter { it.isSelected }
        val uniqueTops: MutableList<Node<MutableMap<String, String>>> = ArrayList()
        val seenIds: MutableSet<Int> = HashSet<Int>()
        // a checked node counts once, under its topmost checked ancestor
        for (node in selected1) {
            var childId: Int = Misc.toInt(node.value["商品ID"])
            var parent: Node<MutableMap<String, String>>? = node.parent
            while (parent != null) {
                if (parent.isSelected) {
                    childId = Misc.toInt(parent.value["商品ID"])
                    parent = parent.parent
                } else {
                    parent = null
                }
            }
            // The request uses the id of the first node seen in each group, which is the topmost
            // node only if it comes before its checked descendants in root.nodes.
            if (seenIds.add(childId)) {
                uniqueTops.add(node)
            }
        }

        // pending requests; the result is returned when the last one finishes
        var remaining = uniqueTops.size
        for (node in uniqueTops) {
            this.fetchItems(
                Misc.toInt(node.value["商品ID"]), createLoadCallback(
                    { allData, _ ->
                        if (allData.isNotEmpty()) {
                            for (e in allData) {
                                selectedItems.add(HashMap(e))
                            }
                        }
                        // A failed request counts down too, so one error does not hold back the
                        // result.
                        remaining--
                        if (remaining <= 0) {
                            reorderSelected()
                        }
                    },
                    { message ->
                        DialogUtils.showToast(this@GoodsSelectListActivity, message)
                        remaining--
                        if (remaining <= 0) {
                            reorderSelected()
                        }
                    }), 0
            )
        }
        // With nothing checked, the current picks are returned at once.
        if (remaining <= 0) {
            reorderSelected()
        }
    }

    /**
     * Loads the current category and page, with this activity as the listener, so the rows arrive
     * in onDataLoaded.
     */
    override fun setupListeners() {
        this.fetchItems()
    }

    /**
     * Wraps the lambdas in a DataCallback. By default an error only shows a toast.
     */
    fun createLoadCallback(
        onListLoaded: (List<MutableMap<String, String>>, Array<String>) -> Unit,
        onError: (String) -> Unit = { DialogUtils.showToast(this, it) }
    ): DataCallback {
        return ListCallback(onError, onListLoaded)
    }

    /**
     * The defaults use the current category, page and filter text. The same query shape in
     * loadChildren differs only in its empty filter and in the values sent at positions 7, 9 and
     * 13.
     */
    fun fetchItems(id: Int = categoryId, listener: DataCallback = this, page: Int = pageIndex) {
        val params: MutableList<Any?> = ArrayList()
        params.add(60)
        params.add(filter)
        params.add(unitId)
        params.add(stockId)
        params.add(1)
        params.add(1)
        params.add(0)
        params.add(id)
        params.add(1)
        params.add(outorin)
        params.add(BaseApplication.getLoginUserId())
        params.add(pageSize)
        params.add(page)
        params.add(intent.getIntExtra("includestop", 0))
        params.add(0)
        request.queryList(listener, params)
    }

    /**
     * Assigning children makes later expands of the node skip this request. The response's key
     * array also becomes the menu's column titles.
     */
    fun loadChildren(node: Node<MutableMap<String, String>>) {
        val onListLoaded: (List<MutableMap<String, String>>, Array<String>) -> Unit = { list, keys ->
            menuAdapter.setColumnTitles(keys)
            val children = ArrayList<Node<MutableMap<String, String>>>(list.size)
            for (item in list) {
                children.add(Node(item))
            }
            node.children = children
        }

        val cb = createLoadCallback(onListLoaded)
        val params: MutableList<Any?> = ArrayList()
        params.add(60)
        params.add("")
        params.add(unitId)
        params.add(stockId)
        params.add(1)
        params.add(1)
        params.add(2)
        params.add(Misc.toInt(node.value["商品ID"]))
        params.add(0)
        params.add(outorin)
        params.add(BaseApplication.getLoginUserId())
        params.add(pageSize)
        params.add(0)
        params.add(intent.getIntExtra("includestop", 0))
        params.add(0)

        request.queryList(cb, params)
    }

    /**
     * The base class handles the page first. Each loaded row then flags the picks that share its
     * goods id.
     */
    override fun onDataLoaded(
        data: List<MutableMap<String, String>>?,
        childData: Array<String>?,
        empty: Boolean
    ) {
        super.onDataLoaded(data, childData, empty)
        if (data != null) {
            for (map in data) {
                markChosen(map)
            }
        }
    }

    /**
     * True for order type 950. Otherwise true only for order types 1, 14 or 7 when fmPov is not 2
     * and "成本算法" equals "手工指定".
     */
    fun isManualCost(map: Map<String, String>): Boolean {
        return ((ordertypeid == 1 || ordertypeid == 14) || ordertypeid == 7)
                && fmPov != 2 && "手工指定" == map["成本算法"] || ordertypeid == 950
    }

    /**
     * Adapts the DataCallback interface to two lambdas. A null error message arrives as "".
     */
    private class ListCallback(
        private val onError: (String) -> Unit,
        private val onSuccess: (List<MutableMap<String, String>>, Array<String>) -> Unit
    ) : DataCallback {
        override fun onDataLoaded(
            itemList: List<MutableMap<String, String>>?,
            keyArray: Array<String>,
            empty: Boolean
        ) {
            // An empty response is passed on as an empty list. Otherwise a null item list throws
            // here.
            if (empty) {
                onSuccess.invoke(emptyList(), keyArray)
            } else {
                onSuccess.invoke(itemList!!, keyArray)
            }
        }

        override fun onRequestError(errorMessage: String?, e: Exception?) {
            onError.invoke(errorMessage ?: "")
        }
    }

    /**
     * Copies the first returned price row into item and then works out the totals from the merged
     * values.
     */
    private class GoodsPriceFiller(private val item: MutableMap<String, String>) :
        (List<MutableMap<String, String>>, Array<String>) -> Unit {
        override fun invoke(items: List<MutableMap<String, String>>, args: Array<String>) {
            val m = items[0]
            item.putAll(m)

            // The cost unit price follows the cost price only when the response or item has one.
            // Otherwise an older "成本单价" stays.
            if (item.containsKey("成本价")) {
                item["成本单价"] = item["成本价"] ?: "0"
            }

            item["折后单价"] = Misc.formatString(item["折扣单价"], CommonData.PRICE_SCALE)
            item["单价"] = Misc.formatString(item["单价"], CommonData.PRICE_SCALE)

            val priceBd = Misc.toBigDecimal(item["单价"])
            val discountBd = Misc.toBigDecimal(item["折后单价"])
            val qtyBd = Misc.toBigDecimal(item["数量"])

            // Amounts are price times quantity, so 2.50 × 4 gives 10.00 at AMOUNT_SCALE places.
            item["金额"] = Misc.formatString(priceBd.multiply(qtyBd), CommonData.AMOUNT_SCALE)
            item["折后金额"] = Misc.formatString(discountBd.multiply(qtyBd), CommonData.AMOUNT_SCALE)

            // Cost amount is cost unit price × "换算率" × quantity, so 1.20 × 12 × 2 gives 28.80.
            val costUnit = Misc.toBigDecimal(item["成本单价"], CommonData.PRICE_SCALE)
            val rate = Misc.toBigDecimal(item["换算率"])
            item["成本金额"] = Misc.formatString(costUnit.multiply(rate).multiply(qtyBd), CommonData.AMOUNT_SCALE)
        }
    }
}
