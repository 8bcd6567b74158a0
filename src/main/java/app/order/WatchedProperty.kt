/*
 * Property delegate that rejects a write unless every judge accepts the old and new values. It
 * notifies listeners after an accepted write and can transform the value on read. By default an
 * equal value is ignored, so listeners fire only on real changes.
 */
package app.order

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class WatchedProperty<T>(private val map: MutableMap<KProperty<*>, WatchedProperty<*>>, initialValue: T) : ObservableProperty<T>(initialValue) {

    private val judges = mutableListOf(notEqualJudge as (o: T, n: T) -> Boolean)
    private val listeners = mutableListOf<(T, T) -> Unit>()

    var transform: ((T) -> T)? = null

    fun addChangeListener(change: (T, T) -> Unit): WatchedProperty<T> {
        listeners.add(change)
        return this
    }

    fun addJudge(judge: (T, T) -> Boolean): WatchedProperty<T> {
        judges.add(judge)
        return this
    }

    override fun beforeChange(property: KProperty<*>, oldValue: T, newValue: T): Boolean {
        // A single judge returning false blocks the write.
        val notChanged = judges.any {
            !it(oldValue, newValue)
        }
        return !notChanged
    }

    override fun afterChange(property: KProperty<*>, oldValue: T, newValue: T) {
        listeners.forEach {
            it(oldValue, newValue)
        }
    }

    private var initialized = false

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // register this delegate the first time the property is read
        if (!initialized) {
            // The delegate is entered in the shared map on its first read, not on a write, so a
            // property that is never read stays out of the map.
            map[property] = this
            initialized = true
        }
        val value = super.getValue(thisRef, property)
        // The transform runs on each read and its result is not stored. A null result falls back
        // to the raw value.
        return transform?.run { invoke(value) } ?: value
    }

    companion object {
        val notEqualJudge: (Any, Any) -> Boolean = { oldValue, newValue ->
            oldValue != newValue
        }
        private val noopChange: (Any, Any) -> Unit = { _, _ -> }
    }

}
