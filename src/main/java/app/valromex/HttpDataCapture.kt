/*
 * Runs network data requests for the app's data-request interface and delivers each result or
 * error to a DataCallback listener. GET URLs or POST bodies are built from the caller's arguments,
 * and each request runs as an Rx chain on the io scheduler through the shared OkHttp client. The
 * `requests` map holds one live observer per URL key; a second request for the same pending key is
 * appended to that observer instead of starting another call. The callbacks show and dismiss a
 * loading dialog on a BaseActivity context, and `close` stops all further delivery.
 */
package app.valromex

import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.util.Base64
import android.util.Log
import com.fensatra.resources.R
import com.fensatra.t1fy.activity.BaseActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import app.order.BillOrder
import app.order.DataResult
import org.json.JSONException
import org.json.JSONObject
import app.order3.AppUtil
import app.order3.CommonData
import app.order3.PrefsUtil
import pricing.DataCallback
import pricing.DataRequest
import pricing.ErrorListener
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.nio.charset.Charset
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Holds the context only weakly, so requests that are still pending do not keep a finished
 * Activity alive; every use re-reads it and copes with null.
 */
open class HttpDataCapture(val weakContext: WeakReference<Context>) : DataRequest<DataResult> {

    /**
     * Maps a URL key to the observer subscribed for it. The key is also the OkHttp call tag, so
     * cancelAll and cancel can find the matching calls. Entries are removed only by cancelAll and
     * by releaseIfIdle.
     */
    val requests = ConcurrentHashMap<String, Disposable>()
    /**
     * Set only when DEBUG is on; otherwise null. When set, the error callback appends unexpected
     * errors to this file.
     */
    val logFile: File?
    private var responseFlag = false
    /**
     * Volatile because it is read on io threads, in doDataAction's closed check and in the
     * callbacks, while close sets it from the caller's thread. Once true, nothing sets it back.
     */
    @Volatile
    var closed = false
        private set
    /**
     * Read when a chain is built in doDataAction, so a change affects only requests started
     * afterwards.
     */
    private var observeOnMain = true

    /**
     * Prefers the external cache directory and falls back to the internal one.
     */
    init {
        logFile = if (DEBUG) {
            File(weakContext.get()?.externalCacheDir
                ?: weakContext.get()?.cacheDir, "runtime.log")
        } else null
    }

    /**
     * Called from the callbacks after each observer disposes itself. The dialog is dismissed and
     * the map cleared only when no entry is still live and the context is a BaseActivity. With any
     * other context the disposed entries stay in the map.
     */
    protected open fun releaseIfIdle() {
        synchronized(this) {
            var allDone = true
            for (d in requests.values) {
                if (!d.isDisposed) {
                    allDone = false
                    break
                }
            }
            val ctx = weakContext.get()
            if (allDone && ctx is BaseActivity) {
                ctx.dismissLoading()
                requests.clear()
            }
        }
    }

    /**
     * Shows the loading dialog and applies no mapping to the result.
     */
    open fun request(listener: DataCallback, vararg objects: Any?): DataRequest<DataResult> {
        return requestWithArgs(listener, true, identity, *objects)
    }

    /**
     * The flag goes into every DataResult that execute builds after this call.
     */
    override fun withResponseFlag(flag: Boolean): DataRequest<DataResult> {
        responseFlag = flag
        return this
    }

    /**
     * Taken under the same lock as the request methods, so no new entry is added between setting
     * the flag and clearing the map.
     */
    override fun close() {
        synchronized(this) {
            closed = true
            cancelAll()
        }
    }

    /**
     * Disposes each observer and cancels the OkHttp call whose tag equals its key, then empties
     * the map. Later callbacks are therefore never delivered for these keys.
     */
    override fun cancelAll(): DataRequest<DataResult> {
        synchronized(this) {
            // These lists are snapshots taken once before the loop. A call that moves from queued
            // to running after this point is not seen.
            val queuedCalls = httpClient.dispatcher().queuedCalls()
            val runningCalls = httpClient.dispatcher().runningCalls()
            for ((key, value) in requests) {
                if (!value.isDisposed) value.dispose()
                queuedCalls.firstOrNull { key == it.request().tag() }?.cancel()
                runningCalls.firstOrNull { key == it.request().tag() }?.cancel()
            }
            requests.clear()
        }
        return this
    }

    /**
     * Disposes the observer for one key and cancels a queued call with that tag. A key that is not
     * in the map does nothing.
     */
    override fun cancel(key: Any?): DataRequest<DataResult> {
        synchronized(this) {
            // A null key picks whichever key the map iterates first; an empty map leaves nothing
            // to cancel.
            val k = key ?: requests.keys.firstOrNull()
            if (k != null && requests.containsKey(k)) {
                // Only the queued calls are searched here. cancelAll also searches the running ones, and the
                // entry stays in requests.
                httpClient.dispatcher().queuedCalls()
                    .firstOrNull { it.request().tag() == k }?.cancel()
                requests[k]?.dispose()
            }
        }
        return this
    }

    /**
     * Chooses whether listeners are called on the Android main thread or stay on the io scheduler.
     */
    override fun observeOn(mainThread: Boolean): DataRequest<DataResult> {
        observeOnMain = mainThread
        return this
    }

    /**
     * Same as request, with the loading dialog shown.
     */
    override fun query(listener: DataCallback, vararg objects: Any?): DataRequest<DataResult> {
        return request(listener, *objects)
    }

    /**
     * The function runs on each result after parsing and before the listener sees it.
     */
    override fun queryMapped(
        listener: DataCallback,
        func: (DataResult) -> DataResult,
        vararg objects: Any?
    ): DataRequest<DataResult> {
        return requestWithArgs(listener, true, func, *objects)
    }

    /**
     * The list elements become the vararg arguments, in order.
     */
    override fun queryListMapped(
        listener: DataCallback,
        func: (DataResult) -> DataResult,
        list: List<Any?>
    ): DataRequest<DataResult> {
        return requestWithArgs(listener, true, func, *list.toTypedArray())
    }

    /**
     * The only entry point here that lets the caller turn off the loading dialog.
     */
    override fun queryListWithLoading(listener: DataCallback, list: List<Any?>, showLoading: Boolean): DataRequest<DataResult> {
        return requestWithArgs(listener, showLoading, identity, *list.toTypedArray())
    }

    /**
     * Same as query, with the arguments taken from a list.
     */
    override fun queryList(listener: DataCallback, list: List<Any?>): DataRequest<DataResult> {
        return request(listener, *list.toTypedArray())
    }

    /**
     * POSTs postData to the URL with loading shown; postInternal chooses the body encoding from
     * the runtime type of postData.
     */
    override fun post(listener: DataCallback, url: String, postData: Any): DataRequest<DataResult> {
        return postInternal(listener, url, postData, true, identity)
    }

    /**
     * A plain GET of the URL, shown with loading and with no mapping.
     */
    override fun fetch(listener: DataCallback, url: String, flag: Boolean): DataRequest<DataResult> {
        return requestInternal(listener, url, true, identity)
    }

    /**
     * Needs at least one argument whose string form is not empty; otherwise indexing throws before
     * any request starts. A null first argument prints as "null" and so takes the GET path.
     */
    protected open fun requestWithArgs(
        listener: DataCallback, showLoading: Boolean, func: (DataResult) -> DataResult, vararg args: Any?
    ): DataRequest<DataResult> {
        if (DEBUG) println(CommonData.joinArgs(*args))
        // A leading digit selects a POST. For example, args ("12", a) are posted to the URL
        // formatted from key "PostData.api" with "12", while ("list", a) become a GET URL.
        return if (Character.isDigit(args[0].toString()[0])) {
            val posturl = CommonData.formatKey("PostData.api", args[0])
            val datamap = CommonData.joinParams(*args)
            postInternal(listener, posturl, datamap, showLoading, func)
        } else {
            val url = CommonData.joinArgs(*args)
            requestInternal(listener, url, showLoading, func)
        }
    }

    /**
     * Runs a GET for the URL. When a live observer already exists for the URL, the new listener
     * joins it, so one HTTP call serves both.
     */
    private fun requestInternal(
        listener: DataCallback,
        url: String,
        showLoading: Boolean,
        func: (DataResult) -> DataResult
    ): DataRequest<DataResult> {
        // After close, the request is dropped silently and the listener hears nothing.
        if (closed) return this
        synchronized(this) {
            // A pending observer counts only while it is not disposed. A disposed one is replaced
            // by a new subscription under the same key.
            val callback = requests[url] as? LinkedLambdaObserver<DataResult>
            if (callback == null || callback.isDisposed) {
                if (DEBUG) println(url)
                val built = doDataAction(listener, url, showLoading, func, { requestUrl: String ->
                    execute(buildRequest(requestUrl))
                })
                requests[url] = attach(built, listener, showLoading, url)
            } else {
                // No new call is made here; the extra callback receives the result of the call
                // already pending.
                callback.append(newCallback(listener, showLoading, url))
            }
        }
        return this
    }

    /**
     * POSTs postData to the URL. Unlike requestInternal, there is no closed check or lock here, so
     * a request made after close fails later, at the closed check inside doDataAction.
     */
    protected fun <P : Any> postInternal(
        listener: DataCallback,
        url: String,
        postData: P,
        showLoading: Boolean,
        func: (DataResult) -> DataResult
    ): DataRequest<DataResult> {
        // The observer stored under the same URL, if any.
        val existing = requests[url] as? LinkedLambdaObserver<DataResult>
        // A pending POST is reused only when its URL matches and its signer equals postData.
        if (existing != null && !existing.isDisposed && existing.signer == postData) {
            existing.append(newCallback(listener, showLoading, postData.toString()))
            return this
        }
        // Every branch below parses its own result, which is why this chain passes false for
        // parseResult.
        val built = doDataAction(listener, url, showLoading, func, { requestUrl: String ->
            if (DEBUG) {
                println(requestUrl)
                println(postData)
            }
            val result: DataResult
            // A Bundle first gets the stored prefixCode preference, default empty, and is then
            // turned into a BillOrder, which becomes the body.
            if (postData is Bundle) {
                val pm = PrefsUtil.getAppPrefs(weakContext.get())
                val code = PrefsUtil.getString(pm, "prefixCode", "")
                postData.putString("prefixCode", code)
                val order = BillOrder.create(postData)
                if (DEBUG) {
                    println(order)
                    println(CommonData.bundleToJson(weakContext.get(), postData))
                }
                result = execute(buildRequest(requestUrl, order))
                result.setOriginal(true)
                result.parse()
            } else if (postData is List<*>) {
                val builtList = buildRequest(requestUrl, CommonData.joinParams(*postData.toTypedArray()))
                result = execute(builtList)
                result.setOriginal(false)
                result.parse()
            } else if (postData is Array<*>) {
                result = execute(buildRequest(requestUrl, CommonData.joinParams(*postData)))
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
                // Any other type fails inside the chain, so the listener gets this message through
                // onRequestError.
                throw DataException("不支持的POST操作")
            }
            result
        }, false)
        // The signer stored with the observer is postData.toString(). The reuse check above
        // compares against it.
        requests[url] = attach(built, listener, showLoading, postData.toString())
        return this
    }

    /**
     * Blocks the calling thread. Inside doDataAction it runs on the io scheduler. A non-success
     * status throws DataException with the status message.
     */
    protected fun execute(request: Request): DataResult {
        var attempt = 0
        while (true) {
            val response = httpClient.newCall(request).execute()
            // When the response is not successful, this throws at once with no retry. Only an
            // empty body is retried.
            if (!response.isSuccessful) {
                response.close()
                throw DataException(response.message())
            }
            // A missing body gives null, which is treated the same as an empty one below.
            val resp = response.body()?.string()
            if (!resp.isNullOrEmpty()) {
                return DataResult(resp, responseFlag)
            }
            // an empty body is retried after a pause, at most five times
            Thread.sleep(1500L)
            // Attempts 0 to 4 make five calls with a 1.5 s pause after each empty body, so the
            // caller gives up after about 7.5 s of pauses.
            if (attempt == 4) {
                throw IOException("网络请求失败,请稍后重试")
            }
            attempt++
        }
    }

    /**
     * Builds a GET that carries the same fixed browser-style headers as the POST builder.
     */
    fun buildRequest(url: String): Request {
        return Request.Builder()
            .url(url)
            .addHeader("Accept-Charset", "GB2312")
            .addHeader("Accept-Language", "zh-CN")
            .addHeader("Accept", "text/html, application/xhtml+xml, */*")
            .addHeader(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 6.3; WOW64; Trident/7.0; rv:11.0) like Gecko"
            )
            .get()
            // the url is the call's tag, so pending calls can be cancelled by key
            .tag(url as Any)
            .build()
    }

    /**
     * The body form depends on the runtime type. A File is streamed as Base64, a JSONObject
     * becomes a multipart form, and anything else is sent as its toString in GB2312 with a JSON
     * media type.
     */
    fun <T> buildRequest(url: String, body: T): Request {
        val requestBody: RequestBody = when (body) {
            is File -> FileBody(body)
            is JSONObject -> {
                // The form always has a fixed Submit field, and the JSON goes in the Param part
                // with no file name or media type.
                val build = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("Submit", "提交")
                // Every single quote is doubled before encoding; for example, it's becomes it''s.
                val strJson = body.toString().replace("'", "''")
                val data = strJson.toByteArray(Charset.forName("gb2312"))
                build.addPart(MultipartBody.Part.createFormData("Param", null, RequestBody.create(null, data)))
                build.build()
            }
            else ->
                RequestBody.create(MediaType.parse("application/json"), body.toString().toByteArray(
                    Charset.forName("gb2312")))
        }
        // The tag is the URL, matching the keys that cancel and cancelAll look up.
        return Request.Builder()
            .url(url)
            .addHeader("Accept-Charset", "GB2312")
            .addHeader("Accept-Language", "zh-CN")
            .addHeader("Accept", "text/html, application/xhtml+xml, */*")
            .addHeader(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 6.3; WOW64; Trident/7.0; rv:11.0) like Gecko"
            )
            .post(requestBody)
            .tag(url as Any)
            .build()
    }

    /**
     * Builds a cold chain, so nothing runs until attach subscribes. The steps are: closed check
     * and action, optional parse, then the caller's mapping function. Work runs on the io
     * scheduler and results are delivered per observeOnMain.
     */
    protected fun <T> doDataAction(
        listener: DataCallback,
        t: T,
        showLoading: Boolean,
        func: (DataResult) -> DataResult,
        action: (T) -> DataResult,
        parseResult: Boolean = true
    ): Observable<DataResult> {
        return Observable.just(t)
            .map(Function<T, DataResult> {
                // Runs when the chain executes, so a request queued before close() reaches the
                // listener as a DataException through onRequestError.
                if (closed) {
                    throw DataException("对象已关闭")
                }
                action(t)
            })
            .map(Function<DataResult, DataResult> {
                // POST actions parse their own results and pass false here, so parsing is not done
                // twice.
                if (parseResult) it.parse() else it
            })
            .map(Function<DataResult, DataResult> {
                func(it)
            })
            .subscribeOn(Schedulers.io())
            .observeOn(if (observeOnMain) AndroidSchedulers.mainThread() else Schedulers.io())
    }

    /**
     * Subscribes a new callback to the chain and returns it, so the caller can store it in
     * requests and later dispose it or append to it. Named singer here, it becomes the observer's
     * signer.
     */
    fun attach(target: Observable<DataResult>, listener: DataCallback, showLoading: Boolean, singer: String):
            Disposable {
        val callback = newCallback(listener, showLoading, singer)
        target.subscribe(callback)
        return callback
    }

    /**
     * The four lambdas are onNext, onError, onComplete and onSubscribe, in that order.
     */
    fun newCallback(listener: DataCallback, showLoading: Boolean, singer: String): LinkedLambdaObserver<DataResult> {
        // Filled in by onSubscribe with the upstream subscription. Each terminal path disposes it
        // and then lets releaseIfIdle check whether every request has finished.
        var disposable: Disposable? = null
        return LinkedLambdaObserver(
            onNext@{ result: DataResult ->
                val ctx = weakContext.get()
                // Results are dropped once closed, once the context is gone or while the Activity
                // is finishing. The code then falls through to dispose.
                if (!closed && ctx != null) {
                    val activity = ctx as? BaseActivity
                    if (activity == null || !activity.isFinishing) {
                        if (result.getError() != null) {
                            val message = result.getError()
                            listener.onRequestError(message ?: "", null)
                            return@onNext
                        }
                        // A reply without rows reaches onJsonLoaded only when the listener is an
                        // ErrorListener; other listeners get it through onDataLoaded.
                        if (result.isPlainText() && listener is ErrorListener) {
                            listener.onJsonLoaded(result.getContent())
                            return@onNext
                        }
                        // The third argument is true when no rows came back, so an empty result
                        // still goes to onDataLoaded.
                        listener.onDataLoaded(result.getRows(), result.getExtra(), result.getRows().isEmpty())
                        return@onNext
                    }
                }
                // Reached only when the result was dropped. A delivered result returns early and
                // is disposed later by onComplete.
                disposable?.dispose()
                if (disposable?.isDisposed == true) {
                    releaseIfIdle()
                }
            },
            { error: Throwable ->
                when (error) {
                    is SocketTimeoutException ->
                        listener.onRequestError("连接超时，请检查地址或网络后重试!", error)
                    is ConnectException ->
                        listener.onRequestError("找不到网络，请检查网络设置后重试!", error)
                    is IOException ->
                        listener.onRequestError("网络连接失败，请检查设置后重试!", error)
                    is DataException ->
                        listener.onRequestError(error.message ?: "", error)
                    is SQLiteException -> {
                        // The cast requires this instance to be an OrderRequest. The message
                        // depends on whether its database file is gone.
                        if (!File((this@HttpDataCapture as OrderRequest).dbHelper.databaseName).exists()) {
                            listener.onRequestError(weakContext.get()?.getString(R.string.sqldatalost) ?: "", error)
                        } else {
                            listener.onRequestError("执行SQL语句时出错", error)
                        }
                    }
                    is JSONException ->
                        listener.onRequestError("数据解析失败", error)
                    is IllegalArgumentException ->
                        listener.onRequestError(error.message ?: "未知错误!", error)
                    is Exception -> {
                        // SocketTimeoutException and ConnectException are IOException subclasses,
                        // so the branch order above gives them their own messages; this branch
                        // takes exceptions none of them matched.
                        listener.onRequestError("发生预料外的错误! 消息" + error.message, error)
                        if (DEBUG) {
                            AppUtil.writeErrorLog(logFile, error)
                        }
                    }
                    else -> {
                        // Reached only by Throwables that are not Exceptions, such as Errors.
                        listener.onRequestError(error.message ?: "发生预料外的错误!消息" + error.message, null)
                        if (DEBUG) {
                            AppUtil.writeErrorLog(logFile, error)
                        }
                    }
                }
                // Stack traces are printed for every error, whether or not DEBUG is on.
                error.printStackTrace()
                // Disposing here lets releaseIfIdle dismiss the dialog even when the request
                // failed.
                disposable?.dispose()
                if (disposable?.isDisposed == true) {
                    releaseIfIdle()
                }
            },
            {
                disposable?.dispose()
                if (disposable?.isDisposed == true) {
                    releaseIfIdle()
                }
            },
            { d: Disposable ->
                disposable = d
                // Runs at subscription time, so the dialog appears as soon as attach subscribes.
                val ctx = weakContext.get()
                // A loading indicator is shown only for a BaseActivity context. releaseIfIdle
                // dismisses it once every entry is disposed.
                if (showLoading && ctx is BaseActivity) {
                    ctx.showLoadingDialog()
                }
            },
            singer
        )
    }

    /**
     * Sends a file as Base64 text, reading and encoding it in chunks so the whole file is never
     * held in memory.
     */
    private class FileBody(val file: File) : RequestBody() {
        /**
         * A multiple of 3, so each full chunk encodes without padding and chunks can be joined.
         */
        val chunkSize = 510

        /**
         * Computed once, on first access; later changes to the file size are not seen. For 1021
         * bytes, two full chunks give 2 × 689 = 1378, the 1 leftover byte adds estimate(0) = 0,
         * and 1021 % 3 > 0 adds 5, giving 1383.
         */
        val output_len: Long by lazy {
            if (!file.exists()) 0L
            else {
                val size = (file.length() / chunkSize) *
                        estimateEncodedLength(chunkSize.toLong()) +
                        estimateEncodedLength((file.length() % chunkSize) / 3 * 3)
                if (file.length() % 3 > 0) size + 5 else size
            }
        }

        /**
         * OkHttp uses this value as the Content-Length of the request.
         */
        override fun contentLength(): Long {
            return outputLength()
        }

        fun outputLength(): Long {
            if (DEBUG) println("file $file ${file.length()} output_len $output_len")
            return output_len
        }

        override fun contentType(): MediaType? {
            return MediaType.parse(
                "application/x-www-form-urlencoded")
        }

        // Base64.DEFAULT breaks lines every 76 characters, i.e. every 19 groups of 3 bytes
        fun estimateEncodedLength(rawbytelen: Long): Long {
            // For 57 bytes there are 19 groups, so 1 + 76 = 77 with no extra newline, because the
            // last line already ends exactly there.
            val groups = rawbytelen / 3
            val remainder = rawbytelen % 3
            // Adds one newline per full 19 groups plus one trailing newline, unless the output is
            // empty or already ends on a line break. For 510 bytes, 170
            // groups give 8 + 680 + 1 = 689.
            val resbytelen = groups / 19 + 4 * groups
            return if (remainder > 0) resbytelen + 5
            else if (groups > 0 && groups % 19 != 0L) resbytelen + 1 else resbytelen
        }

        /**
         * A missing file writes nothing and only flushes the sink.
         */
        override fun writeTo(sink: BufferedSink?) {
            if (!file.exists()) {
                sink?.flush()
            } else {
                file.inputStream().use {
                    val outsink = sink?.outputStream()
                    // Two extra bytes hold the leftover bytes from the previous pass in front of a
                    // new read.
                    val lastbyte = ByteArray(chunkSize + 2)
                    var rawbytelen = chunkSize
                    val rawbytearr = ByteArray(rawbytelen)

                    var lastbytelen = 0

                    var readlen = it.read(rawbytearr)
                    while (readlen >= 0) {
                        // The new bytes are appended after the carried bytes, so at most chunkSize
                        // + 2 bytes are ever in the buffer.
                        System.arraycopy(rawbytearr, 0, lastbyte, lastbytelen, readlen)
                        val remain = lastbytelen + readlen
                        // Only whole 3-byte groups are encoded now. For example, 2 carried bytes
                        // plus 510 read make 512, so 510 are encoded and 2 are carried.
                        rawbytelen = remain / 3 * 3
                        val res = Base64.encode(lastbyte, 0, rawbytelen, Base64.DEFAULT)
                        outsink?.write(res)
                        outsink?.flush()

                        lastbytelen = remain - rawbytelen
                        // Moves the 0 to 2 unencoded bytes to the front for the next pass.
                        System.arraycopy(lastbyte, rawbytelen, lastbyte, 0, lastbytelen)

                        readlen = it.read(rawbytearr)
                    }

                    // The final 1 or 2 bytes are encoded with padding once the stream ends.
                    if (lastbytelen > 0) {
                        val res = Base64.encode(lastbyte, 0, lastbytelen, Base64.DEFAULT)
                        outsink?.write(res)
                        outsink?.flush()
                    }
                }
            }
        }
    }

    /**
     * Shared by every instance, so one dispatcher and connection pool serve all requests.
     */
    companion object {
        @JvmField
        val DEBUG = false

        /**
         * Connect waits 8 s, reads 45 s and writes 60 s; the longer write timeout leaves room for
         * uploads.
         */
        private val httpClient = OkHttpClient.Builder()
            .readTimeout(45, TimeUnit.SECONDS)
            .connectTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        /**
         * The default mapping, which returns each result unchanged.
         */
        val identity: (DataResult) -> DataResult = { it }

        val TAG: String = HttpDataCapture::class.java.name

        /**
         * Exposes the companion object itself to Java as a static field.
         */
        @JvmField
        val companion = this

        /**
         * Returns the class name. Inside the class, an unqualified logFile resolves to the
         * instance File property, not to this one.
         */
        val logFile: String get() = TAG
    }
}
