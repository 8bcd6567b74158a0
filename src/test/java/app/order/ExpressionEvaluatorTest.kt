/*
 * Checks ExpressionEvaluator through eval, which backs its ValueLookup with a map of key names to
 * strings, so an absent key looks up as null. Results are cast to BigDecimal and compared with
 * compareTo, so scale is ignored.
 */
package app.order

import org.junit.Assert.assertEquals
import org.junit.Test
import java.math.BigDecimal
import java.util.EmptyStackException

class ExpressionEvaluatorTest {
    private fun eval(expression: String, vararg values: Pair<String, Any>): Number {
        val map = mapOf(*values)
        return ExpressionEvaluator(expression, ValueLookup<Any> { map[it] }).evaluate()
    }

    private fun assertValue(expected: String, actual: Number) =
        assertEquals(0, BigDecimal(expected).compareTo(actual as BigDecimal))

    @Test
    fun precedenceAndKeys() {
        assertValue("14", eval("2+3*4"))
        assertValue("3", eval("10-4-3"))
        // Division rounds to eight decimal places.
        assertValue("0.66666667", eval("2/3"))
        // Keys resolve through the lookup: 3 * 2.5 - 7 = 0.5.
        assertValue("0.5", eval("数量*单价-折后金额", "数量" to "3", "单价" to "2.5", "折后金额" to "7"))
    }

    @Test
    fun parentheses() {
        assertValue("20", eval("(2+3)*4"))
        assertValue("226", eval("折后金额*(1+税率/100)", "折后金额" to "200", "税率" to "13"))
    }

    @Test
    fun elvisTakesTheRightSideOnlyForAnAbsentKey() {
        assertValue("5", eval("成本价?:成本单价", "成本单价" to "5"))
        assertValue("3", eval("成本价?:成本单价", "成本价" to "3", "成本单价" to "5"))
        // The right side of ?: is a whole expression, 4 * 2.
        assertValue("8", eval("discount?:4*2"))
        assertValue("6", eval("discount?:4*2", "discount" to "3"))
    }

    @Test
    fun errors() {
        // An empty expression and a leading minus both throw EmptyStackException.
        for (expression in listOf("", "-5")) {
            try {
                eval(expression)
                throw AssertionError(expression)
            } catch (expected: EmptyStackException) {
            }
        }
        val evaluator = ExpressionEvaluator("1+2", ValueLookup<Any> { null })
        evaluator.evaluate()
        try {
            // An evaluator is single use: a second evaluate on the same one throws.
            evaluator.evaluate()
            throw AssertionError("second evaluate")
        } catch (expected: EmptyStackException) {
        }
        try {
            eval("1/0")
            throw AssertionError("1/0")
        } catch (expected: ArithmeticException) {
        }
    }
}
