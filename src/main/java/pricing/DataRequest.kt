package pricing

/**
 * A source of rows, the server or the offline database. A first argument that is a number names
 * a numbered request; a word names a named one. Every call returns this request, so calls chain.
 */
interface DataRequest<T> {
    fun query(listener: DataCallback, vararg objects: Any?): DataRequest<T>

    fun queryList(listener: DataCallback, list: List<Any?>): DataRequest<T>

    /** As query, with func applied to the result before the listener gets it. */
    fun queryMapped(listener: DataCallback, func: (T) -> T, vararg objects: Any?): DataRequest<T>

    fun queryListMapped(listener: DataCallback, func: (T) -> T, list: List<Any?>): DataRequest<T>

    fun queryListWithLoading(listener: DataCallback, list: List<Any?>, showLoading: Boolean): DataRequest<T>

    /** Posts postData (a bill Bundle, a List or array of arguments, a String or a File) to url. */
    fun post(listener: DataCallback, url: String, postData: Any): DataRequest<T>

    fun fetch(listener: DataCallback, url: String, flag: Boolean): DataRequest<T>

    fun cancel(key: Any?): DataRequest<T>

    fun cancelAll(): DataRequest<T>

    fun close()

    fun withResponseFlag(flag: Boolean): DataRequest<T>

    fun observeOn(mainThread: Boolean): DataRequest<T>
}
