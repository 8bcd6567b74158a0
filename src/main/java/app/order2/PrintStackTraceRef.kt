/*
 * Function object that prints a throwable's stack trace and returns Unit.
 */
package app.order2

internal object PrintStackTraceRef : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        p1.printStackTrace()
    }
}
