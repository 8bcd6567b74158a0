package app.order

/**
 * A token of an amount formula, as ExpressionEvaluator reads it. precedence is 0 for + and -, 1 for
 * * and /, and 2 for ?:, which binds to the key just before it; the evaluator adds 3 for each
 * enclosing pair of parentheses. Parentheses and operands have -1, as they are not operators.
 */
sealed class Operator(var precedence: Int) {
    class Plus : Operator(0)
    class Minus : Operator(0)
    class Times : Operator(1)
    class Divide : Operator(1)
    class Elvis : Operator(2)
    class OpenParen : Operator(-1)
    class CloseParen : Operator(-1)
    class Operand : Operator(-1)

    companion object {
        fun openParen(): Operator = OpenParen()
        fun closeParen(): Operator = CloseParen()
        fun operand(): Operator = Operand()
    }
}
