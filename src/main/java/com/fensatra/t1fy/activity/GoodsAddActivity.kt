/*
 * Builds a form for creating a new goods record or editing an existing one, depending on the
 * "edit" flag in the launch extras. Each unit row in unitLayout is paired with a barcode row in
 * barCodeLayout. unitLayout keeps a header at index 0, so unit row i matches barcode row i-1. Unit
 * names are turned into IDs through unitIdMap, which loadUnits fills from the price provider.
 * showHelp checks the form and sends the record. On success it chains into uploadImage, which
 * posts picFile and finishes with result code 110. The camera, gallery, crop and scanner screens
 * all report back through onActivityResult, keyed by request code.
 */
package com.fensatra.t1fy.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.fensatra.resources.R
import io.reactivex.functions.Function
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_goods_add.*
import app.order3.DialogUtils
import app.order3.PermissionManager
import app.order3.ChineseCharConverter as PinyinConverter
import app.order3.PriceProviderFactory
import app.order3.StringUtils
import app.order3.AppUtil.copyFile
import app.order3.AppUtil.isTrue
import app.order3.AppUtil.toBigDecimal
import app.order3.AppUtil.toInt
import pricing.DataCallback
import pricing.ErrorListener
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

/**
 * 商品新增页
 * - 支持新增/编辑
 * - 支持多单位（单位/换算率/价格/条码）
 * - 支持拍照/相册获取图片并裁剪（压缩至 PNG）
 * - 支持条码扫描（单品/多单位）
 */
class GoodsAddActivity : BaseActivity(), View.OnClickListener {
    /**
     * Maps a unit name to its ID as loaded by loadUnits. The form reads it whenever a unit name
     * must become an ID. It is also the lock that keeps the background write of picFile and its
     * deletion in onDestroy from overlapping.
     */
    val unitIdMap = HashMap<String, Int>()
    private var editMode = false        // 是否为编辑模式
    private var goodsId = 0             // 商品ID（编辑模式有效）
    var costMethod = 0                  // 成本算法索引
    private var parentCategoryId = 0    // 父分类ID

    /**
     * Stays false until the permission listener in onCreate reports its switch. Until then
     * showHelp lets duplicate barcodes through.
     */
    var checkBarcodeDuplicate = false

    lateinit var picFile: File          // 临时图片文件
    /**
     * Holds the launch extras, or an empty Bundle when there are none. In edit mode initForm reads
     * every prefilled value from it.
     */
    lateinit var bundle: Bundle

    /**
     * Dispatches on request code. 1 is the camera, 2 is the gallery or the crop tool, and any
     * other code with RESULT_OK is a barcode scan for row requestCode - 4. The category chooser is
     * recognised by its result code 76, not by a request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 图片相关
        if (Activity.RESULT_OK == resultCode) {
            when (requestCode) {
                1 -> { // 拍照结果
                    if (picFile.exists()) showPicture(picFile)
                }
                2 -> { // 相册/裁剪结果
                    val uri = data?.data ?: return
                    // A crop result already points at picFile, so the copy is skipped. Gallery
                    // content is streamed into picFile so that showPicture and uploadImage always
                    // work from the same file. A result without data returns before showPicture.
                    if (uri != Uri.fromFile(picFile)) contentResolver.openInputStream(uri).use { input ->
                        val out = FileOutputStream(picFile)
                        input.copyTo(out)
                        out.flush()
                        out.close()
                    }
                    showPicture(picFile)
                }
                else -> { // 各条码输入框对应的扫码结果（请求码 = 4 + 行索引）
                    // Example: a scan started from barcode row 1 used request code 5, so 5 - 4 = 1
                    // picks that same row. Codes below 4 or past the last row are ignored.
                    val row = requestCode - 4
                    if (row >= 0 && barCodeLayout.getChildAt(row) != null) {
                        val barCodeView = barCodeLayout.getChildAt(row).findViewById<TextView>(R.id.barCode)
                        val result = data?.extras?.getString("result", "") ?: ""
                        barCodeView.text = result
                    }
                }
            }
        } else if (76 == resultCode && data != null) { // 选择分类
            val bundle = data.extras ?: return
            category.text = bundle.getString("商品名称", "")
            parentCategoryId = toInt(bundle.getString("s_ID"))
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.pic -> {
                DialogUtils.showSingleChoiceDialog(
                    this,
                    "选择图片来源",
                    arrayOf("拍照", "选择相册"),
                    true,
                    DialogUtils.ChoiceCallback { _, which ->
                        when (which) {
                            0 -> {
                                val imageCapture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                // The camera writes straight into picFile. Result 1 then only
                                // needs to check that the file exists.
                                imageCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picFile))
                                val chooserIntent = Intent.createChooser(imageCapture, "请选择")
                                startActivityForResult(chooserIntent, 1)
                            }
                            1 -> {
                                val intent = Intent(Intent.ACTION_PICK)
                                intent.type = "image/*"
                                val chooserIntent = Intent.createChooser(intent, "请选择")
                                startActivityForResult(chooserIntent, 2)
                            }
                        }
                    }
                )
            }
            R.id.crop -> { // 裁剪
                if (picFile.exists()) {
                    // 复制一份作为裁剪输入源
                    val input = File(picFile.parent, "result.png")
                    copyFile(picFile, input)
                    val intent = Intent("android.intent.action.EDIT")
                    intent.setDataAndType(Uri.fromFile(input), "image/*")
                    intent.putExtra("crop", true)
                    intent.putExtra("scale", true)
                    intent.putExtra("aspectX", 1)
                    intent.putExtra("aspectY", 1)
                    intent.putExtra("return-data", false)
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString())
                    intent.putExtra("noFaceDetection", true)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picFile))
                    val chooserIntent = Intent.createChooser(intent, "请选择")
                    startActivityForResult(chooserIntent, 2)
                }
            }
            R.id.delImage -> { // 删除图片
                // Removing the file also changes how uploadImage behaves: the upload then sends a
                // negative Param.
                picFile.delete()
                pic.setImageResource(R.drawable.ic_menu_add)
                crop.visibility = View.GONE
                delImage.visibility = View.GONE
            }
            R.id.category -> { // 选择商品分类
                val i = Intent(this@GoodsAddActivity, CustTypeChoose::class.java)
                i.putExtra("title", "商品分类列表")
                i.putExtra("callno", 76)
                startActivityForResult(i, 0)
            }
            R.id.addUnit -> { // 新增一个单位
                // Child 0 is the header, so fewer than 4 children means fewer than 3 unit rows. A
                // fourth row is refused.
                if (unitLayout.childCount < 4) {
                    addUnitRow()
                    refreshUnitLabels()
                } else {
                    DialogUtils.showToast(this, "最多只能添加三个单位")
                }
            }
            R.id.barCodeScan -> { // 扫码
                startActivityForResult(Intent(this, GoodsCaptureActivity::class.java), 0)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to an empty Bundle so that the getters below return their defaults instead of
        // failing on null extras.
        bundle = intent.extras ?: Bundle()
        editMode = bundle.getBoolean("edit", false)
        title = if (editMode) "${bundle.get("名称") ?: ""}编辑" else "商品新增"
        actionVisible = true
        actionIcon = R.drawable.editok

        // picFile and request must be set before initForm and loadUnits run, because both use
        // them. In edit mode initForm writes the loaded image into picFile, and loadUnits queries
        // through request.
        picFile = File(externalCacheDir, "pics.png")
        request = PriceProviderFactory.createPriceProvider(this, 3)

        bindListeners()
        initForm()
        // 加载单位字典（首次进入时）
        loadUnits()
        initScanner()

        // 读取权限/开关
        val pm = PermissionManager(this, "systemconfig")
        // The listener fills checkBarcodeDuplicate from the "商品条码不允许重复" entry. isTrue decides what
        // a missing entry means.
        pm.orderTypeId = 1
        pm.setPermissionListener(object : PermissionManager.PermissionListener {
            override fun onLoaded(mapSuccess: Map<String, Boolean>) {
                checkBarcodeDuplicate = isTrue(mapSuccess["商品条码不允许重复"])
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // 异步删除临时图片
        Observable.just(picFile).map(Function<File, Unit> {
            synchronized(unitIdMap) { if (it.exists()) it.delete() }
        }).subscribeOn(Schedulers.io()).subscribe({}, Throwable::printStackTrace)
    }

    /** 绑定事件 */
    fun bindListeners() {
        crop.setOnClickListener(this)
        delImage.setOnClickListener(this)
        pic.setOnClickListener(this)
        addUnit.setOnClickListener(this)
        // In edit mode the category field gets no listener, so the parent category loaded from the
        // bundle cannot be changed.
        category.setOnClickListener(if (editMode) null else this)

        // 名称变化 → 自动生成拼音助记码
        name.addTextChangedListener(object : TextWatcher {
            private val pyConverter: PinyinConverter = PinyinConverter(this@GoodsAddActivity)
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every non-blank change rewrites fastCode and overwrites any manual edit.
                // Clearing the name leaves the last code in place.
                if (s.isNullOrBlank()) return
                val py = pyConverter.convert(s.toString())
                fastCode.setText(py.uppercase())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /** 表单初始化（含编辑带值填充） */
    fun initForm() {
        val adapter = ArrayAdapter(this@GoodsAddActivity, R.layout.item_text, R.id.text_view,
            resources.getStringArray(R.array.costMethod))
        costMethodSpin.adapter = adapter
        costMethodSpin.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                costMethod = position
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        if (editMode) { // 编辑态：预填
            // This fires the name watcher, which generates a code. The stored 助记码 set on the next
            // lines then replaces it, so the saved value wins.
            name.setText(bundle.getString("名称", ""))
            code.setText(bundle.getString("编码", ""))
            fastCode.setText(bundle.getString("助记码", ""))
            spec.setText(bundle.getString("规格", ""))
            unit.setText(bundle.getString("型号", ""))
            alias.setText(bundle.getString("别名", ""))
            goodsId = bundle.getInt("goodsid")

            // 加载商品图片
            val picUrl = StringUtils.getImageUrl(goodsId.toString())
            // Glide shows the server image in pic. A failed load returns false, which lets Glide
            // handle it in its usual way and leaves picFile absent.
            Glide.with(this).load(picUrl).listener(object : RequestListener<String, GlideDrawable> {
                override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                    return false // 无图/加载失败
                }
                override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                    val mutable = resource?.mutate()
                    @Suppress("IMPLICIT_CAST_TO_ANY") if (mutable is GlideBitmapDrawable) { // 异步写入临时文件
                        val resourceD = mutable
                        // Copies the loaded bitmap into picFile as PNG on an io thread. This lets
                        // the crop tool and uploadImage work on the current image without
                        // downloading it again.
                        Observable.just(resourceD).map(Function<GlideBitmapDrawable, Unit> {
                            synchronized(unitIdMap) {
                                FileOutputStream(picFile).use {
                                    if (!Thread.currentThread().isInterrupted) resourceD.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                                }
                            }
                        }).subscribeOn(Schedulers.io()).subscribe({}, Throwable::printStackTrace)
                    }
                    return false
                }
            }).into(pic)

            // Restores the spinner position. Its listener then sets costMethod to the same index.
            costMethodSpin.setSelection(toInt(bundle.getString("成本算法")))
            // 基本单位(row=1)
            val unitName = bundle.getString("单位", "")
            val price = bundle.getString("零售价", "")
            val barCode = bundle.getString("条码", "")
            // The base unit always has ratio "1". Because it is the first row added, addUnitRow
            // labels it as the base unit and disables its ratio field.
            addUnitRow(unitName, "1", price, barCode)

            // 分类名/父类ID
            category.text = bundle.getString("父类名称", "")
            parentCategoryId = toInt(bundle.getString("父类ID"))

            // 辅助单位1/2
            if (toInt(bundle.getString("辅助单位1ID")) > 0) {
                val u1 = bundle.getString("辅助单位1名称", "")
                val b1 = bundle.getString("辅助单位1换算率")
                val p1 = bundle.getString("辅助单位1零售价", "")
                val barCode1 = bundle.getString("辅助单位1条码", "")
                addUnitRow(u1, b1, p1, barCode1)
            }
            if (toInt(bundle.getString("辅助单位2ID")) > 0) {
                val u2 = bundle.getString("辅助单位2名称", "")
                val b2 = bundle.getString("辅助单位2换算率")
                val p2 = bundle.getString("辅助单位2零售价", "")
                val barCode2 = bundle.getString("辅助单位2条码", "")
                addUnitRow(u2, b2, p2, barCode2)
            }
            // The image controls are shown even if no image loads. uploadImage uses this
            // visibility to tell whether the user deleted the picture.
            crop.visibility = View.VISIBLE
            delImage.visibility = View.VISIBLE
        } else { // 新增：默认基本单位
            addUnitRow("", "1", "", "")
        }
    }

    override fun clearInputFocus() {}

    /** 刷新单位标题（基本单位/辅助单位n） */
    fun refreshUnitLabels() {
        // With a header and three units, cnt is 3, so i runs over 2 and 3. Unit row i is paired
        // with barcode row i-1. Example: deleting the first auxiliary row moves the old second one
        // to i = 2, and it is relabelled "辅助单位1". When cnt is below 2 the loop does not run.
        val cnt = unitLayout.childCount - 1 // 排除Title
        // 从下标2开始（跳过表头与基本单位）
        for (i in 2..cnt) {
            val barCodeTitle = barCodeLayout.getChildAt(i - 1).findViewById<TextView>(R.id.textView70)
            val unitNo = unitLayout.getChildAt(i).findViewById<TextView>(R.id.unitno)
            unitNo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.del_image, 0, 0, 0)
            unitNo.text = if (i == 1) "基本单位" else "辅助单位" + (i - 1)
            barCodeTitle.text = unitNo.text.toString() + "条码"
        }
    }

    override fun setContentLayout() {
        setContentView(R.layout.activity_goods_add)
    }

    override fun initToolbar() {
        toolbar = findViewOrThrow<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
    }

    /**
     * Acts as the save action. It stops at the first failed check and shows a toast, and only
     * sends the request when every check passes.
     */
    override fun showHelp() {
        super.showHelp()
        // 名称必填
        if (name.length() == 0) {
            DialogUtils.showToast(this, "请输入商品名称"); return
        }
        // 父类必选
        if (parentCategoryId <= 0) {
            DialogUtils.showToast(this, "请选择所属目录"); return
        }
        // 条码去重校验
        val barCodeInputs = arrayListOf<String>()
        for (i in 0..2) {
            val barCode = (barCodeLayout.getChildAt(i)?.findViewById<View>(R.id.barCode) ?: continue) as TextView
            var barCodeStr = barCode.text.toString()
            // Empty barcodes are replaced by their row index so that blanks never collide.
            // Example: "123", "", "123" becomes "123", "1", "123". The set then has 2 entries
            // against 3 rows, which counts as a duplicate.
            if (barCodeStr.isEmpty()) barCodeStr = "" + i
            barCodeInputs.add(barCodeStr)
        }
        if (barCodeInputs.toSet().size != barCodeLayout.childCount) {
            if (checkBarcodeDuplicate) {
                DialogUtils.showToast(this, "多个单位的条码相同"); return
            }
        }

        // 收集各单位ID并校验（跳过表头）
        val cnt = unitLayout.childCount - 1
        val unitIds = IntArray(cnt)
        // Every unit row needs a positive ratio and a unit name. A name missing from unitIdMap is
        // sent as ID 0.
        for (i in 1..cnt) {
            val unitNo = unitLayout.getChildAt(i).findViewById<TextView>(R.id.unitno)
            val unitCode = unitLayout.getChildAt(i).findViewById<TextView>(R.id.unitCode)
            val ratio = unitLayout.getChildAt(i).findViewById<TextView>(R.id.ratio)
            // 校验换算率、单位必填
            if (toBigDecimal(ratio.text.toString()).toDouble() <= 0) {
                DialogUtils.showToast(this, "请输入" + unitNo.text + "换算率"); return
            }
            if (unitCode.length() == 0) {
                DialogUtils.showToast(this, "请选择" + unitNo.text + "单位名称"); return
            }
            unitIds[i - 1] = unitIdMap[unitCode.text.toString()] ?: 0
        }

        // 组装参数（基础字段 + 每个单位3项*3个单位 + parentCategoryId + 用户 + 2个辅助单位条码）
        val params: MutableList<Any> = arrayListOf(
            110,
            goodsId,
            code.text.toString(),
            name.text.toString(),
            fastCode.text.toString(),
            costMethod,
            alias.text.toString(),
            spec.text.toString(),
            unit.text.toString(),
            (findViewOrThrow<View>(R.id.barCode) as TextView).text.toString() // 基本单位条码（固定）
        )
        // Always sends exactly three (ID, ratio, price) triples, with zeros for missing units.
        // Together with the 10 leading fields, the category, the user and two barcodes, this makes
        // 23 parameters in a fixed order.
        for (i in 1..3) {
            val ratio: TextView
            val price: TextView
            if (i < unitLayout.childCount) {
                ratio = unitLayout.getChildAt(i).findViewById(R.id.ratio)
                price = unitLayout.getChildAt(i).findViewById(R.id.price)
                params.add(unitIds[i - 1])
                params.add(toBigDecimal(ratio.text.toString()).toDouble())
                params.add(toBigDecimal(price.text.toString(), StringUtils.PRICE_SCALE).toDouble())
            } else {
                // 不足3个单位时补0
                params.add(0)
                params.add(0)
                params.add(0)
            }
        }
        params.add(parentCategoryId)
        params.add(BaseApplication.getLoginUserId())
        // 后两个单位的条码（如有）
        for (i in 1..2) {
            // Barcode rows 1 and 2 are the auxiliary unit barcodes. A missing row is sent as an
            // empty string.
            val eb = barCodeLayout.getChildAt(i)?.findViewById<View>(R.id.barCode) as? TextView
            params.add(eb?.text?.toString() ?: "")
        }

        // The loading indicator stays up until a callback calls dismissLoadingLater. On success
        // this happens inside uploadImage.
        showLoading(false)
        request.queryList(object : DataCallback {
            override fun onRequestError(msg: String?, e: Exception?) {
                DialogUtils.showToast(this@GoodsAddActivity, msg)
                dismissLoadingLater(true)
            }

            override fun onDataLoaded(result: List<Map<String, String>>?, param: Array<String>?, empty: Boolean) {
                // Success needs a non-empty callback whose first row has a positive 商品ID. A null
                // result throws here.
                if (!empty && toInt(result!![0]["商品ID"]) > 0) {
                    val goodsId = toInt(result[0]["商品ID"])
                    val msg = result[0]["新增结果"] ?: "操作成功"
                    uploadImage(goodsId, msg) // 上传图片并回传商品名给上一页
                } else {
                    val msg = result?.get(0)?.get("新增结果")
                    DialogUtils.showToast(this@GoodsAddActivity, msg)
                    dismissLoadingLater(true)
                }
            }
        }, params)
    }

    /**
     * 上传图片
     * @param goodsId 商品ID
     * @param msg 回传提示文案
     */
    fun uploadImage(goodsId: Int, msg: String) {
        // 编辑模式下本地无图片文件但图片仍在显示时，直接结束
        if (editMode) if (!picFile.exists() && delImage.visibility == View.VISIBLE) {
            DialogUtils.showToast(this, msg)
            val result = Intent()
            result.putExtra("name", name.text.toString())
            setResult(110, result)
            dismissLoadingLater(true)
            finish()
            return
        }
        // The sign of Param tells the server whether an image is attached. Example: goodsId 57
        // with picFile present gives 57, and without it gives -57. An unchanged server image in
        // edit mode never gets here, because the branch above finishes first.
        val url = BaseApplication.getUrl() + "/addimage.api?UID=" + BaseApplication.getUid() + "X" + BaseApplication.getPtCode() + "/" + BaseApplication.getZtName() + "&Param=" + (if (picFile.exists()) 1 else -1) * goodsId
        request.post(object : ErrorListener {
            override fun onRequestError(msg: String?, e: Exception?) {
                DialogUtils.showToast(this@GoodsAddActivity, msg + ",图片上传失败")
                dismissLoadingLater(true)
            }

            override fun onDataLoaded(result: List<Map<String, String>>?, param: Array<String>?, empty: Boolean) {
                DialogUtils.showToast(this@GoodsAddActivity, msg)
                dismissLoadingLater(true)
            }

            // Both branches return result code 110 with the goods name and close the page. A
            // failed image upload only changes the toast text.
            override fun onJsonLoaded(jo: JSONObject?) {
                // 即使上传失败，也回传商品名供上层选择
                if (jo?.getInt("success") == 1) {
                    DialogUtils.showToast(this@GoodsAddActivity, msg)
                } else {
                    DialogUtils.showToast(this@GoodsAddActivity, msg + ",图片上传失败")
                }
                val result = Intent()
                result.putExtra("name", name.text.toString())
                setResult(110, result)
                dismissLoadingLater(true)
                finish()
            }
        }, url, picFile)
    }

    @Suppress("UNCHECKED_CAST")
    fun loadUnits(postAction: ((unitIdMap: HashMap<String, Int>) -> Unit)? = null) {
        request.query(object : DataCallback {
            override fun onDataLoaded(result: List<Map<String, String>>?, param: Array<String>?, empty: Boolean) {
                // Units are keyed by name, so a repeated name keeps the last ID. postAction runs
                // after every non-empty batch.
                if (!empty) for (map in result!!) {
                    val unitName = map["u_Name"] ?: ""
                    unitIdMap[unitName] = toInt(map["s_ID"])
                }
                if (!empty) postAction?.invoke(unitIdMap)
            }

            override fun onRequestError(msg: String?, e: Exception?) {
                DialogUtils.showToast(this@GoodsAddActivity, msg)
            }
        }, 111)
    }

    /** 显示图片到 ImageView（简单缩放） */
    fun showPicture(result: File) {
        // Reads the image size first without decoding pixels, then decodes it shrunk to fit
        // picLayout.
        val maxWidth = picLayout.measuredWidth
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(result.absolutePath, options)
        // Integer division of image size by layout size. Example: a 4000x3000 photo in an 800x600
        // layout gives max(5, 5) = 5. An image smaller than the layout gives 0.
        options.inSampleSize = max(options.outWidth / maxWidth, options.outHeight / picLayout.measuredHeight)
        options.inJustDecodeBounds = false
        val save1 = BitmapFactory.decodeFile(result.absolutePath, options)
        pic.setImageBitmap(save1)
        crop.visibility = View.VISIBLE
        delImage.visibility = View.VISIBLE
    }

    override fun onScanResult(result: String) {
        // A scan is written only into the barcode field that has focus. Scans while another view
        // is focused are dropped.
        val view = barCodeLayout.findFocus()
        if (view is EditText && view.id == R.id.barCode) {
            view.setText(result)
        }
    }

    /** 动态添加一条单位行 */
    fun addUnitRow(showName: String = "", ratioValue: String = "", showPrice: String = "", barcodeStr: String = "") {
        val view = LayoutInflater.from(this@GoodsAddActivity).inflate(R.layout.item_goods_price, null)
        // The barcode row is added before the unit row, so barcode index = unit index - 1 holds
        // for every pair.
        val barCodeView = LayoutInflater.from(this@GoodsAddActivity).inflate(R.layout.barcode_item, barCodeLayout, false)
        barCodeLayout.addView(barCodeView)

        val unit = view.findViewById<TextView>(R.id.unitno)
        val barCodeTitle = barCodeView.findViewById<TextView>(R.id.textView70)
        val barCode = barCodeView.findViewById<TextView>(R.id.barCode)
        unitLayout.addView(view)
        val childCount = unitLayout.childCount
        // childCount counts the header. 2 means the base unit, and 3 or 4 give "辅助单位1" or "辅助单位2".
        unit.text = if (childCount <= 2) "基本单位" else "辅助单位" + (childCount - 2)
        barCodeTitle.text = unit.text.toString() + "条码"
        barCode.text = barcodeStr

        // 为本次添加的行绑定“扫码”按钮，请求码 = 4 + 第n行的下标
        val scanBar = barCodeView.findViewById<View>(R.id.barCodeScan)
        scanBar.setOnClickListener {
            val intent = Intent(this@GoodsAddActivity, GoodsCaptureActivity::class.java)
            // The request code is taken from the row's current position, so barcode row 0 uses 4
            // and maps back to barcode row 0.
            startActivityForResult(intent, barCodeLayout.indexOfChild(barCodeView) + 4)
        }

        // 非首行允许点击标题删除该行
        if (unitLayout.childCount != 2) {
            // Only auxiliary rows get the delete icon and handler. The base row can never be
            // removed.
            unit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.del_image, 0, 0, 0)
            unit.setOnClickListener {
                // Removes the unit row and its paired barcode row together so that the index
                // pairing stays intact, then relabels the remaining rows.
                if (unitLayout.childCount <= 2) {
                    DialogUtils.showToast(this@GoodsAddActivity, "至少录入一条商品单位信息")
                } else {
                    unitLayout.removeView(view)
                    barCodeLayout.removeView(barCodeView)
                    refreshUnitLabels()
                }
            }
        }

        // 单位选择（首次加载字典后再显示）
        val sSpin = view.findViewById<TextView>(R.id.unitCode)
        sSpin.text = showName
        sSpin.setOnClickListener { v: View? ->
            val c = DialogUtils.ChoiceCallback { optionString: String, which: Int ->
                if (which >= 0) {
                    // Collects the unit ID of every row. selectedId is the current ID of the row
                    // whose picker was tapped.
                    val cnt = unitLayout.childCount - 1
                    val unitIds = IntArray(cnt)
                    var selectedId = 0
                    for (i in 1..cnt) {
                        val sName = unitLayout.getChildAt(i).findViewById<TextView>(R.id.unitCode)
                        unitIds[i - 1] = unitIdMap[sName.text.toString()] ?: 0
                        if (sName == v) {
                            selectedId = unitIds[i - 1]
                        }
                    }
                    var repeatCount = 0
                    for (i in unitIds) {
                        if ((unitIdMap[optionString] ?: 0) == i) {
                            repeatCount++
                        }
                    }
                    // Rejects a unit that another row already uses. Example: rows "box"(5) and
                    // "piece"(7). Picking box on the piece row gives repeatCount 1 and selectedId
                    // 7 ≠ 5, so a toast is shown. Picking piece there again is accepted because
                    // selectedId is 7.
                    if (repeatCount > 0 && selectedId != (unitIdMap[optionString] ?: 0)) {
                        DialogUtils.showToast(this@GoodsAddActivity, "单位重复")
                    } else {
                        sSpin.text = optionString
                    }
                }
            }
            // If the dictionary is still empty, it is loaded first. The dialog opens only once a
            // non-empty batch arrives, so an empty response shows nothing.
            if (unitIdMap.size == 0) {
                loadUnits { unitIdMap: HashMap<String, Int> ->
                    DialogUtils.showSingleChoiceDialog(
                        this@GoodsAddActivity, "选择单位", unitIdMap.keys.toTypedArray(), true, c
                    )
                }
            } else {
                DialogUtils.showSingleChoiceDialog(
                    this@GoodsAddActivity, "选择单位", unitIdMap.keys.toTypedArray(), true, c
                )
            }
        }

        // 换算率/售价：基本单位不可改换算率（默认1）
        val ratio = view.findViewById<EditText>(R.id.ratio)
        // Disables the ratio field only for the first row, which is the base unit. Auxiliary rows
        // start with ratioValue, which is empty when a row is added by hand.
        ratio.isEnabled = unitLayout.childCount != 2
        ratio.setText(ratioValue)
        val price = view.findViewById<EditText>(R.id.price)
        price.setText(showPrice)
    }
}
