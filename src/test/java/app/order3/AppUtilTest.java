/*
 * Checks the lenient converters: parse gives BigDecimal.ZERO for null, empty or non-numeric text;
 * isTrue accepts only exact forms; toInt gives 0 for text it cannot read as an integer.
 */
package app.order3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

public class AppUtilTest {

    @Test
    public void parseIsTrueAndToIntOnOddInput() {
        assertEquals(BigDecimal.ZERO, AppUtil.parse(null));
        assertEquals(BigDecimal.ZERO, AppUtil.parse(""));
        assertEquals(BigDecimal.ZERO, AppUtil.parse("12元"));
        assertEquals(0, AppUtil.parse("1e3").compareTo(new BigDecimal(1000)));
        // assertEquals on BigDecimal compares scale too, so "-2.50" keeps two decimals.
        assertEquals(new BigDecimal("-2.50"), AppUtil.parse("-2.50"));

        assertTrue(AppUtil.isTrue("1"));
        assertTrue(AppUtil.isTrue("TRUE"));
        assertTrue(AppUtil.isTrue("是"));
        assertTrue(AppUtil.isTrue(Boolean.TRUE));
        assertTrue(AppUtil.isTrue(1));
        assertFalse(AppUtil.isTrue(null));
        assertFalse(AppUtil.isTrue("0"));
        assertFalse(AppUtil.isTrue("2"));
        assertFalse(AppUtil.isTrue("1.0"));

        assertEquals(0, AppUtil.toInt(null));
        assertEquals(0, AppUtil.toInt("abc"));
        // The string "1.9" gives 0, while the Double 2.9 below is truncated to 2.
        assertEquals(0, AppUtil.toInt("1.9"));
        assertEquals(-3, AppUtil.toInt("-3"));
        assertEquals(2, AppUtil.toInt(2.9));
    }
}
