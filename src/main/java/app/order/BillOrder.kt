/*
 * Turns an Android Bundle of order fields and item lists into a JSON order payload, with the
 * concrete order class chosen from the order type id. The constructor only reads the scalar
 * fields. The first access to json or toJson runs loadLists, then the subclass's buildResult, then
 * stamps version and user id. loadLists fills in missing warehouse columns on the item rows,
 * computes totals from the first list and writes several totals back into the same bundle.
 * Subclasses therefore see the prepared bundle and totals when they build their result.
 */
package app.order

import android.os.Bundle
import android.os.Parcelable
import app.order3.AppUtil
import app.order3.ParcelableList
import app.order3.ParcelableMap
import app.order3.StringUtils
import com.fensatra.t1fy.activity.BaseApplication
import org.json.JSONObject
import pricing.OrderPayload
import java.math.BigDecimal
import java.text.Format

abstract class BillOrder(
    /**
     * 主信息参数
     */
    val bundle: Bundle
) : OrderPayload {

    /**
     * 订单类型Id，对应具体各种订单类型
     */
    val orderTypeId: Int = AppUtil.toInt(bundle["ordertypeid"])

    /**
     * 是否是删除单据
     */
    val isDelete: Boolean = AppUtil.isTrue(bundle["isdelete"])

    /**
     * 单号ID
     */
    val orderId: Int = AppUtil.toInt(bundle["orderid"])

    /**
     * 出库仓库ID
     */
    val outStockId = AppUtil.toInt(bundle["outstockid"])

    /**
     * 入库仓库ID
     */
    val storeId = AppUtil.toInt(bundle["storeid"])

    /**
     * 是否提交
     */
    val isSubmit = AppUtil.isTrue(bundle["submit"])


    /**
     * Total quantity from the first list's summary; only loadLists assigns it, and it stays zero
     * until json is first read.
     */
    var number: BigDecimal = BigDecimal.ZERO
        private set


    /**
     * 总金额，商品金额之和
     */
    var moneyCount = BigDecimal.ZERO

    /**
     * 折扣金额，商品折扣金额之和
     */
    var totalDisMoney = BigDecimal.ZERO

    /**
     * 含税金额，商品含税金额之和
     */
    var incTaxMoney = BigDecimal.ZERO
        private set

    /**
     * 开单商品数量
     */
    var goodsCount = BigDecimal.ZERO
        private set

    /**
     * 商品赠送金额合计
     */
    private var gifsMoney = BigDecimal.ZERO


    /**
     * 删除单据时数量取反
     */
    val quantityCalculator: (Int, ValueLookup<out Any>) -> Int = { i, _ ->
        if (isDelete) i * -1 else i
    }

    /**
     * 收款相关的默认字段：账户、单号与付款金额
     */
    val amountCalculator: (JsonRowBuilder, Int) -> Unit = { receiver, _ ->
        receiver.addIntField("accountid") { i, _ ->
            if (isDelete) i * -1 else 0
        }
        receiver.addIntField("orderid", quantityCalculator)
        receiver.addStringField("accountid")
        receiver.addDoubleField("paymoney") { d, dataSupply ->
            if (AppUtil.toInt(dataSupply.lookup("accountid")) <= 0) 0.0 else d
        }
    }


    /**
     * 订单延时初始化，保证订单列表实例化之后在获取
     */
    val json: JsonBuilder by lazy {
        // This must run before buildResult, because it sets the totals and bundle keys that the
        // subclass reads while building.
        loadLists()
        val build = buildResult()
        // Version and user id are set after the subclass builds, so these two values are always
        // the ones applied.
        build.version { BaseApplication.getProName() }
        build.userId { BaseApplication.getLoginUserId() }
        build
    }


    /**
     * 编译子类订单
     */
    abstract fun buildResult(): JsonBuilder


    /**
     * 编译订单前实例列表
     */
    protected open fun loadLists() {
        // The subclass hook runs before the lists are read, so it can still change the bundle's
        // lists or keys.
        prepareLists()
        var list1: List<MutableMap<String, String>>? = null
        var list2: List<MutableMap<String, String>>? = null


        //========================= 1列表===========================
        when (val b1 = bundle.getParcelable<Parcelable>("list1")) {
            is ParcelableList<*> -> {
                // The rows are treated as mutable string maps, and any row whose 仓库ID converts to
                // 0 or less gets its warehouse id and name filled in place.
                list1 = b1.items as List<MutableMap<String, String>>
                // Types 1, 6, 7 and 14 fill empty rows from the outbound warehouse
                // (outstockid/outstock); every other type uses the inbound one (storeid/stock).
                // For example, a type 1 row with 仓库ID "0" gets outstockid.
                if (orderTypeId != 6 && orderTypeId != 1 && orderTypeId != 14 && orderTypeId != 7) {
                    list1?.filter {
                        AppUtil.toInt(it["仓库ID"]) <= 0
                    }?.forEach {
                        val s = StringUtils.nullToEmpty(bundle["storeid"])
                        it["仓库ID"] = s
                        val s1 = StringUtils.nullToEmpty(bundle["stock"])
                        it["仓库名称"] = s1
                    }
                } else {
                    list1?.filter {
                        AppUtil.toInt(it["仓库ID"]) <= 0
                    }?.forEach {
                        if (AppUtil.toInt(it["仓库ID"]) <= 0) {
                            val s = StringUtils.nullToEmpty(bundle["outstockid"])
                            it["仓库ID"] = s
                            val s1 = StringUtils.nullToEmpty(bundle["outstock"])
                            it["仓库名称"] = s1
                        }
                    }
                }
            }
        }

        //======================= 2列表 ========================
        when (val b2 = bundle.getParcelable<Parcelable>("list2")) {
            is ParcelableList<*> -> {
                // Second-list rows with no warehouse always take the inbound warehouse, whatever
                // the order type.
                list2 = b2.items as List<MutableMap<String, String>>
                list2?.filter {
                    AppUtil.toInt(it["仓库ID"]) <= 0
                }?.forEach {
                    val s = StringUtils.nullToEmpty(bundle["storeid"])
                    it["仓库ID"] = s
                    it["仓库名称"] = StringUtils.nullToEmpty(bundle["stock"])
                }

            }
        }


        // All totals come from the first list only; if list1 was missing or not a ParcelableList,
        // null is passed.
        val map = AppUtil.summarizeOrders(list1)
        number = map["number"] ?: BigDecimal.ZERO
        moneyCount = map["totalmoney"] ?: BigDecimal.ZERO
        gifsMoney = map["gifsmoney"] ?: BigDecimal.ZERO
        totalDisMoney = map["totaldismoney"] ?: BigDecimal.ZERO
        incTaxMoney = map["incTaxmoney"] ?: BigDecimal.ZERO
        goodsCount = map["goodscount"] ?: BigDecimal.ZERO
        // For type 14 with a non-empty second list, that list's money, discount and tax amounts
        // are subtracted and its goods count is added. For example, totalmoney 100 and 30 give
        // moneyCount 70. number and gifsMoney are left unadjusted.
        if (orderTypeId == 14 && !StringUtils.isEmpty(list2)) {
            val map1 = AppUtil.summarizeOrders(list2)
            moneyCount = moneyCount.subtract(map1["totalmoney"])
            totalDisMoney = totalDisMoney.subtract(map1["totaldismoney"])
            incTaxMoney = incTaxMoney.subtract(map1["incTaxmoney"])
            goodsCount = goodsCount.add(map1["goodscount"])
        }



        // Each VIP card entry is copied into the bundle as a string, overwriting any key with the
        // same name.
        when (val cardObj = bundle.getParcelable<Parcelable>("vipCard")) {
            is ParcelableMap<*, *> -> {
                val map1 = cardObj.map as Map<String, String>
                for ((cardKey, cardValue) in map1) {
                    bundle.putString(cardKey, cardValue)
                }
            }
        }

        // The totals are written back as plain strings (1E+3 becomes "1000"), so later readers of
        // the bundle see the computed values.
        bundle.putString("totaldismoney", totalDisMoney.toPlainString())
        bundle.putString("incTaxmoney", incTaxMoney.toPlainString())
        bundle.putString("totalNum", number.toPlainString())
    }

    /**
     * 全部参数json
     */
    override fun toJson(): JSONObject {
        // The first call runs the whole lazy build; later calls return the same builder's object.
        return json.jsonObject
    }

    abstract fun prepareLists()


    override fun toString(): String {
        return json.toString()
    }

    companion object {

        val formatter: (Format, Any) -> Any = { format, data ->
            format.format(data)
        }

        /**
         * 小于等于0时转为-1
         */
        val idNormalizer: (Int, ValueLookup<out Any>) -> Int = { i, _ ->
            if (i <= 0) -1 else i
        }

        /**
         * The yh flag is checked before the type id, so it wins for any type. Types 5 and 6 share
         * one builder, and an unlisted id such as 2 throws NotImplementedError.
         */
        fun create(bundle: Bundle): OrderPayload {
            val orderTypeId = AppUtil.toInt(bundle["ordertypeid"])
            return if (bundle.getBoolean("yh", false)) {
                InspectionBill(bundle)
            } else when (orderTypeId) {
                1 -> SaleOrderBill(bundle)
                0 -> OrderBill(bundle)
                7 -> TjdBillOrder(bundle)
                4 -> SalesOrderBill(bundle)
                in 5..6 -> OrderDataBuilder(bundle)
                950 -> OrderAddMaininfo(bundle)
                14 -> StoreOrderBill(bundle)
                101 -> SkdBillOrder(bundle)
                else -> throw NotImplementedError("尚未支持的单据类型")
            }
        }
    }
}
