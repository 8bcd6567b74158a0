/*
 * Value pairing an Operator with a text value. equals and hashCode compare both parts and accept
 * nulls, so equal pairs behave alike in hash maps and sets. toString renders the Plus, Minus,
 * Times, Divide and Elvis operators by their symbols and any other operator by its stored text.
 */
package app.order;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class OperatorValue {
    private final Operator operator;

    private final String value;

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof OperatorValue) {
                OperatorValue other = (OperatorValue) o;
                if (Intrinsics.areEqual(this.operator, other.operator) && Intrinsics.areEqual(this.value, other.value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Operator op = this.operator;
        // Standard 31-multiplier combination with null parts counted as 0. For example, both parts
        // null gives 0.
        int result = (op != null ? op.hashCode() : 0) * 31;
        String text = this.value;
        return result + (text != null ? text.hashCode() : 0);
    }

    @Override
    public String toString() {
        String text;
        if (this.operator instanceof Operator.Plus) {
            text = "+";
        } else if (this.operator instanceof Operator.Minus) {
            text = "-";
        } else if (this.operator instanceof Operator.Times) {
            text = "*";
        } else if (this.operator instanceof Operator.Divide) {
            text = "/";
        } else {
            // Any operator other than these five falls back to value, which may be null.
            text = this.operator instanceof Operator.Elvis ? "?:" : this.value;
        }

        return text;
    }

    public final Operator getOperator() {
        return this.operator;
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * A negative precedence counts as none, and zero or above counts as having one. getOperator()
     * is dereferenced, so this needs a non-null operator.
     */
    public final boolean hasPrecedence() {
        return this.getOperator().getPrecedence() >= 0;
    }

    public OperatorValue(Operator operator, String value) {

        this.operator = operator;
        this.value = value;
    }

    /** Uses an empty value when bit 2 of the mask is set. */
    public OperatorValue(Operator operator, String value, int mask, DefaultConstructorMarker marker) {
        // For example, mask 2 or 3 replaces the given value with an empty string, while mask 1
        // keeps it.
        this(operator, (mask & 2) != 0 ? "" : value);
    }
}
