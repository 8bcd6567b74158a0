/*
 * Evaluates an arithmetic expression over number literals and named values. toPostfix walks the
 * text using the shared position and level fields, and queues operands and operators in postfix
 * order in output. evaluate then drains that queue onto a BigDecimal stack, looking names up in
 * dataSupply. Parentheses never enter the queue; they only raise the precedence of operators
 * created inside them.
 */
package app.order

import app.order3.AppUtil
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayDeque
import java.util.Stack

class ExpressionEvaluator(private val expressions: String, private val dataSupply: ValueLookup<out Any>) {

    private val output = ArrayDeque<OperatorValue>()

    private fun toPostfix() {
        val stack = Stack<Operator>()

        while (position < expressions.length) {
            val token = tokenFor(expressions[position])
            when (token) {
                is Operator.OpenParen -> {
                    // Each nesting depth adds 3 to the precedence that tokenFor gives, so a '+' at
                    // depth 1 ranks as its base precedence plus 3.
                    level += 3
                    position++
                    continue
                }
                is Operator.CloseParen -> {
                    level -= 3
                    position++
                    continue
                }
                is Operator.Elvis -> {
                    // Only '?' followed by ':' is the elvis operator. It is pushed without popping
                    // anything and both characters are skipped, while a lone '?' is dropped.
                    if (position + 1 < expressions.length && expressions[position + 1] == ':') {
                        stack.push(token)
                        position += 2
                    } else {
                        position++
                    }
                    continue
                }
                is Operator.Operand -> {
                    readNumber()
                    continue
                }
                else -> {}
            }
            // Equal precedence also pops, so a-b-c becomes a b - c -, which evaluates as (a-b)-c.
            while (stack.isNotEmpty() && token.precedence <= (stack.peek()).precedence) {
                output.add(OperatorValue(stack.pop(), ""))
            }
            stack.push(token)
            position++
        }
        while (stack.isNotEmpty()) {
            output.add(OperatorValue(stack.pop(), ""))
        }
    }

    private var position = 0

    private fun readNumber() {
        var endIndex = position
        // Spaces count as operand text, so "a + b" yields "a " and " b", which are trimmed before
        // queuing.
        while (endIndex < expressions.length && tokenFor(expressions[endIndex]) is Operator.Operand) {
            endIndex++
        }
        output.add(OperatorValue(Operator.operand(), expressions.substring(position, endIndex).trim()))
        position = endIndex
    }

    fun tokenFor(char: Char): Operator {
        return when (char) {
            '+' -> Operator.Plus().apply { this.precedence += level }
            '-' -> Operator.Minus().apply { this.precedence += level }
            '*' -> Operator.Times().apply { this.precedence += level }
            '/' -> Operator.Divide().apply { this.precedence += level }
            '(' -> Operator.openParen()
            ')' -> Operator.closeParen()
            '?' -> Operator.Elvis().apply { this.precedence += level }
            else -> Operator.operand()
        }
    }

    private var level = 0

    fun evaluate(): Number {
        toPostfix()
        val numbers = Stack<BigDecimal>()
        val names = Stack<String>()
        while (output.isNotEmpty()) {
            val value = output.pop()
            if (value.hasPrecedence()) {
                // The right operand is on top, so y pops first. The names stack mirrors numbers so
                // the elvis case can get the left operand's name.
                val y = numbers.pop()
                var x = numbers.pop()
                names.pop()
                val name = names.pop()
                names.push("")
                when (value.operator) {
                    is Operator.Plus -> {
                        numbers.push(x.add(y))
                    }
                    is Operator.Minus -> {
                        numbers.push(x.subtract(y))
                    }
                    is Operator.Times -> {
                        numbers.push(x.multiply(y))
                    }
                    is Operator.Divide -> {
                        // Quotients keep 8 decimal places, rounded half up, so 1/3 gives
                        // 0.33333333.
                        numbers.push(x.divide(y, 8, RoundingMode.HALF_UP))
                    }
                    is Operator.Elvis -> {
                        // For a ?: 0, the result is 0 when dataSupply has no entry for a.
                        if (dataSupply.lookup(name) == null) {
                            x = y
                        }
                        numbers.push(x)
                    }
                    else -> {}
                }
            } else {
                names.push(value.value)
                // Text matching AppUtil.intPattern is taken as a literal, and any other text is
                // used as a key into dataSupply.
                numbers.push(if (AppUtil.intPattern.matcher(value.value).matches()) AppUtil.toBigDecimal(value.value) else AppUtil.toBigDecimal(dataSupply.lookup(value.value)))
            }
        }
        val v = numbers.pop()
        return v
    }

}
