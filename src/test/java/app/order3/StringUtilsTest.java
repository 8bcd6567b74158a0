/*
 * Checks StringUtils helpers: the isEmpty predicate over nulls, strings, collections, maps, arrays
 * and numbers, string joining, the two order-type predicates, and the lookup maps that route
 * labels and bill names to permission keys and order types. Every test calls static methods only
 * and keeps no state, so they run in any order. The routing test cross-checks StringUtils maps
 * against AppUtil's activity and audit-type maps, so a label renamed in one map but not the other
 * fails here.
 */
package app.order3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void isEmptyOverItsTypes() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        assertTrue(StringUtils.isEmpty(new ArrayList<String>()));
        assertTrue(StringUtils.isEmpty(new HashMap<String, String>()));
        assertTrue(StringUtils.isEmpty(new String[0]));
        assertTrue(StringUtils.isEmpty(0)); // the row count of an empty list (LedgerFragment)
        // Emptiness goes by length or size alone: a space, the text "0", a list holding one empty
        // string and a one-element array are all non-empty.
        assertFalse(StringUtils.isEmpty(" "));
        assertFalse(StringUtils.isEmpty("0"));
        assertFalse(StringUtils.isEmpty(Collections.singletonList("")));
        assertFalse(StringUtils.isEmpty(new String[]{""}));
        // A non-zero number and a plain object are not empty, while 0 is.
        assertFalse(StringUtils.isEmpty(3));
        assertFalse(StringUtils.isEmpty(new Object()));
    }

    @Test
    public void concatJoinsArgumentsAndArrays() {
        // concat takes characters and strings alike and joins their text; a null argument comes
        // out as the text "null", unlike nullToEmpty, which turns null into "".
        assertEquals("%ab%", StringUtils.concat('%', "ab", '%'));
        // The array is cast to Object so it arrives as a single argument, and join must still join
        // its elements rather than print the array itself.
        assertEquals("金额:12", StringUtils.join((Object) new String[]{"金额:", "12"})); // Kotlin join(arrayOf(..))
        assertEquals("a-null", StringUtils.concat("a", "-", null));
        assertEquals("", StringUtils.nullToEmpty(null));
    }

    @Test
    public void orderTypePredicates() {
        // 5 and 6 are platform types; 0, 1, 4, 7 and 14 are stock types; 101, 950 and -1 are
        // neither. So the two predicates never both hold, but some types satisfy neither.
        for (int type : new int[]{5, 6}) {
            assertTrue(StringUtils.isPlatformOrderType(type));
            assertFalse(StringUtils.isStockOrderType(type));
        }
        for (int type : new int[]{0, 1, 4, 7, 14}) {
            assertFalse(StringUtils.isPlatformOrderType(type));
            assertTrue(StringUtils.isStockOrderType(type));
        }
        for (int type : new int[]{101, 950, -1}) {
            assertFalse(StringUtils.isPlatformOrderType(type));
            assertFalse(StringUtils.isStockOrderType(type));
        }
    }

    @Test
    public void lookupMapsRouting() {
        Map<String, String> keys = StringUtils.getPermissionKeys();
        Map<String, Integer> types = StringUtils.getOrderTypeMap();
        // HomeFragment: a tile opens its activity, or else starts the bill its label names.
        for (Map.Entry<String, String> tile : StringUtils.getLabelMap().entrySet()) {
            // A tile whose label has an activity opens it; any other tile's label must map back
            // through the permission keys to the tile's key and must have an order type.
            if (!AppUtil.getActivityMap().containsKey(tile.getKey())) {
                assertEquals(tile.getKey(), keys.get(tile.getValue()));
                assertNotNull(tile.getValue(), types.get(tile.getValue()));
            }
        }
        // MainActivity's "+" grid: each bill has its permission key and order type.
        for (String name : AppUtil.getAuditTypeMap().keySet()) {
            assertNotNull(name, keys.get(name));
            assertNotNull(name, types.get(name));
        }
        // HomeFragment's two menus check a permission key for every entry.
        for (String name : new String[]{"销售订单跟踪表", "销售订单执行表", "销售验货单"}) {
            assertNotNull(name, keys.get(name));
        }
        // 进货订单 and 销售订单 map to 5 and 6, the two types isPlatformOrderType accepts above.
        assertEquals(Integer.valueOf(5), types.get("进货订单"));
        assertEquals(Integer.valueOf(6), types.get("销售订单"));
        assertEquals(Integer.valueOf(1), types.get("销售单"));
        assertEquals(Integer.valueOf(950), types.get("盘点采集单"));
        assertEquals("xsdd", keys.get("销售订单"));
    }
}
