/*
 * Serves the app's data requests from a local SQLite file when the function id in args[0] has a
 * SQL string resource, and over HTTP through the parent HttpDataCapture when it doesn't. Queries
 * enter through the query overloads or request(), all of which run resolveTitle to pick the SQL.
 * Inside the action handed to doDataAction, buildParams orders the bind values and handleResult
 * runs the query and post-processes the rows for login, password and related-unit lookups. Posting
 * a Bundle saves an order locally through saveOrder and builds a success-style JSON reply.
 * dbHelper and the requests map are shared by every path, and releaseIfIdle closes the database
 * once requests is empty.
 */
package app.valromex

import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Build
import android.os.Bundle
import android.util.Base64
import app.order.BillOrder
import app.order.DataResult
import app.order.OrderDatabase
import app.order3.AppUtil
import app.order3.CommonData
import com.fensatra.resources.R
import com.fensatra.t1fy.activity.BaseApplication
import pricing.DataCallback
import pricing.DataRequest
import java.lang.ref.WeakReference
import java.text.ParseException
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * Same public surface as HttpDataCapture, but each request picks local or remote by whether
 * resolveTitle finds SQL text; a null title sends the request to the server, and a non-null one
 * reads the offline file.
 */
class OrderRequest(weakContext: WeakReference<Context>) : HttpDataCapture(weakContext) {


    /**
     * One helper over the offline database file from BaseApplication.getFile(), used by every
     * query, save and close path; after close() runs, this instance has no working local access.
     */
    val dbHelper: OrderDatabase

    init {
        dbHelper = OrderDatabase(weakContext.get(), BaseApplication.getFile())

        // setWriteAheadLoggingEnabled exists on SQLiteOpenHelper only from API 16, which is why
        // the check is strictly above ICE_CREAM_SANDWICH_MR1; WAL lets reads proceed while another
        // request is writing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            dbHelper.setWriteAheadLoggingEnabled(true)
        }
    }


    /**
     * 参数处理拼接sql
     */
    private fun buildParams(args: Array<Any?>, vip: Boolean): List<String> {
        // args is rewritten in place: Date values become DATE_FORMAT strings and every other value
        // goes through nullToEmpty. In requestOrderData the same array is passed on to
        // handleResult and fillRelatedUnits, so they see the converted values.
        val size = args.size
        for (i in 0 until size) {
            if (args[i] is java.util.Date) {
                args[i] = CommonData.DATE_FORMAT.format(args[i])
            } else {
                args[i] = CommonData.nullToEmpty(args[i])
            }
        }

        // Only the order of this list reaches queryRows, so each id's adds must follow the order
        // in which its SQL text uses the values; a value is repeated once for each use, e.g. "58"
        // binds args[1], args[1], args[3].
        val params = ArrayList<String>(16)
        // The ids "ztlist", "76", "77", "78", "88" and "94" bind nothing. Any id not listed here
        // falls to else, which binds args[1] onward in order.
        when (args[0].toString().lowercase()) {

            "ztlist" -> {
            }
            "57" -> {
                params.add(CommonData.nullToEmpty(args[3]))
            }
            "58" -> {

                params.add(CommonData.nullToEmpty(args[1]))
                params.add(CommonData.nullToEmpty(args[1]))
                params.add(CommonData.nullToEmpty(args[3]))

            }
            "10" -> {
                params.add(CommonData.nullToEmpty(args[3]))
                // Wrapping the search text in '%' on both sides forms a match-anywhere pattern,
                // bound once for each of the four columns the SQL tests; e.g. "ab" becomes "%ab%".
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[4]), '%'))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[4]), '%'))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[4]), '%'))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[4]), '%'))
                params.add(CommonData.nullToEmpty(args[5]))
                params.add(CommonData.nullToEmpty(args[5]))
                // The page number in args[2] becomes a row offset, e.g. page 3 gives "40" (see
                // pageOffset).
                params.add(pageOffset(args[2]))

            }
            "12" -> {
                params.add(CommonData.nullToEmpty(args[3]))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[4]), '%'))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[4]), '%'))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[4]), '%'))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[4]), '%'))
                params.add(pageOffset(args[2]))

            }

            "60" -> {

                // vip here is the summary flag from resolveTitle (true when args[6] is "2"), so
                // the menu60 summary SQL is in use and needs only args[7]; otherwise the detail
                // SQL takes seventeen values.
                if (vip) {
                    params.add(CommonData.nullToEmpty(args[7]))
                } else {
                    params.add(CommonData.nullToEmpty(args[3]))
                    params.add(CommonData.nullToEmpty(args[1]))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.nullToEmpty(args[9]))
                    params.add(CommonData.nullToEmpty(args[7]))
                    params.add(CommonData.nullToEmpty(args[7]))
                    params.add(CommonData.nullToEmpty(args[10]))
                    params.add(CommonData.nullToEmpty(args[10]))
                    params.add(CommonData.nullToEmpty(args[14]))
                    params.add(CommonData.nullToEmpty(args[14]))
                    params.add(CommonData.nullToEmpty(args[9]))
                    params.add(CommonData.nullToEmpty(args[12]))
                    params.add(pageOffset(args[12]))
                }
            }


            "61" -> {
                if (vip) {
                    // In the summary form of "61" to "64", the single bound value is "1" or "0"
                    // according to BaseApplication.isSuperUser().
                    params.add(if (BaseApplication.isSuperUser()) "1" else "0")
                } else {
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.nullToEmpty(args[4]))

                    params.add(CommonData.nullToEmpty(args[4]))

                    params.add(CommonData.nullToEmpty(args[2]))

                    params.add(CommonData.nullToEmpty(args[6]))

                    params.add(CommonData.nullToEmpty(args[6]))


                    params.add(pageOffset(args[8]))
                }
            }
            "62" -> {
                if (vip) {
                    params.add(if (BaseApplication.isSuperUser()) "1" else "0")
                } else {
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.nullToEmpty(args[3]))

                    params.add(CommonData.nullToEmpty(args[3]))

                    params.add(CommonData.nullToEmpty(args[5]))

                    params.add(CommonData.nullToEmpty(args[5]))
                    params.add(pageOffset(args[7]))
                }
            }
            "63" -> {
                if (vip) {
                    params.add(if (BaseApplication.isSuperUser()) "1" else "0")
                } else {
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.nullToEmpty(args[3]))

                    params.add(CommonData.nullToEmpty(args[3]))

                    params.add(CommonData.nullToEmpty(args[5]))

                    params.add(CommonData.nullToEmpty(args[5]))


                    params.add(pageOffset(args[7]))
                }
            }
            "64" -> {
                if (vip) {
                    params.add(if (BaseApplication.isSuperUser()) "1" else "0")
                } else {
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
                    params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))

                    params.add(CommonData.nullToEmpty(args[2]))

                    params.add(CommonData.nullToEmpty(args[2]))

                    params.add(CommonData.nullToEmpty(args[5]))

                    params.add(CommonData.nullToEmpty(args[5]))

                    params.add(pageOffset(args[7]))
                }
            }

            "80" -> {

                params.add(CommonData.nullToEmpty(args[1]))

                params.add(CommonData.nullToEmpty(args[1]))
                params.add(CommonData.nullToEmpty(args[3]))

                params.add(CommonData.nullToEmpty(args[6]))

                params.add(CommonData.nullToEmpty(args[6]))
                params.add(CommonData.nullToEmpty(args[7]))
            }

            "71" -> {
                // The login id "71" binds only the username, lowercased before binding.
                val username = CommonData.nullToEmpty(args[1]).lowercase()
                params.add(username)

            }

            "76" -> {
            }
            "77" -> {
            }
            "75" -> {
                params.add(CommonData.nullToEmpty(args[4]))
                params.add(CommonData.nullToEmpty(args[4]))
                params.add(CommonData.nullToEmpty(args[2]))
                params.add(CommonData.nullToEmpty(args[1]))
                params.add(CommonData.nullToEmpty(args[3]))
            }
            "78" -> {
            }
            "88" -> {
            }
            "96" -> {
                params.add(CommonData.nullToEmpty(args[1]))
                params.add(CommonData.nullToEmpty(args[2]))
                params.add(CommonData.nullToEmpty(args[1]))
                params.add(CommonData.nullToEmpty(args[2]))
            }
            "97" -> {
                params.add(CommonData.nullToEmpty(args[2]))
            }
            "116" -> {
                params.add(CommonData.nullToEmpty(args[3]))
                params.add(CommonData.nullToEmpty(args[1]))
            }
            "98" -> {
                params.add(CommonData.nullToEmpty(args[3]))
                params.add(CommonData.nullToEmpty(args[4]))
                params.add(CommonData.nullToEmpty(args[4]))
                params.add(pageOffset(args[2]))
            }
            "104" -> {
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[1]), '%'))
            }
            "112" -> {
                params.add(CommonData.nullToEmpty(args[3]))
                params.add(CommonData.nullToEmpty(args[3]))
                params.add(CommonData.nullToEmpty(args[4]))
                params.add(CommonData.nullToEmpty(args[4]))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[5]), '%'))
                params.add(CommonData.nullToEmpty(args[6]))
                params.add(CommonData.nullToEmpty(args[6]))
                params.add(CommonData.nullToEmpty(args[7]))
                params.add(CommonData.nullToEmpty(args[7]))
                params.add(CommonData.nullToEmpty(args[7]))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[9]), '%'))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[9]), '%'))
                params.add(CommonData.nullToEmpty(args[10]))
                params.add(CommonData.nullToEmpty(args[12]))
                params.add(pageOffset(args[2]))
            }
            "107" -> {
                val cid = CommonData.nullToEmpty(args[3]).lowercase()
                params.add(cid)
                params.add(pageOffset(args[2]))
            }
            "72" -> {
                params.add(CommonData.nullToEmpty(args[3]))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[10]), '%'))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[10]), '%'))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[10]), '%'))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[13]), '%'))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[13]), '%'))
                params.add(CommonData.nullToEmpty(args[1]))
                params.add(CommonData.nullToEmpty(args[1]))
                params.add(CommonData.nullToEmpty(args[2]))
                params.add(CommonData.nullToEmpty(args[2]))
                params.add(CommonData.nullToEmpty(args[7]))
                params.add(CommonData.nullToEmpty(args[7]))
                params.add(CommonData.nullToEmpty(args[7]))
                params.add(CommonData.nullToEmpty(args[6]))
                params.add(CommonData.nullToEmpty(args[6]))
                params.add(CommonData.nullToEmpty(args[5]))
                params.add(CommonData.nullToEmpty(args[5]))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[4]), '%'))
                params.add(CommonData.nullToEmpty(args[15]))
                // The id of the logged-in user is bound as text among the filters.
                params.add((BaseApplication.getLoginUserId()).toString())
                params.add(pageOffset(args[12]))
            }
            "89" -> {
                params.add(CommonData.nullToEmpty(args[5]))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[14]), '%'))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[14]), '%'))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[12]), '%'))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[13]), '%'))
                params.add(CommonData.nullToEmpty(args[3]))
                params.add(CommonData.nullToEmpty(args[3]))
                params.add(CommonData.nullToEmpty(args[4]))
                params.add(CommonData.nullToEmpty(args[4]))
                params.add(CommonData.nullToEmpty(args[9]))
                params.add(CommonData.nullToEmpty(args[9]))
                params.add(CommonData.nullToEmpty(args[9]))
                params.add(CommonData.nullToEmpty(args[8]))
                params.add(CommonData.nullToEmpty(args[8]))
                params.add(CommonData.nullToEmpty(args[7]))
                params.add(CommonData.nullToEmpty(args[7]))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[6]), '%'))
                params.add((BaseApplication.getLoginUserId()).toString())
                params.add(CommonData.nullToEmpty(args[16]))
                params.add(pageOffset(args[2]))
            }
            "90" -> {
                params.add(CommonData.nullToEmpty(args[1]))
                params.add(CommonData.nullToEmpty(args[2]))
                params.add(pageOffset(args[6]))
                // The same offset is bound twice, e.g. args[6] = 2 binds "20" and "20".
                params.add(pageOffset(args[6]))
            }

            "299" -> {
                params.add(CommonData.nullToEmpty(args[1]))

            }
            "99" -> {
                // For i = 1..8 each pass adds eight values in the pattern args[i], args[9],
                // args[9], args[i], args[i], args[9], args[9], args[i], so the list ends with 64
                // entries.
                for (i in 1 until 9) {
                    params.add(CommonData.nullToEmpty(args[i]))
                    params.add(CommonData.nullToEmpty(args[9]))
                    params.add(CommonData.nullToEmpty(args[9]))
                    params.add(CommonData.nullToEmpty(args[i]))
                    params.add(CommonData.nullToEmpty(args[i]))
                    params.add(CommonData.nullToEmpty(args[9]))
                    params.add(CommonData.nullToEmpty(args[9]))
                    params.add(CommonData.nullToEmpty(args[i]))
                }
            }
            "92" -> {
                params.add(CommonData.nullToEmpty(args[1]))
                params.add(CommonData.nullToEmpty(args[5]))
                params.add(CommonData.nullToEmpty(args[2]))
                params.add(CommonData.nullToEmpty(args[2]))
                params.add(pageOffset(args[4]))
            }
            "94" -> {
            }
            "300" -> {
                params.add(CommonData.nullToEmpty(args[1]))
                params.add(CommonData.nullToEmpty(args[2]))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[3]), '%'))
                params.add(CommonData.concat('%', CommonData.nullToEmpty(args[2]), '%'))
                params.add(CommonData.nullToEmpty(args[1]))

            }
            "65" -> {
                params.add(CommonData.nullToEmpty(args[3]))
                params.add(CommonData.nullToEmpty(args[8]))
                params.add(CommonData.nullToEmpty(args[9]))
                params.add(CommonData.nullToEmpty(args[10]))
                params.add(CommonData.nullToEmpty(args[11]))
                params.add(CommonData.nullToEmpty(args[3]))
                params.add(CommonData.nullToEmpty(args[8]))
                params.add(CommonData.nullToEmpty(args[9]))
                params.add(CommonData.nullToEmpty(args[10]))
                params.add(CommonData.nullToEmpty(args[11]))
                params.add(CommonData.nullToEmpty(args[1]))
            }
            "66" -> {

                params.add(CommonData.nullToEmpty(args[1]))
                params.add(CommonData.nullToEmpty(args[2]))
                params.add(CommonData.nullToEmpty(args[4]))
                params.add(CommonData.nullToEmpty(args[5]))
                params.add(CommonData.nullToEmpty(args[1]))
                params.add(CommonData.nullToEmpty(args[2]))
            }
            "83" -> {

                params.add(CommonData.nullToEmpty(args[1]))
                params.add(CommonData.nullToEmpty(args[2]))
                params.add(CommonData.nullToEmpty(args[3]))
            }
            "password" -> {
                // "password" binds only args[3]; handleResult then compares args[2] with the
                // stored Password.
                params.add(CommonData.nullToEmpty(args[3]))
            }
            else -> {
                // e.g. args ["5", "a", null] binds "a" and then the nullToEmpty form of null.
                for (i in 1 until size) {

                    params.add(CommonData.nullToEmpty(args[i]))
                }
            }
        }

        return params
    }

    /**
     * 根据往来单位、业务员补全关联信息
     *
     */
    private fun fillRelatedUnits(result: DataResult, args: Array<Any?>) {
        // Only row 0 is enriched. For "300" with a positive 往来单位ID, the unit is looked up with the
        // cs61 SQL and its contact person is copied into the 经手人 fields. Then, for any type whose
        // row 0 has a positive 业务员ID, the staff member is looked up with cs63 and mapped onto the
        // 业务员 fields.
        val type: String = args[0].toString()

        //登录用户查询（处理密码等）
        if ("71" == type) {
            // Login results skip enrichment; handleLogin checks the password and fills the outcome
            // fields instead.
            handleLogin(result.rows, args)

        } else if (!CommonData.isEmpty(result.rows)) {

            if ("300" == type && AppUtil.toInt(
                    result.rows[0]["往来单位ID"]
                ) > 0
            ) {
                // A separate DataResult under the same raw key receives the lookup rows, so
                // result.rows is left intact until the merge below.
                val block = DataResult(result.raw, false)
                val sql = weakContext.get()?.getString(R.string.cs61)
                // Ten values in the layout that buildParams uses for "61": the unit name four
                // times (not wrapped in '%'), "0" three times, args[5] twice and a final "0" as
                // offset, which selects the first page.
                val row = ArrayList<String>()
                val base = result.rows[0]
                row.add(CommonData.nullToEmpty(base["往来单位名称"]))
                row.add(CommonData.nullToEmpty(base["往来单位名称"]))
                row.add(CommonData.nullToEmpty(base["往来单位名称"]))
                row.add(CommonData.nullToEmpty(base["往来单位名称"]))
                row.add("0")
                row.add("0")
                row.add("0")
                row.add(CommonData.nullToEmpty(args[5]))
                row.add(CommonData.nullToEmpty(args[5]))
                row.add("0")

                dbHelper.queryRows(sql, row, block)

                if (!CommonData.isEmpty(block.rows)) {
                    val tmp = block.rows[0]
                    // The contact person (对口联系人) becomes the handler (经手人), with "0" and "" when
                    // it is missing. putAll then lets every lookup column overwrite the same-named
                    // key in row 0.
                    tmp["经手人ID"] = tmp["对口联系人ID"] ?: "0"
                    tmp["经手人名称"] = tmp["对口联系人"] ?: ""
                    result.rows[0].putAll(tmp)
                } else {
                    // No matching unit: id "-1" and empty names mark both the unit and the handler
                    // as unset.
                    base["往来单位ID"] = "-1"
                    base["往来单位名称"] = ""
                    base["经手人ID"] = "-1"
                    base["经手人名称"] = ""
                }
            }


            // This also runs for "300" after the unit merge, and that merge can have replaced
            // 业务员ID if the unit lookup returned that column.
            if (AppUtil.toInt(result.rows[0]["业务员ID"]) > 0) {
                val block = DataResult(result.raw, false)
                val sql = weakContext.get()?.getString(R.string.cs63)

                val row = ArrayList<String>()
                val base = result.rows[0]
                // Nine values in the layout that buildParams uses for "63": the salesperson name
                // four times, two "0"s, a pair from args (args[5] for "300", args[6] otherwise)
                // and "0" as offset.
                row.add(base["业务员名称"] ?: "")
                row.add(base["业务员名称"] ?: "")
                row.add(base["业务员名称"] ?: "")
                row.add(base["业务员名称"] ?: "")
                row.add("0")
                row.add("0")
                if ("300" == type) {
                    row.add(CommonData.nullToEmpty(args[5]))
                    row.add(CommonData.nullToEmpty(args[5]))
                } else {
                    row.add(CommonData.nullToEmpty(args[6]))
                    row.add(CommonData.nullToEmpty(args[6]))
                }
                row.add("0")

                dbHelper.queryRows(sql, row, block)

                if (!CommonData.isEmpty(block.rows)) {
                    val tmp = block.rows[0]
                    // Staff columns are copied under the salesperson keys, e.g. 职员ID becomes
                    // 业务员ID, before putAll merges them into row 0.
                    tmp["业务员ID"] = tmp["职员ID"] ?: "0"
                    tmp["业务员名称"] = tmp["职员信息"] ?: ""
                    tmp["业务员手机号"] = tmp["手机号"] ?: ""
                    tmp["业务员电话"] = tmp["联系电话"] ?: ""
                    result.rows[0].putAll(tmp)
                } else {
                    // No matching staff member clears all four salesperson fields to empty
                    // strings.
                    base["业务员ID"] = ""
                    base["业务员名称"] = ""
                    base["业务员手机号"] = ""
                    base["业务员电话"] = ""
                }
            }
        }
    }

    /**
     * 查询请求
     *
     */
    private fun requestOrderData(
        listener: DataCallback,
        args: Array<Any?>,
        isVip: Boolean,
        transformer: (DataResult) -> DataResult
    ): DataRequest<DataResult> {
        //所有参数合并成字符串
        val raw = CommonData.joinArgs(*args)
        // raw, the joined args, is both the key of each DataResult and the key under which the
        // request is stored in requests.
        if (DEBUG) {
            println(raw)
        }

        // The lock on this makes resolving the SQL and registering the request in requests one
        // step per caller; the query itself runs inside the lambda given to doDataAction.
        synchronized(this) {


            // Set only through the resolveTitle callback; true means the summary SQL was picked
            // and is passed to buildParams as its vip flag.
            var isTotal = false
            //根据功能ID，获取SQL
            val title = resolveTitle(args) { total ->
                isTotal = total
            }


            val mObservable = doDataAction(listener, args, isVip, transformer, {

                var result = DataResult(raw, false)
                // Server path. A non-numeric id sends all the joined args; a numeric id sends a
                // key built from "PostData.api" and the id, together with the joined params.
                if (title == null) {
                    if (!Character.isDigit(args[0].toString()[0])) {

                        result = execute(buildRequest(CommonData.joinArgs(*args)))

                    } else {
                        val key: String = CommonData.formatKey("PostData.api", args[0])

                        result = execute(
                            buildRequest(key, CommonData.joinParams(*args))
                        )
                    }
                    // Server replies are marked isOriginal = false, whereas a successful password
                    // check in handleResult sets it to true.
                    result.isOriginal = false

                } else {
                    // The local path needs the offline file; without it an SQLiteException saying
                    // no offline data was found and asking for a new download is thrown inside the
                    // action.
                    if (BaseApplication.getFile()?.exists() == true) {
                        val params = buildParams(args, isTotal)
                        handleResult(title, params, args, result)


                    } else throw SQLiteException("未发现离线数据，请重新下载!")
                }
                // The final argument to doDataAction is true only when the request goes to the
                // server.
                result
            }, (title == null))


            // The entry stays in requests, which releaseIfIdle checks before it closes the
            // database.
            requests.put(raw, attach(mObservable, listener, isVip, raw))
        }

        return this
    }

    /**
     * 根据功能ID，获取对应的SQL语句
     *
     */
    private fun resolveTitle(args: Array<out Any?>, block: (total: Boolean) -> Unit): String? {

        // "ztlist" and "password" map to fixed resources. For "60" to "64", a "2" at a position
        // specific to each id (args[6], [3], [2], [2], [3]) selects the summary resource
        // "menu<id>". Otherwise "cs<id>" is tried, then "bs<id>". Example: id "61" with args[3] =
        // "2" gives menu61, and with "1" gives cs61, or bs61 if cs61 is missing. A missing
        // resource or a lost context returns null.
        var titleExt: String? = null

        var isTotal = false
        val resId: Int
        val sqlId = args[0].toString()
        when (sqlId) {
            "ztlist" -> {
                return weakContext.get()?.getString(R.string.ztlist)
            }
            "password" -> {
                return weakContext.get()?.getString(R.string.password)
            }
            "60" -> {
                isTotal = "2" == args[6].toString()

            }
            "61" -> {
                isTotal = "2" == args[3].toString()
            }
            "62" -> {
                isTotal = "2" == args[2].toString()
            }
            "63" -> {
                isTotal = "2" == args[2].toString()
            }

            "64" -> {
                isTotal = "2" == args[3].toString()
            }

            else -> {}
        }
        val resources = weakContext.get()?.resources


        // 根据 sqlId 按名称查找字符串资源

        if (isTotal) {
            // block is never called with false, so a caller's own false default stands for the
            // detail case.
            block(true)//汇总
            val menuId = AppUtil.toInt(args[0])
            if (menuId > 0 && resources != null) {
                val resourceId = "menu$menuId"
                // getIdentifier returns 0 when no string resource has that name, and the resId > 0
                // check below turns that into null.
                resId = resources.getIdentifier(resourceId, "string", weakContext.get()?.packageName)
            } else resId = 0
        } else {
            var res = 0
            if (resources != null) {
                //非汇总
                val resourceId = "cs$sqlId"
                res = resources.getIdentifier(resourceId, "string", weakContext.get()?.packageName)
            }
            // The bs<id> name is tried only when no cs<id> resource exists.
            if (res <= 0 && resources != null) {
                val resourceId = "bs$sqlId"
                res = resources.getIdentifier(resourceId, "string", weakContext.get()?.packageName)
            }
            resId = res
        }

        if (resId > 0) {
            titleExt = weakContext.get()?.getString(resId)
        }
        return titleExt
    }


    /**
     * 保存订单数据
     *
     */
    private fun saveOrder(args: Bundle, path: String): DataResult {
        // The order Bundle is saved locally and a locally built success reply is returned. First
        // orderdatetime is normalised to epoch milliseconds and userid is stamped. Then the order
        // is updated, deleted or inserted, and the resulting bill id goes to sendSaveResult.
        val result = DataResult(path, true)

        val orderDateTime = args["orderdatetime"]


        // The JSON is built before orderdatetime is rewritten, so it shows the incoming values; it
        // is only printed.
        val json = BillOrder.create(args).toJson()
        println(json)
        // A Date becomes its millis. Otherwise the "orderdate" string is parsed, with today's
        // formatted date as the default, and a parse failure falls back to the current time.
        if (orderDateTime is Date) {
            args.putLong("orderdatetime", orderDateTime.time)
        } else {
            try {
                args.putLong(
                    "orderdatetime",
                    CommonData.DATE_FORMAT.parse(
                        args.getString(
                            "orderdate", CommonData.DATE_FORMAT.format(Date())
                        )
                    ).time
                )
            } catch (e: ParseException) {
                e.printStackTrace()
                args.putLong("orderdatetime", Date().time)
            }
        }
        // The login user id is stored as a Double under "userid".
        args.putDouble("userid", BaseApplication.getLoginUserId().toDouble())


        val billId: String
        // Update only when s_ID is positive and that order exists locally; a positive s_ID not
        // found locally falls through to the delete or insert branch.
        if (AppUtil.toInt(args["s_ID"]) > 0 && dbHelper.orderExists(
                args["s_ID"].toString()
            )
        ) {
            //修改本地
            billId = dbHelper.updateOrder(args)
        } else if (AppUtil.isTrue(args["isdelete"])) {

            //删除本地订单
            if (args["s_ID"] == null) {
                // Without s_ID, the negated 单据ID is stored, e.g. 单据ID "125" gives s_ID -125.
                args.putInt("s_ID", -AppUtil.toInt(args.getString("单据ID")))
            }
            // A successful report returns s_ID as the bill id; a failed one returns "-1".
            billId = if (dbHelper.reportOrderResult(
                    args["orderid"].toString(), args["s_ID"].toString(), true, "", ""
                )
            ) {
                args["s_ID"].toString()
            } else "-1"

        } else {
            //新增本地
            billId = dbHelper.saveOrder(args)
        }

        val orderNO = args.getString("orderno", "")
        val guid = args.getString("GUID", "")
        // The reply text always reports success; only BillID and o_BillID carry the outcome, e.g.
        // "-1" after a failed delete.
        sendSaveResult(billId, result, orderNO, guid)

        return result
    }

    /**
     *  生成单据结果
     */
    private fun sendSaveResult(billId: String, result: DataResult, orderNO: String, guid: String) {
        // Builds {"BillID": id, "Result": {...}} and puts it in result.json. Mess, 审核完成 = 0, Re =
        // 1 and isMutAudit = 0 are fixed values; only the bill id, order number and GUID vary.
        val json = JSONObject()
        json.put("BillID", billId)

        val with = JSONObject()
        with.put("Mess", "单据保存成功")
        with.put("审核完成", 0)
        with.put("o_BillSN", orderNO)
        with.put("Re", 1)
        with.put("isMutAudit", 0)
        with.put("GUID", guid)
        with.put("o_BillID", billId)

        json.put("Result", with)
        result.json = json
    }

    /**
     * 查询结果转换
     *
     */
    @Throws(JSONException::class)
    private fun handleResult(title: String?, params: List<String>, args: Array<Any?>, result: DataResult) {

        //执行sql语句
        if ("94" == args[0]) {
            // "94" queries goods with the whole args array; the title and params are not used for
            // it.
            dbHelper.queryGoodsRows(args, result)
        } else {
            dbHelper.queryRows(title, params, result)
        }

        val rows = result.rows

        //查询结果回调处理
        if ("password" == args[0]) {
            // On a match, the payload is replaced by {"success": 1} with isOriginal true. With no
            // row or a mismatch, error is set to the wrong-password message.
            var vip = false
            if (!rows.isEmpty()) {
                val base = rows[0]
                val dbPass = base["Password"] ?: ""
                val inputPass = args[2].toString()

                vip = checkPassword(dbPass, inputPass)
            }

            if (vip) {
                val json = JSONObject()
                json.put("success", 1)
                result.isOriginal = true
                result.json = json
            } else {
                result.error = "密码错误！"
            }
        } else if ("116" == args[0]) {
            // "116" appends a marker row with Result = "1", whatever the query returned.
            result.rows.add(mapOf("Result" to "1"))
        } else {

            //填充关联信息
            fillRelatedUnits(result, args)
        }
    }

    /**
     * 处理登录查询结果（校验密码等）
     *
     */
    private fun handleLogin(rows: MutableList<MutableMap<String, String>>, args: Array<Any?>) {

        val row: MutableMap<String, String>
        if (CommonData.isEmpty(rows)) {

            row = HashMap<String, String>()
            row["职员ID"] = "-1"
            row["UserID"] = "-1"
            row["职员名称"] = ""
            row["登录信息"] = "用户名不存在"
            rows.add(row)

        } else {
            row = rows[0]
            val dbPass = row["Password"] ?: ""
            val inputPass = args[2].toString()
            if (checkPassword(dbPass, inputPass)) {
                row["登录信息"] = "登录成功"
            } else {
                row["登录信息"] = "密码错误"
            }
            // Password is blanked after the comparison, so the stored hash is not passed back in
            // the returned row.
            row["Password"] = ""
        }

        row["产品标识"] = if (BaseApplication.isSuperUser()) "U+FX" else "T1CM"


    }

    /**
     * 检测密码
     *
     */
    private fun checkPassword(dbPass: String, inputPass: String): Boolean {
        // The input is AES-encrypted with the device uid bytes as the key, Base64-encoded and then
        // md5-hashed, and the result is compared with the stored text. Base64.DEFAULT adds line
        // breaks, which become part of the hashed text, and the key depends on the device uid, so
        // a stored value matches only when produced the same way on the same device.
        val base64OfDB = AppUtil.md5(
            Base64.encodeToString(
                AppUtil.encryptAes(inputPass.toByteArray(), AppUtil.getDeviceUid(weakContext.get()).toByteArray()), Base64.DEFAULT
            )

        )
        return dbPass == base64OfDB
    }

    override fun releaseIfIdle() {
        super.releaseIfIdle()

        // The database is closed only when no request is left in requests, so a running query
        // keeps its connection.
        if (requests.isEmpty()) {

            try {
                val db = dbHelper.readableDatabase
                if (db.isOpen) {
                    db.close()
                }
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Closes both database handles and then the helper; any exception is printed and swallowed, so
     * close() does not throw from this part.
     */
    override fun close() {
        super.close()
        try {
            dbHelper.readableDatabase.close()
            dbHelper.writableDatabase.close()


            dbHelper.close()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * get请求
     */
    override fun fetch(
        listener: DataCallback, url: String, right: Boolean
    ): DataRequest<DataResult> {

        // Plain delegation; fetch gets no local handling.
        return super.fetch(listener, url, right)

    }

    /**
     * 提交数据请求
     *
     */
    override fun post(
        listener: DataCallback, url: String, postData: Any
    ): DataRequest<DataResult> {

        // A Bundle means a local order save, stored in requests under the url with the identity
        // transform. Any other payload goes to the parent's HTTP post, whose returned request is
        // not used here; this is returned in both cases.
        if (postData is Bundle) {

            //保存单据
            requests.put(url, attach(doDataAction(listener, url, true, identity, {
                //之后就是异步操作
                saveOrder(postData, url)
            }, false), listener, true, url))
        } else {
            super.post(listener, url, postData)
        }

        return this
    }


    /**
     * 异步查询
     *
     */
    override fun queryListMapped(
        listener: DataCallback,
        func: (DataResult) -> DataResult,
        args: List<Any?>
    ): DataRequest<DataResult> {

        // Every query overload ends in requestOrderData. This one and query, queryList and
        // queryMapped pass isVip = true, while queryListWithLoading and requestWithArgs pass the
        // caller's right.
        return requestOrderData(listener, args.toTypedArray(), true, func)
    }

    /**
     * 异步查询
     *
     */
    override fun query(
        listener: DataCallback, vararg args: Any?
    ): DataRequest<DataResult> {
        // The varargs are copied into a new array, which buildParams later rewrites in place.
        return requestOrderData(listener, args.asList().toTypedArray(), true, identity)
    }

    /**
     * 异步查询
     *
     */
    override fun queryList(
        listener: DataCallback, args: List<Any?>
    ): DataRequest<DataResult> {

        // Same as query with a list, without a result transform.
        return requestOrderData(
            listener, args.toTypedArray(), true, identity
        )
    }

    /**
     * 异步查询，指定 right 参数
     *
     */
    override fun queryListWithLoading(
        listener: DataCallback, args: List<Any?>, right: Boolean
    ): DataRequest<DataResult> {

        // The caller's right becomes isVip for doDataAction and attach.
        return requestOrderData(listener, args.toTypedArray(), right, identity)
    }

    /**
     * 异步查询，指定 right 参数
     *
     */
    override fun requestWithArgs(
        listener: DataCallback,
        right: Boolean,
        func: (DataResult) -> DataResult,
        vararg args: Any?
    ): DataRequest<DataResult> {
        // Both the transform and right come from the caller.
        return requestOrderData(listener, args.asList().toTypedArray(), right, func)
    }

    /**
     * 异步查询
     *
     */
    override fun queryMapped(
        listener: DataCallback, func: (DataResult) -> DataResult, vararg args: Any?
    ): DataRequest<DataResult> {

        // Like query, but the caller's transform is applied to the result.
        return requestOrderData(listener, args.asList().toTypedArray(), true, func)
    }

    /**
     * 唯一参数args
     * 服务器分页从1开始的，例如
     * pageIndex=1&pageSize=20
     * 数据库分页从0开始的，例如
     * select * from table limit 0,20
     *
     */
    private fun pageOffset(args: Any?): String {
        // Pages hold a fixed 20 rows, and the page number is 1-based: page 1 gives "0", page 3
        // gives "40", and page 0 or below is clamped to "0".
        val offset = (AppUtil.toInt(args) - 1) * 20
        return (if (offset < 0) 0 else offset).toString()
    }

    /**
     * Like requestOrderData, but isVip is always true, no transform is applied, and the server
     * path always uses the "PostData.api" key, even for a non-numeric id.
     */
    override fun request(listener: DataCallback, vararg args: Any?): DataRequest<DataResult> {
        //所有参数合并成字符串
        val raw = CommonData.joinArgs(*args)
        if (DEBUG) {
            println(raw)
        }

        // Same lock as requestOrderData, so the two entry points do not interleave their
        // registration in requests.
        synchronized(this) {

            val isVip = true
            var isTotal = false
            //根据功能ID，获取SQL
            val title = resolveTitle(args) { total ->
                isTotal = total
            }

            val o = doDataAction(
                listener, args, isVip, identity, {


                var result = DataResult(raw, false)
                if (title == null) {
                    val key: String = CommonData.formatKey("PostData.api", args[0])

                    result = execute(
                        buildRequest(key, CommonData.joinParams(*args))
                    )

                } else {
                    if (BaseApplication.getFile()?.exists() == true) {
                        // buildParams and handleResult each get their own copy via arrayOf(*args),
                        // so handleResult here sees the original values, not the Date and null
                        // conversions made by buildParams.
                        val params = buildParams(arrayOf(*args), isTotal)
                        handleResult(title, params, arrayOf(*args), result)

                    } else throw SQLiteException("未发现离线数据，请重新下载!")
                }
                result
            }, (title == null))


            val mObservable = o

            // Registered under raw, like the other query paths, so releaseIfIdle keeps the
            // database open while this request remains.
            requests.put(raw, attach(mObservable, listener, isVip, raw))
        }

        return this
    }
}
