/*
 * Reports whether two strings differ by plain equality, so equal strings give false.
 */
package app.order2

object PrepayChangedCheck {
    fun differs(o: String, n: String)=(o != n)
}
