/*
 * Delegates value to a WatchedProperty that starts at 0, refuses equal and negative values through
 * its judges, and logs each accepted change as old>new.
 */
package app.order

import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.reflect.KProperty

class WatchedPropertyTest {
    private val watched = mutableMapOf<KProperty<*>, WatchedProperty<*>>()
    private val changes = mutableListOf<String>()
    private val amount = WatchedProperty(watched, 0)
        .addJudge { _, n -> n >= 0 }
        .addChangeListener { o, n -> changes.add("$o>$n") }
    private var value: Int by amount

    @Test
    fun judgesListenersAndTransform() {
        value = 5
        value = 5   // equal value: the default judge stops it
        value = -1  // refused by the added judge
        assertEquals(listOf("0>5"), changes)
        // Transform applies on read: the stored 5 reads as 500.
        amount.transform = { it * 100 }
        assertEquals(500, value)
        // The delegate is the watched map's single entry.
        assertEquals(amount, watched.values.single())
    }
}
