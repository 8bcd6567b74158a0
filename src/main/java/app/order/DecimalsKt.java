/*
 * toDecimal hands text to AppUtil.toBigDecimal, and isOne is true only for exactly 1.
 */
package app.order;

import app.order3.AppUtil;

import java.math.BigDecimal;

public final class DecimalsKt {
    public static final BigDecimal toDecimal(String text) {
        return AppUtil.toBigDecimal(text);
    }

    public static final boolean isOne(int value) {
        return 1 == value;
    }
}
