/*
 * Backs a list of goods rows, each a string map, whose fields are read through the keys in
 * keywords. Rows are drawn either in select mode, with fixed labeled fields and a check image, or
 * in plain mode, with colored spans. baseList holds every goods and shownGoodsList the rows shown;
 * setSelectMode decides whether these are one list or two, and filterGoods and addGoods keep them
 * in step when zero stock is hidden. Display flags, price permissions and picture mode only show
 * on the next notifyDataSetChanged, which the animations and loaders trigger. setListView must
 * come before togglePicMode or toggleItemChecked, which assert the list view is non-null.
 */
package app.adapter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.order3.AppUtil
import app.order3.PermissionManager
import app.order3.StringUtils
import com.fensatra.resources.R
import com.fensatra.t1fy.activity.BaseApplication
import com.fensatra.t1fy.activity.GoodsManage
import views.XListView
import kotlin.math.min

class GoodsListAdapter(

        private val context: Context) : BaseAdapter() {

    /**
     * Map keys by index: 0 is the id used for ordering and item ids and also the image source in
     * picture mode, 1 is the stock value tested by the zero-stock filter, and 2 and 4 to 9 are
     * fields drawn in plain mode. The array is empty until setKeywords, so an index read before
     * then throws.
     */
    private lateinit var keywords: Array<String>

    /**
     * addGoods also reads this flag, so zero-stock goods added later stay out of the shown list in
     * select mode.
     */
    private var hideZeroStock = false

    private var listView: XListView? = null

    /**
     * Chooses between ordered insert by id and plain append in addGoods.
     */
    private var sortEnabled = false

    /**
     * Every goods received: in select mode its own list, otherwise the same object as
     * shownGoodsList. Only setSelectMode assigns it, so that call must come before addGoods or
     * filterGoods touch it.
     */
    private lateinit var baseList: MutableList<Map<String, String>>

    /**
     * Stays -1 until setPriceType; 0 and 5 select the purchase price, any other value the sale
     * price.
     */
    private var priceType = -1

    private var showAvailable = false

    private var showStock = false

    private var picMode = false

    private var selectMode = false

    /**
     * getCount, getItem and getView all index into this list.
     */
    private var shownGoodsList: MutableList<Map<String, String>>

    /**
     * Only the permission callback in setPriceType sets this; while false, prices are masked with
     * ***.
     */
    private var showPrice = false

    private var showPurchasePrice = false

    private val inflater: LayoutInflater

    /**
     * The shorter screen side, so the picture column, a quarter of it, has one width in either
     * orientation; a 1080x2340 screen gives a 270-pixel image.
     */
    private val itemWidth = min(context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels)

    /**
     * When true, select mode shows no check state and toggleItemChecked changes nothing.
     */
    private var readOnly = false

    init {
        this.keywords = arrayOf()
        this.shownGoodsList = arrayListOf()
        inflater = context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    fun setSortEnabled(sortEnabled: Boolean) {
        this.sortEnabled = sortEnabled
    }

    fun setHideZeroStock(hideZeroStock: Boolean) {
        this.hideZeroStock = hideZeroStock
        // The filter runs at once, but notifyDataSetChanged is called only when the scale
        // animation ends or is cancelled.
        filterGoods(hideZeroStock)
        animateListScale()
    }

    /**
     * Goods whose keywords[1] value is zero or negative are dropped. The else branch shows
     * baseList again, as a new copy in select mode.
     */
    private fun filterGoods(hideZeroStock: Boolean) {
        if (hideZeroStock) {
            // A fresh list is built each time, so the filter never changes baseList.
            shownGoodsList = ArrayList()
            for (goods in baseList) {
                if (AppUtil.toBigDecimal(goods[keywords[1]]).toDouble() > 0) {
                    shownGoodsList.add(goods)
                }
            }
        } else {
            // Outside select mode both names point to one object again, so later adds to baseList
            // appear directly; in select mode a copy keeps the shown list separate.
            shownGoodsList = if (selectMode) ArrayList(baseList) else baseList
        }
    }

    private fun animateListScale() {
        // scaleX runs from 1 to 0 over 500 ms, then the single REVERSE repeat plays it from 0 back
        // to 1, so the effect lasts about one second.
        val scaleChildShow = ObjectAnimator.ofFloat(listView, "scaleX",
                1.0f, 0f)
        scaleChildShow.duration = 500
        scaleChildShow.interpolator = DecelerateInterpolator()
        scaleChildShow.repeatCount = 1
        scaleChildShow.repeatMode = ValueAnimator.REVERSE
        scaleChildShow.addListener(object : Animator.AnimatorListener {

            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                // The new rows are posted only after the list is back at full width.
                notifyDataSetChanged()
            }

            override fun onAnimationCancel(animator: Animator) {
                notifyDataSetChanged()
            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        })
        scaleChildShow.start()
    }

    override fun getCount(): Int {
        return shownGoodsList.size
    }

    override fun getItem(position: Int): Any? {
        return getGoodsAt(position)
    }

    override fun getItemId(position: Int): Long {
        // The id is the parsed keywords[0] value; a position past the end passes null to
        // AppUtil.toInt.
        return AppUtil.toInt(getGoodsAt(position)?.get(keywords[0])).toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView
        val viewHolder: ViewHolder
        // Child views are looked up only when a row is first inflated; recycled rows reuse the
        // ViewHolder kept in the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.goods_item, parent, false)
            viewHolder = ViewHolder()
            viewHolder.productNameView = view!!.findViewById(R.id.product_name)
            viewHolder.noView = view.findViewById(R.id.no)
            viewHolder.priceView = view.findViewById(R.id.price)
            viewHolder.storeNumView = view.findViewById(R.id.storenum)
            viewHolder.imageView = view.findViewById(R.id.imageView)
            viewHolder.vaneView = view.findViewById(R.id.vane)
            viewHolder.remainView = view.findViewById(R.id.remain)
            viewHolder.specView = view.findViewById(R.id.spec)
            viewHolder.modelView = view.findViewById(R.id.model)
            viewHolder.qrcodeView = view.findViewById(R.id.qrcode)
            viewHolder.originView = view.findViewById(R.id.origin)

            val lParams = viewHolder.imageView.layoutParams as LinearLayout.LayoutParams
            lParams.width = (itemWidth * 0.25f).toInt()

            viewHolder.imageView.layoutParams = lParams

            view.tag = viewHolder

            // qrcode and origin are made visible only at inflation, so a row created outside
            // select mode keeps the layout's own visibility for them.
            if (selectMode) {
                viewHolder.qrcodeView.visibility = View.VISIBLE
                viewHolder.originView.visibility = View.VISIBLE
            }
        } else {
            viewHolder = view.tag as ViewHolder
        }

        val goodsObject = getGoodsAt(position)
        // For a position past shownGoodsList the row is returned unchanged, still showing its old
        // content.
        if (goodsObject != null) {

            val goodsObject1 = goodsObject

            val k = keywords

            if (picMode) {
                // A recycled row may carry GONE from plain mode or a width left by togglePicMode,
                // so both are restored here.
                if (viewHolder.imageView.visibility == View.GONE) {
                    viewHolder.imageView.visibility = View.VISIBLE
                }

                val lParams = viewHolder.imageView.layoutParams as LinearLayout.LayoutParams
                if (lParams.width != (itemWidth * 0.25f).toInt()) {
                    lParams.width = (itemWidth * 0.25f).toInt()

                    viewHolder.imageView.layoutParams = lParams
                }

                // Glide loads the keywords[0] value as the image source; RESULT keeps the
                // transformed image in the disk cache, which reloadData clears.
                val url = StringUtils.toText(goodsObject1[k[0]])
                com.bumptech.glide.Glide.with(context).load(url)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
                        .into(viewHolder.imageView)
            } else {
                viewHolder.imageView.visibility = View.GONE
            }

            if (selectMode) {
                if (!readOnly) {
                    // choice holds the check state as text; toggleItemChecked writes it as true or
                    // false.
                    if (AppUtil.isTrue(goodsObject1["choice"])) {
                        viewHolder.vaneView.setImageDrawable(context.resources.getDrawable(R.drawable.goods_cb_checked))
                    } else {
                        viewHolder.vaneView.setImageDrawable(context.resources.getDrawable(R.drawable.goods_cb_default))
                    }

                    // The listener captures this position and is replaced on each bind, so a
                    // recycled row opens its current goods; context has to be a GoodsManage or the
                    // cast throws.
                    viewHolder.vaneView.setOnClickListener({ (context as GoodsManage).openGoodsAt(position) })
                }

                viewHolder.productNameView.text = goodsObject1["名称"]
                viewHolder.noView.text = StringUtils.stringAppend("编码:", goodsObject1["商品编码"])
                viewHolder.qrcodeView.text = StringUtils.stringAppend("条码:", goodsObject1["条码"])
                viewHolder.originView.text = StringUtils.stringAppend("产地:", goodsObject1["产地"])


                val priceInfo: String
                // Types 0 and 5 show the purchase price and need both showPrice and
                // showPurchasePrice; other types show the sale price with showPrice alone.
                if (priceType == 5 || priceType == 0) {
                    priceInfo = if (showPrice && showPurchasePrice) {
                        StringUtils.stringAppend("最近进价", ":", AppUtil.formatAmount(goodsObject1["最近进价"], StringUtils.PRICE_SCALE))
                    } else {
                        StringUtils.stringAppend("最近进价", "***")
                    }
                } else {
                    priceInfo = if (showPrice) {
                        StringUtils.stringAppend("最近售价", ":", AppUtil.formatAmount(goodsObject1["最近售价"], StringUtils.PRICE_SCALE))
                    } else {
                        StringUtils.stringAppend("最近售价", "***")
                    }
                }

                viewHolder.priceView.text = priceInfo

                viewHolder.specView.text = StringUtils.stringAppend("规格:", goodsObject1["规格"])
                viewHolder.modelView.text = StringUtils.stringAppend("型号:", goodsObject1["型号"])

                // Visibility is set on every bind because a recycled row may come from the other
                // branch.
                if (showAvailable) {
                    viewHolder.remainView.visibility = View.VISIBLE
                    val remainInfo = StringUtils.stringAppend("可用量:\n", AppUtil.formatAmount(goodsObject1["可用数量"], StringUtils.QTY_SCALE))

                    viewHolder.remainView.text = remainInfo
                } else {
                    viewHolder.remainView.visibility = View.GONE
                }

                if (showStock) {
                    viewHolder.storeNumView.visibility = View.VISIBLE
                    val storeNumInfo = StringUtils.stringAppend("现存量:\n", AppUtil.formatAmount(goodsObject1["库存数量"], StringUtils.QTY_SCALE))
                    viewHolder.storeNumView.text = storeNumInfo
                } else {
                    viewHolder.storeNumView.visibility = View.GONE
                }
            } else {

                // Plain mode reads its keys through keywords instead of fixed field names.
                val state = goodsObject1["状态"]

                var productName = goodsObject1[k[2]]

                // Any 状态 other than 正常, null included, is appended in parentheses and the name
                // turns red; the else branch copies noView's colors back, since a recycled row may
                // still be red.
                if ("正常" != state) {
                    productName = StringUtils.stringAppend(productName, "(", state, ")")
                    viewHolder.productNameView.setTextColor(Color.RED)
                } else {
                    viewHolder.productNameView.setTextColor(viewHolder.noView.textColors)
                }

                viewHolder.productNameView.text = productName

                val unitInfo = StringUtils.stringAppend("单位:", goodsObject1[k[4]])
                val spUnit = SpannableStringBuilder(unitInfo)

                // The color starts two characters after 位:, just past the colon; if stringAppend
                // joins its parts, a unit 箱 gives 单位:箱 and the span covers index 3 to 4.
                spUnit.setSpan(ForegroundColorSpan(0xff1ea1fd.toInt()),
                        unitInfo.indexOf("位:") + 2,
                        unitInfo.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                viewHolder.noView.text = spUnit

                val priceInfo: String
                if (showPrice) {
                    priceInfo = StringUtils.stringAppend("最近售价:", AppUtil.formatAmount(goodsObject1[k[7]], StringUtils.PRICE_SCALE))
                } else {
                    priceInfo = StringUtils.stringAppend("最近售价:", "***")
                }
                val spPriceInfo = SpannableStringBuilder(priceInfo)
                // Only the text after the first colon turns orange, whether the amount is shown or
                // masked.
                spPriceInfo.setSpan(ForegroundColorSpan(0xffff5105.toInt()),
                        priceInfo.indexOf(":") + 1,
                        priceInfo.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                viewHolder.priceView.text = spPriceInfo

                // keywords[5] and keywords[6] serve as both the label and the map key.
                viewHolder.modelView.text = StringUtils.stringAppend(k[5], ":", goodsObject1[k[5]])
                viewHolder.specView.text = StringUtils.stringAppend(k[6], ":", goodsObject1[k[6]])

                if (showStock) {
                    viewHolder.storeNumView.visibility = View.VISIBLE

                    val storeNumInfo: String
                    // A non-empty stock value is formatted to QTY_SCALE and an empty string is
                    // shown as it is; a missing value is not equal to the empty string, so it goes
                    // to formatAmount.
                    if ("" != goodsObject1[k[8]]) {
                        storeNumInfo = StringUtils.stringAppend("现存量:\n", AppUtil.formatAmount(goodsObject1[k[8]], StringUtils.QTY_SCALE))
                    } else {
                        storeNumInfo = StringUtils.stringAppend("现存量:\n", goodsObject1[k[8]])
                    }

                    val spStoreNumInfo = SpannableStringBuilder(storeNumInfo)
                    // indexOf finds the colon of 现存量:, so the newline and the amount are colored.
                    spStoreNumInfo.setSpan(ForegroundColorSpan(0xff1ea1fd.toInt()),
                            storeNumInfo.indexOf(":") + 1,
                            storeNumInfo.length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                    viewHolder.storeNumView.text = spStoreNumInfo
                } else {
                    viewHolder.storeNumView.visibility = View.GONE
                }

                if (showAvailable) {
                    viewHolder.remainView.visibility = View.VISIBLE
                    val remainInfo = StringUtils.stringAppend("可用量:\n", AppUtil.formatAmount(goodsObject1[k[9]], StringUtils.QTY_SCALE))
                    val spRemainInfo = SpannableStringBuilder(remainInfo)
                    spRemainInfo.setSpan(ForegroundColorSpan(0xff1ea1fd.toInt()),
                            remainInfo.indexOf(":") + 1,
                            remainInfo.length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                    viewHolder.remainView.text = spRemainInfo
                } else {
                    viewHolder.remainView.visibility = View.GONE
                }

            }

        }
        return view
    }

    fun togglePicMode() {
        picMode = !picMode

        // The mode is saved under goodspicmode in preferences named from
        // BaseApplication.getZtName() and getUserName(); apply writes it without blocking.
        val mSqPre = context.getSharedPreferences(StringUtils.stringAppend(BaseApplication.getZtName(), BaseApplication.getUserName()), Context.MODE_PRIVATE)
        val mEditor = mSqPre.edit()
        mEditor.putBoolean("goodspicmode", picMode)
        mEditor.apply()

        val va: ValueAnimator
        // The width grows from 0 to a quarter of itemWidth when turning on and shrinks back to 0
        // when turning off.
        if (picMode) {
            va = ValueAnimator.ofInt(0, (itemWidth * 0.25f).toInt())
        } else {
            va = ValueAnimator.ofInt((itemWidth * 0.25f).toInt(), 0)
        }

        va.interpolator = AccelerateDecelerateInterpolator()
        va.duration = 400
        va.addUpdateListener { animator ->
            val animatedValue = animator.animatedValue as Int
            // This is the difference of the visible positions, so the inclusive loop below covers
            // each visible child; children with no ViewHolder tag are skipped.
            val childCount = listView!!.lastVisiblePosition - listView!!.firstVisiblePosition

            for (index in 0..childCount) {
                val child = listView!!.getChildAt(index)
                val fHolder = child?.tag
                if (fHolder != null) {
                    val viewHolder = fHolder as ViewHolder
                    // Made visible even while shrinking so the width change can be seen; getView
                    // sets GONE after the final notifyDataSetChanged.
                    viewHolder.imageView.visibility = View.VISIBLE

                    val lParams = viewHolder.imageView.layoutParams as LinearLayout.LayoutParams
                    lParams.width = animatedValue

                    viewHolder.imageView.layoutParams = lParams
                }
            }
        }

        va.addListener(object : Animator.AnimatorListener {

            override fun onAnimationStart(animator: Animator) {
                // The hardware layer is held only while the animation runs and is dropped on end
                // or cancel.
                listView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }

            override fun onAnimationEnd(animator: Animator) {
                listView!!.setLayerType(View.LAYER_TYPE_NONE, null)
                notifyDataSetChanged()
            }

            override fun onAnimationCancel(p0: Animator?) {
                listView!!.setLayerType(View.LAYER_TYPE_NONE, null)
                notifyDataSetChanged()
            }

            override fun onAnimationRepeat(p0: Animator?) {

            }
        })
        va.start()
    }

    fun getShownGoodsList(): List<Map<String, String>> {
        // Returns the live list, so callers see later adds and filters.
        return shownGoodsList
    }

    fun getGoodsAt(position: Int): Map<String, String>? {

        // Only the upper bound is checked; a negative position throws from the list.
        if (position < shownGoodsList.size)
            return shownGoodsList[position]

        return null
    }

    //无勾选功能
    fun setReadOnly(readOnly:Boolean){
        this.readOnly = readOnly
    }

    //刷新
    fun reloadData() {

        // subscribeOn puts the disk-cache clear on an io thread, and the completion action runs on
        // the main thread, where Glide's memory cache must be cleared before the redraw. An error
        // goes to ERROR_CONSUMER and the completion action then does not run.
        io.reactivex.Observable.just(0)
                .map(io.reactivex.functions.Function<Int, Unit> { _ ->
                    com.bumptech.glide.Glide.get(context).clearDiskCache()
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.ERROR_CONSUMER,
                        io.reactivex.functions.Action {
                            com.bumptech.glide.Glide.get(context).clearMemory()
                            notifyDataSetChanged()
                        })
    }

    fun setSelectMode(selectMode: Boolean) {
        this.selectMode = selectMode
        // Entering select mode gives baseList a new empty list, so goods must be added after this
        // call; leaving it adopts shownGoodsList as baseList.
        baseList = if (selectMode) ArrayList() else shownGoodsList
    }

    fun toggleItemChecked(position: Int): Boolean {
        // The adapter position becomes a child index by subtracting the first visible position and
        // adding one; position 12 with 10 first visible reads child 3.
        val realPos = position - listView!!.firstVisiblePosition + 1

        val child = listView!!.getChildAt(realPos)

        // Returns true when readOnly, false when the row or goods is missing, otherwise the new
        // checked state.
        var isChecked = readOnly
        val goods = getGoodsAt(position)

        if (!readOnly && child != null && child.tag != null && goods != null) {

            val holder = child.tag as ViewHolder

            // The cast lets choice be written in place, which works only if addGoods received
            // mutable maps; the map is the same object held in baseList, so the state persists
            // across filtering.
            val goods1 = goods as MutableMap<String, String>

            isChecked = AppUtil.isTrue(goods1["choice"])

            goods1.put("choice", (!isChecked).toString())

            // Only this row's image is swapped, with no notifyDataSetChanged.
            if (isChecked) {
                holder.vaneView.setImageDrawable(context.resources.getDrawable(R.drawable.goods_cb_default))
            } else {
                holder.vaneView.setImageDrawable(context.resources.getDrawable(R.drawable.goods_cb_checked))
            }

            isChecked = !isChecked
        }

        return isChecked
    }

    fun clear() {
        // Outside select mode both names point to one list, so this also empties baseList.
        shownGoodsList.clear()
        if (selectMode)
            baseList.clear()
        notifyDataSetChanged()
    }

    /**
     * Child views of one goods_item row, kept in the row's tag so a recycled row skips
     * findViewById.
     */
    private class ViewHolder {
        internal lateinit var imageView: ImageView
        internal lateinit var noView: TextView
        internal lateinit var storeNumView: TextView
        internal lateinit var productNameView: TextView
        internal lateinit var priceView: TextView

        /**
         * Check image shown in select mode; clicking it opens the goods.
         */
        internal lateinit var vaneView: ImageView
        internal lateinit var remainView: TextView

        internal lateinit var specView: TextView
        internal lateinit var modelView: TextView

        internal lateinit var qrcodeView: TextView
        internal lateinit var originView: TextView
    }

    fun setPriceType(priceType: Int) {
        this.priceType = priceType
        // priceType is stored at once, but the price flags only change when onLoaded runs, and the
        // callback reads priceType then, so a later call made before loading is honored.
        val pm = PermissionManager(context, "ordergoods")
        pm.setPermissionListener(object : PermissionManager.PermissionListener {
            override fun onLoaded(permissionInfo: Map<String, Boolean>) {
                if (this@GoodsListAdapter.priceType == 5 || this@GoodsListAdapter.priceType == 0) {
                    // A missing permission key compares as not true, so it counts as denied.
                    showPrice = permissionInfo["查看金额权限"] == true && permissionInfo["商品最近进价"] == true
                } else {
                    showPrice = permissionInfo["查看金额权限"] == true && permissionInfo["商品最近售价"] == true
                }

                // The cost permission matters only for purchase-price types in select mode.
                showPurchasePrice = permissionInfo["查看成本权限"] == true

                notifyDataSetChanged()
            }
        })
    }

    fun addGoods(goods: Map<String, String>) {
        // With sorting, goods go into baseList ordered by parsed id, and one whose id string
        // matches an existing one is ignored.
        if (sortEnabled) {

            val goodsList = baseList
            // If no existing id is lower, the goods is inserted at the start.
            var pos = 0

            val gIndex = keywords[0]

            var hasSame = false

            for (i in goodsList.indices) {
                val currentId = AppUtil.toInt(goodsList[i][gIndex])
                val incomeId = AppUtil.toInt(goods[gIndex])

                // The duplicate test compares the raw strings, not the parsed ids.
                if (goodsList[i][gIndex] == goods[gIndex]) {
                    hasSame = true
                    break
                }

                // The position ends just after the last index whose parsed id is lower than the
                // incoming one.
                if (currentId < incomeId) {
                    // With existing ids 1, 3, 5 and incoming 4, pos ends at 2, giving 1, 3, 4, 5.
                    pos = i + 1
                }
            }

            if (!hasSame) {
                // Outside select mode baseList is shownGoodsList, so this insert is already shown.
                goodsList.add(pos, goods)

                if (selectMode) {

                    // Such goods stay in baseList, so setHideZeroStock(false) brings them back
                    // through filterGoods.
                    if (hideZeroStock && AppUtil.toBigDecimal(goods[keywords[1]]).toDouble() <= 0) {
                        return
                    }

                    // The shown position is the first row with a larger parsed id, or the end;
                    // shown ids 2, 6, 9 with 5 put it at index 1.
                    val indexList = mutableListOf<Int>()
                    for (i in 0..count - 1) {
                        val childAt = getGoodsAt(i)
                        val childId = AppUtil.toInt(childAt?.get(gIndex))
                        val goodsId = AppUtil.toInt(goods[gIndex])
                        if (childId > goodsId) {
                            indexList.add(i)
                        }
                    }

                    shownGoodsList.add(indexList.firstOrNull() ?: shownGoodsList.size, goods)
                }

                notifyDataSetChanged()
            }
        } else {
            // Without sorting, goods are appended, and duplicates are not checked.
            baseList.add(goods)

            if (selectMode) {
                // The early return skips notifyDataSetChanged, since the shown list is unchanged.
                if (hideZeroStock && AppUtil.toBigDecimal(goods[keywords[1]]).toDouble() <= 0) {
                    return
                }//把需要过滤的商品排除
                shownGoodsList.add(goods)
                notifyDataSetChanged()
            } else {
                notifyDataSetChanged()
            }
        }
    }

    fun setListView(listView: XListView) {
        this.listView = listView
    }

    fun setDisplayOptions(picMode: Boolean, showAvailable: Boolean, showStock: Boolean) {
        // Flags are set without a redraw, and unlike togglePicMode this picMode is not saved to
        // preferences.
        this.picMode = picMode
        this.showAvailable = showAvailable
        this.showStock = showStock
    }

    fun setKeywords(keywords: Array<String>) {
        // Plain mode reads up to index 9, so the array needs at least ten entries.
        this.keywords = keywords
    }

    fun isSortEnabled(): Boolean {
        return sortEnabled
    }
}
