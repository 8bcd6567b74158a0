package app.order3;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.fensatra.t1fy.activity.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shared string helpers, the app-wide number scales and date format, the bundle handed between
 * screens, and the tables of order types and home tiles.
 */
public class StringUtils {

    /** Decimal places of amounts, and of numbers with no scale of their own. */
    public static final int AMOUNT_SCALE = 2;
    /** Decimal places of unit prices and cost prices. */
    public static final int PRICE_SCALE = 2;
    /** Decimal places of quantities. */
    public static final int QTY_SCALE = 2;
    /** Decimal places of discounts, in percent. */
    public static final int DISCOUNT_SCALE = 2;
    /** Decimal places of a tax rate divided by 100. */
    public static final int TAX_SCALE = 8;

    public static final BigDecimal HUNDRED = new BigDecimal(100);

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /** The decimal digits of the five "System_Demail" rows, in the order the server sends them. */
    public static int firstDecimalDigits;
    public static int secondDecimalDigits;
    public static int thirdDecimalDigits;
    public static int fourthDecimalDigits;
    public static int fifthDecimalDigits;

    /**
     * A bundle one screen leaves for the next; the next screen reads it before its intent extras
     * and sets it back to null.
     */
    public static Bundle pendingBundle;

    /** Home tile key to its label, in tile order. */
    private static final Map<String, String> labelMap = new LinkedHashMap<>();
    /** Bill type name to the permission key of that type. */
    private static final Map<String, String> permissionKeys = new LinkedHashMap<>();
    /** Bill type name to order type id. */
    private static final Map<String, Integer> orderTypeMap = new LinkedHashMap<>();

    static {
        labelMap.put("kh", "往来单位");
        labelMap.put("sp", "商品信息");
        labelMap.put("dd", "订单查询");
        labelMap.put("yw", "业务单据");
        labelMap.put("sh", "审核中心");
        labelMap.put("yj", "预警");
        labelMap.put("kc", "实时库存");
        labelMap.put("xs", "销售明细");
        labelMap.put("vip", "会员卡");
        labelMap.put("ph", "排行");
        labelMap.put("bb", "报表");
        labelMap.put("rb", "日报");
        addBillType("jhdd", "进货订单", 5);
        addBillType("xsdd", "销售订单", 6);
        addBillType("jhd", "进货单", 0);
        addBillType("xsd", "销售单", 1);
        addBillType("xsthd", "销售退货单", 4);
        addBillType("xshhd", "销售换货单", 14);
        addBillType("tjddd", "同价调拨单", 7);
        addBillType("skd", "收款单", 101);
        addBillType("pdcjd", "盘点采集单", 950);
        // Entries of the home menus that stand for a bill type: the order reports are sales
        // orders, the inspection is of sales bills.
        permissionKeys.put("销售订单跟踪表", "xsdd");
        permissionKeys.put("销售订单执行表", "xsdd");
        permissionKeys.put("销售验货单", "xsd");
        orderTypeMap.put("销售验货单", 1);
    }

    private static void addBillType(String key, String name, int orderTypeId) {
        labelMap.put(key, name);
        permissionKeys.put(name, key);
        orderTypeMap.put(name, orderTypeId);
    }

    /** The arguments one after another; an array argument adds its elements. */
    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof Object[]) {
                for (Object item : (Object[]) part) {
                    builder.append(item);
                }
            } else {
                builder.append(part);
            }
        }
        return builder.toString();
    }

    public static String join(Object... parts) {
        return concat(parts);
    }

    public static String stringAppend(Object... parts) {
        return concat(parts);
    }

    /** "" for null, otherwise toString(). */
    public static String nullToEmpty(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String toText(Object value) {
        return nullToEmpty(value);
    }

    /**
     * True for null, an empty text, collection, map or array, and a number equal to 0 (a count of
     * nothing).
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        } else if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        } else if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        } else if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0;
        }
        return false;
    }

    public static Map<String, String> getLabelMap() {
        return labelMap;
    }

    public static Map<String, String> getPermissionKeys() {
        return permissionKeys;
    }

    public static Map<String, Integer> getOrderTypeMap() {
        return orderTypeMap;
    }

    /**
     * Purchase and sales orders (5, 6): they go to the platform and the audit centre, need the
     * "dd" right, are always submitted and carry no batches.
     */
    public static boolean isPlatformOrderType(int orderTypeId) {
        return orderTypeId == 5 || orderTypeId == 6;
    }

    /** Bills that move goods in or out of stock: 0, 1, 4, 7 and 14. */
    public static boolean isStockOrderType(int orderTypeId) {
        return orderTypeId == 0 || orderTypeId == 1 || orderTypeId == 4 || orderTypeId == 7 || orderTypeId == 14;
    }

    /**
     * Recomputes 金额 and 折后金额 of a row from its prices and 数量. An over-limit quantity becomes
     * 0; an over-limit discounted amount zeroes the quantity and both amounts.
     */
    public static void calcAmounts(Map<String, String> item, Context context) {
        BigDecimal quantity = AppUtil.toBigDecimal(item.get("数量"));
        if (AppUtil.exceedsLimit(quantity, context, true)) {
            item.put("数量", "0");
            quantity = BigDecimal.ZERO;
        }
        item.put("金额", AppUtil.formatAmount(AppUtil.toBigDecimal(item.get("单价")).multiply(quantity), AMOUNT_SCALE));
        item.put("折后金额", AppUtil.formatAmount(AppUtil.toBigDecimal(item.get("折后单价")).multiply(quantity), AMOUNT_SCALE));
        if (AppUtil.exceedsLimit(item.get("折后金额"), context, true)) {
            item.put("数量", "0");
            item.put("金额", "0");
            item.put("折后金额", "0");
        }
    }

    /** Moves the rows whose value under key contains value ahead of the others, keeping their order. */
    public static void filterRows(List<Map<String, String>> rows, String key, String value) {
        List<Map<String, String>> others = new ArrayList<>();
        List<Map<String, String>> matching = new ArrayList<>();
        for (Map<String, String> row : rows) {
            (nullToEmpty(row.get(key)).contains(value) ? matching : others).add(row);
        }
        rows.clear();
        rows.addAll(matching);
        rows.addAll(others);
    }

    /** The address of a goods picture on the server. */
    public static String getImageUrl(String goodsId) {
        return concat(BaseApplication.getUrl(), "/image.api?UID=", BaseApplication.getUid(), "X",
                BaseApplication.getPtCode(), "/", BaseApplication.getZtName(), "&Param=", goodsId);
    }

    /** The arguments of a goods query (12) for a scanned code, as the scan search of GoodsManage sends it. */
    public static Object[] toQuery(String code) {
        return new Object[]{12, 20, 1, 0, code, BaseApplication.getLoginUserId(), "010"};
    }

    /**
     * Puts a bill bundle in the form the bill builders read: the goods lists "list1"/"list2" as
     * ParcelableList and "vipCard" as ParcelableMap, where a restored bill carries a List or Map.
     */
    public static void prepareBundle(Bundle bundle) {
        for (String key : new String[]{"list1", "list2"}) {
            Object list = bundle.get(key);
            if (list instanceof List) {
                bundle.putParcelable(key, new ParcelableList<>((List<?>) list));
            }
        }
        Object card = bundle.get("vipCard");
        if (card instanceof Map) {
            bundle.putParcelable("vipCard", new ParcelableMap<>((Map<?, ?>) card));
        }
    }

    /** Writes the bundle to the file as a marshalled Parcel. */
    public static void saveBundle(File file, Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bundle.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
    }

    /** Reads a bundle written by saveBundle (or by the crash handler); null if it cannot. */
    public static Bundle loadBundle(File file) {
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            parcel.unmarshall(data, 0, read);
            parcel.setDataPosition(0);
            return parcel.readBundle(StringUtils.class.getClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            parcel.recycle();
        }
    }
}
