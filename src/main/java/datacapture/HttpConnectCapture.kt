package datacapture

import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.util.Base64
import android.util.Log
import com.fensatra.resources.R
import com.fensatra.t1fy.activity.BaseActivity
import h.a.b.b_2
import h.a.d.e_2
import h.a.f_2
import j.t
import j.u
import j.v
import j.y
import j.z
import app.bytes.d_2
import app.order.BillOrder
import app.order.DataResult
import org.json.JSONException
import org.json.JSONObject
import request.DataListener
import request.DataRequest
import request.TextDataListener
import util.CommonData
import util.LogUtil
import util.PrefsUtil
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.nio.charset.Charset
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Every request is keyed by its URL in requests. A GET to a URL whose observer is still pending
 * gets its listener appended instead of a second call.
 */
open class HttpConnectCapture(val weakContext: WeakReference<Context>) : DataRequest<DataResult> {

    /**
     * Values are the observers returned by attach. Entries are removed only by cancelAll and by
     * releaseIfIdle, and releaseIfIdle clears all entries at once.
     */
    val requests = ConcurrentHashMap<String, b_2>()
    val logFile: File?
    private var responseFlag = false
    /**
     * Volatile because requestInternal reads it outside the lock and doDataAction reads it on the
     * scheduler thread.
     */
    @Volatile
    var closed = false
        private set
    private var observeOnMain = true

    init {
        // DEBUG is false, so this is null. Otherwise it falls back to cacheDir when there is no
        // external cache, and to a bare relative "runtime.log" when the context is gone.
        logFile = if (DEBUG) {
            File(weakContext.get()?.externalCacheDir
                ?: weakContext.get()?.cacheDir, "runtime.log")
        } else null
    }

    protected open fun releaseIfIdle() {
        synchronized(this) {
            // An empty map counts as all done, so loading is dismissed and nothing is lost by
            // clearing.
            var allDone = true
            for (d in requests.values) {
                if (!d.式()) {
                    allDone = false
                    break
                }
            }
            val ctx = weakContext.get()
            // Entries are kept while the context is not a BaseActivity.
            if (allDone && ctx is BaseActivity) {
                ctx.dismissLoading()
                requests.clear()
            }
        }
    }

    open fun request(listener: DataListener, vararg objects: Any): DataRequest<DataResult> {
        return requestWithArgs(listener, true, identity, *objects)
    }

    override fun withResponseFlag(flag: Boolean): DataRequest<DataResult> {
        responseFlag = flag
        return this
    }

    override fun close() {
        synchronized(this) {
            closed = true
            cancelAll()
        }
    }

    override fun cancelAll(): DataRequest<DataResult> {
        synchronized(this) {
            val queuedCalls = httpClient.岬().式()
            val runningCalls = httpClient.岬().始()
            for ((key, value) in requests) {
                if (!value.式()) value.d_()
                queuedCalls.firstOrNull { key == it.驶().士() }?.式()
                runningCalls.firstOrNull { key == it.驶().士() }?.式()
            }
            requests.clear()
        }
        return this
    }

    override fun cancel(key: Any?): DataRequest<DataResult> {
        synchronized(this) {
            // A null key takes the first key in ConcurrentHashMap iteration order, which has no
            // defined order.
            val k = key ?: requests.keys.firstOrNull()
            if (k != null && requests.containsKey(k)) {
                // Only the 岬().式() list is searched here. cancelAll also searches 岬().始(), and the
                // entry stays in requests.
                httpClient.岬().式()
                    .firstOrNull { it.驶().士() == k }?.式()
                requests[k]?.d_()
            }
        }
        return this
    }

    override fun observeOn(mainThread: Boolean): DataRequest<DataResult> {
        observeOnMain = mainThread
        return this
    }

    override fun query(listener: DataListener, vararg objects: Any): DataRequest<DataResult> {
        return request(listener, *objects)
    }

    override fun queryMapped(
        listener: DataListener,
        func: (DataResult) -> DataResult,
        vararg objects: Any
    ): DataRequest<DataResult> {
        return requestWithArgs(listener, true, func, *objects)
    }

    override fun queryListMapped(
        listener: DataListener,
        func: (DataResult) -> DataResult,
        list: List<Any>
    ): DataRequest<DataResult> {
        return requestWithArgs(listener, true, func, *list.toTypedArray())
    }

    override fun queryListWithLoading(listener: DataListener, list: List<Any>, showLoading: Boolean): DataRequest<DataResult> {
        return requestWithArgs(listener, showLoading, identity, *list.toTypedArray())
    }

    override fun queryList(listener: DataListener, list: List<Any>): DataRequest<DataResult> {
        return request(listener, *list.toTypedArray())
    }

    override fun post(listener: DataListener, url: String, postData: Any): DataRequest<DataResult> {
        return postInternal(listener, url, postData, true, identity)
    }

    override fun fetch(listener: DataListener, url: String, flag: Boolean): DataRequest<DataResult> {
        return requestInternal(listener, url, true, identity)
    }

    protected open fun requestWithArgs(
        listener: DataListener, showLoading: Boolean, func: (DataResult) -> DataResult, vararg args: Any
    ): DataRequest<DataResult> {
        if (DEBUG) println(CommonData.getUrlString(*args))
        // A first argument whose text starts with a digit is sent as a POST to PostData.api;
        // anything else becomes a GET URL. No arguments, or an empty first string, throws an index
        // exception here.
        return if (Character.isDigit(args[0].toString()[0])) {
            val posturl = CommonData.buildUrl("PostData.api", args[0])
            val datamap = CommonData.postParams(*args)
            postInternal(listener, posturl, datamap, showLoading, func)
        } else {
            val url = CommonData.getUrlString(*args)
            requestInternal(listener, url, showLoading, func)
        }
    }

    private fun requestInternal(
        listener: DataListener,
        url: String,
        showLoading: Boolean,
        func: (DataResult) -> DataResult
    ): DataRequest<DataResult> {
        // Checked before the lock. A call built before close still fails later in doDataAction.
        if (closed) return this
        synchronized(this) {
            val callback = requests[url] as? RequestObserver<*>
            if (callback == null || callback.式()) {
                if (DEBUG) println(url)
                val built = doDataAction(listener, url, showLoading, func, { requestUrl: String ->
                    execute(buildRequest(requestUrl))
                })
                requests[url] = attach(built, listener, showLoading, url)
            } else {
                callback.append(newCallback(listener, showLoading, url))
            }
        }
        return this
    }

    protected fun <P : Any> postInternal(
        listener: DataListener,
        url: String,
        postData: P,
        showLoading: Boolean,
        func: (DataResult) -> DataResult
    ): DataRequest<DataResult> {
        val existing = requests[url] as? RequestObserver<*>
        // A pending POST is reused only when its URL matches and its singer equals postData.
        if (existing != null && !existing.式() && existing.singer == postData) {
            existing.append(newCallback(listener, showLoading, postData.toString()))
            return this
        }
        val built = doDataAction(listener, url, showLoading, func, { requestUrl: String ->
            if (DEBUG) {
                println(requestUrl)
                println(postData)
            }
            val result: DataResult
            // The stored prefixCode is written into the caller's Bundle before BillOrder reads it,
            // so the Bundle is changed. Missing prefs give an empty code.
            if (postData is Bundle) {
                val pm = PrefsUtil.getPrefs(weakContext.get())
                val code = PrefsUtil.getString(pm, "prefixCode", "")
                postData.putString("prefixCode", code)
                val order = BillOrder.fromBundle(postData)
                if (DEBUG) {
                    println(order)
                    println(CommonData.bundleToJson(weakContext.get(), postData))
                }
                result = execute(buildRequest(requestUrl, order))
                // Bundle and File results are marked original; List, Array and String results are
                // not.
                result.setOriginal(true)
                result.parse()
            } else if (postData is List<*>) {
                val builtList = buildRequest(requestUrl, CommonData.postParams(*postData.toTypedArray()))
                result = execute(builtList)
                result.setOriginal(false)
                result.parse()
            } else if (postData is Array<*>) {
                result = execute(buildRequest(requestUrl, CommonData.postParams(*postData)))
                result.setOriginal(false)
                result.parse()
            } else if (postData is String) {
                result = execute(buildRequest(requestUrl, postData))
                result.setOriginal(false)
                result.parse()
            } else if (postData is File) {
                result = execute(buildRequest(requestUrl, postData))
                result.setOriginal(true)
                result.parse()
                if (DEBUG) Log.d(TAG, requestUrl + " result " + result.getRaw())
            } else {
                throw CaptureException("不支持的POST操作")
            }
            result
        }, false)
        requests[url] = attach(built, listener, showLoading, postData.toString())
        return this
    }

    protected fun execute(request: y): DataResult {
        var attempt = 0
        while (true) {
            val response = httpClient.驶(request).始()
            // When response.式() is false, this throws at once with no retry. Only an empty body is
            // retried.
            if (!response.式()) {
                throw CaptureException(response.示())
            }
            val resp = response.藞().示()
            if (!resp.isNullOrEmpty()) {
                return DataResult(resp, responseFlag)
            }
            // an empty body is retried after a pause, at most five times
            Thread.sleep(1500L)
            // The check runs after the sleep. Five empty bodies mean five requests and 7.5 s of
            // sleeping before the IOException.
            if (attempt == 4) {
                throw IOException("网络请求失败,请稍后重试")
            }
            attempt++
        }
    }

    fun buildRequest(url: String): y {
        return y.a_2()
            .驶(url)
            .始("Accept-Charset", "GB2312")
            .始("Accept-Language", "zh-CN")
            .始("Accept", "text/html, application/xhtml+xml, */*")
            .始(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 6.3; WOW64; Trident/7.0; rv:11.0) like Gecko"
            )
            .驶()
            // the url is the call's tag, so pending calls can be cancelled by key
            .驶(url as Any)
            .始()
    }

    fun <T> buildRequest(url: String, body: T): y {
        val requestBody: z = when (body) {
            is File -> FileBody(body)
            is JSONObject -> {
                val build = u.a_2()
                    .驶(u.士)
                    .驶("Submit", "提交")
                // Single quotes are doubled before sending, e.g. {"n":"O'K"} becomes {"n":"O''K"}.
                val strJson = body.toString().replace("'", "''")
                // Characters that GB2312 cannot map are replaced by String.toByteArray, so they do
                // not reach the server as sent.
                val data = strJson.toByteArray(Charset.forName("gb2312"))
                build.驶(u.b_2.驶("Param", null, z.驶(null, data)))
                build.驶()
            }
            else ->
                z.驶(t.驶("application/json"), body.toString().toByteArray(
                    Charset.forName("gb2312")))
        }
        return y.a_2()
            .驶(url)
            .始("Accept-Charset", "GB2312")
            .始("Accept-Language", "zh-CN")
            .始("Accept", "text/html, application/xhtml+xml, */*")
            .始(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 6.3; WOW64; Trident/7.0; rv:11.0) like Gecko"
            )
            .驶(requestBody)
            .驶(url as Any)
            .始()
    }

    protected fun <T> doDataAction(
        listener: DataListener,
        t: T,
        showLoading: Boolean,
        func: (DataResult) -> DataResult,
        action: (T) -> DataResult,
        parseResult: Boolean = true
    ): f_2<DataResult> {
        return f_2.驶(t)
            .驶(e_2<T, DataResult> {
                // Runs when the chain executes, so a request queued before close() reaches the
                // listener as a CaptureException through onError.
                if (closed) {
                    throw CaptureException("对象已关闭")
                }
                action(t)
            })
            .驶(e_2<DataResult, DataResult> {
                if (parseResult) it.parse() else it
            })
            .驶(e_2<DataResult, DataResult> {
                func(it)
            })
            .始(h.a.h.a_2.始())
            .驶(if (observeOnMain) h.a.a.b.a_2.驶() else h.a.h.a_2.始())
    }

    fun attach(target: f_2<DataResult>, listener: DataListener, showLoading: Boolean, singer: String):
            b_2 {
        val callback = newCallback(listener, showLoading, singer)
        target.驶(callback)
        return callback
    }

    fun newCallback(listener: DataListener, showLoading: Boolean, singer: String): RequestObserver<DataResult> {
        var disposable: b_2? = null
        return RequestObserver(
            onNext@{ result: DataResult ->
                val ctx = weakContext.get()
                // When the instance is closed, the context is gone, or the activity is finishing,
                // the listener is skipped and the observer is disposed instead. After a delivered
                // result, disposal is left to the completion callback.
                if (!closed && ctx != null) {
                    val activity = ctx as? BaseActivity
                    if (activity == null || !activity.isFinishing) {
                        if (result.getError() != null) {
                            val message = result.getError()
                            listener.onError(message ?: "", null)
                            return@onNext
                        }
                        // Plain text reaches onText only when the listener is a TextDataListener;
                        // other listeners get it through onSuccess.
                        if (result.isPlainText() && listener is TextDataListener) {
                            listener.onText(result.getContent())
                            return@onNext
                        }
                        // The third argument is true when no rows came back, so an empty result
                        // still goes to onSuccess.
                        listener.onSuccess(result.getRows(), result.getExtra(), result.getRows().isEmpty())
                        return@onNext
                    }
                }
                disposable?.d_()
                if (disposable?.式() == true) {
                    releaseIfIdle()
                }
            },
            { error: Throwable ->
                when (error) {
                    is SocketTimeoutException ->
                        listener.onError("连接超时，请检查地址或网络后重试!", error)
                    is ConnectException ->
                        listener.onError("找不到网络，请检查网络设置后重试!", error)
                    is IOException ->
                        listener.onError("网络连接失败，请检查设置后重试!", error)
                    is CaptureException ->
                        listener.onError(error.message ?: "", error)
                    is SQLiteException -> {
                        // The cast requires this instance to be a LocalDataCapture. The message
                        // depends on whether its database is null.
                        if ((this@HttpConnectCapture as LocalDataCapture).dbHelper.database == null) {
                            listener.onError(weakContext.get()?.getString(R.string.sqldatalost) ?: "", error)
                        } else {
                            listener.onError("执行SQL语句时出错", error)
                        }
                    }
                    is JSONException ->
                        listener.onError("数据解析失败", error)
                    is IllegalArgumentException ->
                        listener.onError(error.message ?: "未知错误!", error)
                    is Exception -> {
                        listener.onError("发生预料外的错误! 消息" + error.message, error)
                        if (DEBUG) {
                            LogUtil.writeLog(logFile, error)
                        }
                    }
                    else -> {
                        listener.onError(error.message ?: "发生预料外的错误!消息" + error.message, null)
                        if (DEBUG) {
                            LogUtil.writeLog(logFile, error)
                        }
                    }
                }
                error.printStackTrace()
                disposable?.d_()
                if (disposable?.式() == true) {
                    releaseIfIdle()
                }
            },
            {
                disposable?.d_()
                if (disposable?.式() == true) {
                    releaseIfIdle()
                }
            },
            { d: b_2 ->
                disposable = d
                val ctx = weakContext.get()
                // A loading indicator is shown only for a BaseActivity context. releaseIfIdle
                // dismisses it once every entry's 式() is true.
                if (showLoading && ctx is BaseActivity) {
                    ctx.showLoading()
                }
            },
            singer
        )
    }

    private class FileBody(val file: File) : z() {
        /**
         * 510 is a multiple of 3, so full chunks encode with no padding. Only the final piece can
         * add '='.
         */
        val chunkSize = 510

        val output_len: Long by lazy {
            if (!file.exists()) 0L
            else {
                // Example for a 1024-byte file: 2 full chunks give 2 × 689 = 1378. The 4 leftover
                // bytes give estimateEncodedLength(3) = 5, and 1024 % 3 = 1 adds 5 more, for 1388.
                val size = (file.length() / chunkSize) *
                        estimateEncodedLength(chunkSize.toLong()) +
                        estimateEncodedLength((file.length() % chunkSize) / 3 * 3)
                // The extra 5 covers the last 1 or 2 bytes: 4 characters plus the newline that
                // Base64.DEFAULT adds after each encode call.
                if (file.length() % 3 > 0) size + 5 else size
            }
        }

        override fun 士(): Long {
            return outputLength()
        }

        fun outputLength(): Long {
            if (DEBUG) println("file $file ${file.length()} output_len $output_len")
            return output_len
        }

        override fun 式(): t {
            return t.驶(
                "application/x-www-form-urlencoded")
        }

        // Base64.DEFAULT breaks lines every 76 characters, i.e. every 19 groups of 3 bytes
        fun estimateEncodedLength(rawbytelen: Long): Long {
            val groups = rawbytelen / 3
            val remainder = rawbytelen % 3
            // Adds one newline per full 19 groups plus one trailing newline. For 510 bytes, 170
            // groups give 8 + 680 + 1 = 689.
            val resbytelen = groups / 19 + 4 * groups + 1
            return if (remainder > 0) resbytelen + 4 else resbytelen
        }

        override fun 驶(sink: d_2?) {
            if (!file.exists()) {
                sink?.flush()
            } else {
                file.inputStream().use {
                    val outsink = sink?.示()
                    // Holds up to 2 bytes carried from the previous pass plus one full chunk.
                    val lastbyte = ByteArray(chunkSize + 2)
                    var rawbytelen = chunkSize
                    val rawbytearr = ByteArray(rawbytelen)

                    var lastbytelen = 0

                    var readlen = it.read(rawbytearr)
                    while (readlen >= 0) {
                        System.arraycopy(rawbytearr, 0, lastbyte, lastbytelen, readlen)
                        val remain = lastbytelen + readlen
                        // Only a multiple of 3 is encoded per pass. The 0 to 2 leftover bytes move
                        // to the front of lastbyte and are prepended to the next read.
                        rawbytelen = remain / 3 * 3
                        val res = Base64.encode(lastbyte, 0, rawbytelen, Base64.DEFAULT)
                        outsink?.write(res)
                        outsink?.flush()

                        lastbytelen = remain - rawbytelen
                        System.arraycopy(lastbyte, rawbytelen, lastbyte, 0, lastbytelen)

                        readlen = it.read(rawbytearr)
                    }

                    // The carried bytes are encoded last, the only place where padding is
                    // produced.
                    if (lastbytelen > 0) {
                        val res = Base64.encode(lastbyte, 0, lastbytelen, Base64.DEFAULT)
                        outsink?.write(res)
                        outsink?.flush()
                    }
                }
            }
        }
    }

    companion object {
        @JvmField
        val DEBUG = false

        /**
         * One client is shared by every instance, so cancelAll and cancel search all calls on it
         * and match them by this instance's keys.
         */
        private val httpClient = v.a_2()
            .始(45, TimeUnit.SECONDS)
            .驶(8, TimeUnit.SECONDS)
            .式(60, TimeUnit.SECONDS)
            .驶()

        val identity: (DataResult) -> DataResult = { it }

        val TAG: String = HttpConnectCapture::class.java.name
    }
}
